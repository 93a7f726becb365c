/*
 * Updates and builds grade records (Beurteilung entities) and deletes test attempts. changeBeurt
 * turns a teacher's input into grade and percentage and recalculates the parent record.
 * createKlassenbeurteilung syncs a record with its assessment type's sub-assessments and
 * competence link. delTestVersuch deletes inside one JPA transaction.
 */
package at.letto.testquestion.handler;

import at.letto.data.dto.beurteilung.SubBeurteilung;

import daten.database.Activity;
import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.KlassenBeurteilung;
import daten.database.Kompetenz;
import daten.database.KompetenzBeurteilung;
import daten.database.TestVersuch;
import daten.database.User;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

public class Beurteilung {

	/**
	 * Grade input: an optional '+', a digit 1 to 5, then optionally '-' alone or '-' and a second
	 * digit, e.g. '4-' or '2 - 3'.
	 */
	private static Pattern inpNote = Pattern.compile("^\\+?[1-5]((\\s*\\-\\s*[1-5])|(\\s*\\-))?$");
	/**
	 * Percentage input: a decimal number with an optional '%', e.g. '72.5%' yields 72.5 from group
	 * 1.
	 */
	private static Pattern inpProzent = Pattern.compile("^((\\d+)(\\.\\d+)?)%?$");
	

	
	/**
	 * Inputs are tried in the order grade, percentage, empty or null, '*', so '3' counts as a
	 * grade and '7' as a percentage. Returns the recalculated parent, or b when it has no parent;
	 * unparseable input reports an error and returns null.
	 */
	public static daten.database.Beurteilung changeBeurt(daten.database.Beurteilung b, String inp, Beurteilungsart ba) {
		BeurteilungsConfig beurtConf = ba.getBeurteilungsConfig();
		Matcher m;
		m = inpNote.matcher(inp==null ? "" : inp);
		if(m.matches()) {
			Double p = ba.getProz(inp);
			if(p==null) {
				Msg.err("Diese Noteneingabe konnte nicht korrekt aufgelöst werden!", "");
				return null;
			}
			b.setNote(inp);
			b.setProzent(p);
			if(b.getParent()!=null) {
				b.getParent().recalc(beurtConf);
				return b.getParent();
			} else {
				return b;
			}
		}
		m = inpProzent.matcher(inp==null ? "" : inp);
		if(m.matches()) {
			Double proz = Double.parseDouble(m.group(1));
			String symb = ba.getSymbol(proz);
			if(symb.equals("")) {
				Msg.err("Für diese Prozenteingabe konnte keine Note gefunden werden!", "");
				return null;
			}
			b.setNote(symb);
			b.setProzent(proz);
			if(b.getParent()!=null) {
				b.getParent().recalc(beurtConf);
				return b.getParent();
			} else {
				return b;
			}
		}
		if(inp==null || inp.isEmpty()) {
			b.setNote(null);
			b.setProzent(0.0);
			if(b.getParent()!=null) {
				b.getParent().recalc(beurtConf);
				return b.getParent();
			} else {
				return b;
			}
		}
		// Any input starting with '*' is stored as just '*'.
		if(inp.startsWith("*")) {
			b.setNote("*");
			b.setProzent(0.0);
			if(b.getParent()!=null) {
				b.getParent().recalc(beurtConf);
				return b.getParent();
			} else {
				return b;
			}			
		}
		Msg.err("Falsche Noten- oder Prozenteingabe", "");
		return null;
	}

	/**
	 * Injected when the instance is container managed; needed by delTestVersuch.
	 */
	@Resource
	private UserTransaction utx;
	
	@PersistenceContext
	private EntityManager em;

	/**
	 * Must be set before delTestVersuch, which reloads it by its id.
	 */
	Activity a;

	/**
	 * Creates b when null. Sub-assessment entries are separated by ',' or ';' and parsed by
	 * SubBeurteilung; existing sub-records are reused by position, and missing ones are appended
	 * with b as parent.
	 */
	public static daten.database.Beurteilung createKlassenbeurteilung (KlassenBeurteilung kb, User u , daten.database.Beurteilung  b, Beurteilungsart ba) {
		if (b == null) { b = new daten.database.Beurteilung(); }
		b.setBeurt(kb);
		b.setLehrerKlasse(kb.getLehrerKlasse());
		b.setUser(u);
		int anzSub = 0;
		if (!ba.getSubBeurteilungen().isEmpty()) {
			int i = 0;
			String subText = ba.getSubBeurteilungen().replaceAll(";", ",").trim();
			String[] det = subText.split(",");
			anzSub = det.length;
			for (String sub : det) {
				SubBeurteilung s = new SubBeurteilung(sub);
				daten.database.Beurteilung subBeurt;
				if (b.getSubBeurteilungen().size() > i) {
					subBeurt = b.getSubBeurteilungen().get(i);
				} else {
					subBeurt = new daten.database.Beurteilung();
					subBeurt.setKlassenBeurteilung(null);
					subBeurt.setParent(b);
					b.getSubBeurteilungen().add(subBeurt);
				}
				subBeurt.setBeurteilungsart(ba);
				// Shows the factor with one decimal, e.g. factor 2 gives 'Name (2.0)'.
				subBeurt.setFragetext(String.format("%s (%2.1f)", s.getName(), s.getFaktor()));
				subBeurt.setGewicht(s.getFaktor());
				// If the class assessment has no sub-assessment at this index, the exception is
				// ignored and the activity stays unchanged.
				try {
					subBeurt.setActivity(b.getKlassenBeurteilung().getSubKlassenBeurteilungen().get(i).getActivity());
				} catch (Exception ex) {

				}
				++i;
			}
		}
		// ueberzaehlige Sub-Beurteilungen ohne Note entfernen
		Iterator<daten.database.Beurteilung> iter = b.getSubBeurteilungen().iterator();
		int i = 0;
		// Removes only ungraded records past anzSub; e.g. with 3 sub-records and 2 configured
		// entries, the third stays if it has a grade.
		while (iter.hasNext()) {
			daten.database.Beurteilung s = iter.next();
			if (i >= anzSub) {
				if (s.getNote() == null || s.getNote().isEmpty()) {
					iter.remove();
				}
			}
			++i;
		}

		// erstelle die Kompetenzlinks
		for (KompetenzBeurteilung kl : b.getKompetenzenLink()) {
			// Old links are also removed from the competence's list, so both sides stay
			// consistent; then at most one link to the selected competence is added.
			kl.getKompetenz().getBeurteilungsLink().remove(kl);
		}
		b.getKompetenzenLink().clear();
		if (kb.getSelKompetenz() != null) {
			Kompetenz k = kb.getSelKompetenz();
			KompetenzBeurteilung link = new KompetenzBeurteilung();
			link.setBeurteilung(b);
			link.setKompetenz(k);
			link.setLevel(kb.getSelectedLevel());
			b.getKompetenzenLink().add(link);
			k.getBeurteilungsLink().add(link);
		}
		return b;
	}
	
	/**
	 * Deletes the first record whose activity belongs to v's test and whose parent's user is v's
	 * user, then deletes v itself. Both are merged first because remove needs managed instances.
	 * Listed failures roll the transaction back and are reported.
	 */
	public void delTestVersuch(TestVersuch v) {
		try {
			utx.begin();
			em.createQuery("select b from Beurteilung b join b.activity a join a.test t where t =:test and b.parent.user =:user", daten.database.Beurteilung.class)
				.setParameter("test", v.getTest())
				.setParameter("user", v.getUser())
				.getResultStream()
				.findFirst()
				.ifPresent( b ->{
					b = em.merge(b);
					em.remove(b);
				});
			v = em.merge(v);
			em.remove(v);
			utx.commit();
			a = Activity.find(a.getId(),em);
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException
				| HeuristicMixedException | HeuristicRollbackException | PersistenceException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {

			}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	
}
