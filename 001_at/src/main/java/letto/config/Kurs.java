/*
 * Describes a course as a subject in a class, together with the LehrerKlasse entries of its
 * teachers and the selected one. loadLehrer refreshes the teacher list and keeps the selection
 * consistent with it.
 */
package letto.config;

import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

/** Kurs: Gegenstand in einer Klasse mit seinen Lehrern (LehrerKlassen) */
public class Kurs implements Serializable {
	private static final long serialVersionUID = 1L;
	private Klasse klasse;
	private Gegenstand gegenstand;
	private List<LehrerKlasse> lehrer = new ArrayList<>();
	private LehrerKlasse selLk;

	public Kurs(Klasse klasse, Gegenstand gegenstand) {
		this.klasse = klasse;
		this.gegenstand = gegenstand;
	}

	/** lädt die LehrerKlassen des Kurses, der erste Lehrer wird ausgewählt, wenn keiner ausgewählt ist */
	public void loadLehrer(EntityManager em) {
		// An id of 0 on the class or subject gives an empty list without querying; otherwise the
		// matching entries are loaded in id order.
		lehrer = klasse.getId() == 0 || gegenstand.getId() == 0 ? new ArrayList<>()
				: em.createQuery("select lk from LehrerKlasse lk where lk.klasse = :k and lk.gegenstand = :g order by lk.id", LehrerKlasse.class)
					.setParameter("k", klasse).setParameter("g", gegenstand).getResultList();
		// A selection still in the list is kept; otherwise the first entry is chosen, or null when
		// the list is empty.
		if (selLk == null || !lehrer.contains(selLk)) selLk = lehrer.isEmpty() ? null : lehrer.get(0);
	}

	public Klasse getKlasse() { return klasse; }

	public void setKlasse(Klasse klasse) { this.klasse = klasse; }

	public Gegenstand getGegenstand() { return gegenstand; }

	public void setGegenstand(Gegenstand gegenstand) { this.gegenstand = gegenstand; }

	public List<LehrerKlasse> getLehrer() { return lehrer; }

	public LehrerKlasse getSelLk() { return selLk; }

	public void setSelLk(LehrerKlasse selLk) { this.selLk = selLk; }
}
