package daten.database;

import java.util.Comparator;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.mappings.OneToManyMapping;
import org.eclipse.persistence.sessions.Session;

/**
 * Beide Seiten einer Beziehung erzeugen denselben Fremdschlüssel, und EclipseLink übernimmt den zuerst erzeugten:
 * ohne ON DELETE CASCADE, wenn die Seite mit @ManyToOne zuerst kommt. Die Entities mit @CascadeOnDelete auf einer
 * @OneToMany-Liste kommen daher zuerst, damit die Datenbank deren Kinder wie angegeben mitlöscht.
 */
public class CascadeOnDeleteCustomizer implements SessionCustomizer {
	@Override
	public void customize(Session session) {
		session.getProject().getOrderedDescriptors().sort(Comparator.comparing(d -> d.getMappings().stream()
				.noneMatch(m -> m.isOneToManyMapping() && ((OneToManyMapping) m).isCascadeOnDeleteSetOnDatabase())));
	}
}
