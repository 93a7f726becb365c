package daten.database;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.mappings.OneToManyMapping;
import org.eclipse.persistence.sessions.Session;

/**
 * Beide Seiten einer Beziehung erzeugen denselben Fremdschlüssel, und EclipseLink übernimmt den zuerst erzeugten:
 * ohne ON DELETE CASCADE, wenn die Seite mit @ManyToOne zuerst kommt. Die Entities mit @CascadeOnDelete auf einer
 * @OneToMany-Liste kommen daher zuerst, damit die Datenbank deren Kinder wie angegeben mitlöscht; hat ein Kind selbst
 * eine solche Liste (Beurteilungsschema, Beurteilungsart, Bewertung), kommt es nach seinen Eltern.
 */
public class CascadeOnDeleteCustomizer implements SessionCustomizer {
	@Override
	public void customize(Session session) {
		Map<String, Set<String>> parents = new HashMap<>();
		// parents maps each child class to the classes that hold a cascading @OneToMany list of
		// it.
		for (ClassDescriptor d : session.getProject().getOrderedDescriptors())
			d.getMappings().stream().filter(CascadeOnDeleteCustomizer::cascades).forEach(m -> parents
					.computeIfAbsent(((OneToManyMapping) m).getReferenceClassName(), k -> new HashSet<>()).add(d.getJavaClassName()));
		// Lower depth sorts first, so parents precede their children. At equal depth, classes with
		// a cascading list come first because false sorts before true.
		session.getProject().getOrderedDescriptors().sort(Comparator
				.comparing((ClassDescriptor d) -> depth(d.getJavaClassName(), parents, new HashSet<>()))
				.thenComparing(d -> d.getMappings().stream().noneMatch(CascadeOnDeleteCustomizer::cascades)));
	}

	private static boolean cascades(org.eclipse.persistence.mappings.DatabaseMapping m) {
		return m.isOneToManyMapping() && ((OneToManyMapping) m).isCascadeOnDeleteSetOnDatabase();
	}

	/** Anzahl der Eltern-Ebenen über Listen mit @CascadeOnDelete */
	private static int depth(String cls, Map<String, Set<String>> parents, Set<String> seen) {
		// seen holds the current path. A class reached again through a cycle counts as depth 0.
		if (!seen.add(cls)) return 0;
		int d = 0;
		// The longest parent chain counts: if A lists B and B lists C, C has depth 2.
		for (String p : parents.getOrDefault(cls, new HashSet<>())) d = Math.max(d, 1 + depth(p, parents, seen));
		// The class is removed again so that other branches may still pass through it.
		seen.remove(cls);
		return d;
	}
}
