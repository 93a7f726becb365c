package at.letto.plugins.codecheck.bewertungSprachen;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Klasse Bewertung speichert ein Bewertungsergebnis ab.
 * 
 */
public class Bewertung {
    /**
     * Der String name gibt den Namen der Bewertung an.
     */
    private String name;
    /**
     * Das Double ergebnis speichert das Ergebnis ab.
     */
    private double ergebnis;
    /**
     * Die Liste Begruendung beinhaltet die Erklaerung der Punktevergabe.
     */
    private List<String> begruendung;
    /**
     * Das Double gesamtpunkte speichert die Punkte der Bewertung.
     */

    private double gesamtpunkte;
    /**
     * Die Liste subbewertungen speichert die Bewertungen ab, die fuer die Bewertung relevant sind (d. h. die Teilbewertungen).
     */
    private List<Bewertung> subbewertungen;

    /**
     * Defaults to the empty string, not null, in both constructors.
     */
    private String output = "";

    /**
     * 
     * Konstruktor, der einen Namen, ein Ergebnis, eine Begruendung und die Punkte ueber die Parameter setzt.
     * 
     * @param name
     *            gibt den Namen der Bewertung an
     * @param ergebnis
     *            gibt das Ergebnis der Bewertung an
     * @param begruendung
     *            gibt die Begriindung der Punktevergabe an
     * @param gesamtpunkte
     *            gibt die Gesamtpunkte an
     */
    public Bewertung(String name, double ergebnis, List<String> begruendung, double gesamtpunkte) {
        super();
        this.name = name;
        this.ergebnis = ergebnis;
        // The list is stored as passed, not copied, and may be null. Reasons added later through
        // getBegruendung or addBewertungAndUpdate end up in the caller's list.
        this.begruendung = begruendung;
        this.gesamtpunkte = gesamtpunkte;
        subbewertungen = new ArrayList<Bewertung>();
    }

    /**
     * 
     * Default-Konstruktor: Erzeugt ein leeres Bewertung-Objekt.
     */
    public Bewertung() {
        // Starts at 0 of 0 points with empty lists, so callers can add reasons and sub-results
        // right away. The name stays null.
        super();
        subbewertungen = new ArrayList<Bewertung>();
        begruendung = new ArrayList<String>();
    }

    /**
     * getBegruendung ist der Getter fuer die Begriindung.
     * 
     * @return begruendung
     */
    public List<String> getBegruendung() {
        // Returns the live list. Callers append reasons to it directly.
        return begruendung;
    }

    /**
     * setBegruendung ist der Setter fuer die Begriindung.
     * 
     * @param begründung
     *            setzt die Begruendung auf diesen Parameter
     */
    public void setBegruendung(List<String> begründung) {
        begruendung = begründung;
    }

    /**
     * getErgebnis ist der Getter fuer das Ergebnis.
     * 
     * @return ergebnis
     */
    public double getErgebnis() {
        return ergebnis;
    }

    /**
     * setErgebnis ist der Setter fuer das Ergebnis.
     * 
     * @param ergebnis
     *            setzt das Ergebnis auf den Parameter
     */
    public void setErgebnis(double ergebnis) {
        this.ergebnis = ergebnis;
    }

    /**
     * getGesamtpunkte ist der Getter fuer die Gesamtpunkte.
     * 
     * @return gesamtpunkte
     */
    public double getGesamtpunkte() {
        return gesamtpunkte;
    }

    /**
     * setGesamtpunkte ist der Setter fuer die Gesamtpunkte.
     * 
     * @param gesamtpunkte
     *            setzt die Gesamtpunkte auf den Parameter
     */
    public void setGesamtpunkte(double gesamtpunkte) {
        this.gesamtpunkte = gesamtpunkte;
    }

    /**
     * getName ist der Getter fuer den Namen.
     * 
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * setName ist der Setter fuer den Namen.
     * 
     * @param name
     *            setzt den Namen auf den Parameter
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * getSubbewertungen ist der Getter fuer die Subbewertungen.
     * 
     * @return subbewertungen
     */
    public List<Bewertung> getSubbewertungen() {
        return subbewertungen;
    }

    /**
     * setSubbewertungen ist der Setter fuer die Subbewertungen.
     * 
     * @param subbewertungen
     *            setzt die Subbewertungen auf den Parameter
     */
    public void setSubbewertungen(List<Bewertung> subbewertungen) {
        this.subbewertungen = subbewertungen;
    }

    /**
     * addBewertung fuegt eine neue Subbewertung der subbewertungen-Liste hinzu.
     * 
     * @param bewertung
     *            gibt die hinzuzufuegende Bewertung an
     */
    public void addBewertung(Bewertung bewertung) {
        // Only stores the sub-result. Totals and reasons stay unchanged, unlike in
        // addBewertungAndUpdate.
        subbewertungen.add(bewertung);
    }

    /**
     * Die Funktion addBewertungAndUpdate fuegt ebenfalls eine neue Subbewertung der subbewertungen-Liste hinzu, aktualisiert aber die Gesamtpunkte und das
     * erreichte Ergebnis mit den Punkten und dem Ergebnis der neuen Bewertung.
     * 
     * @param bewertung
     *            gibt die hinzuzufuegende Bewertung an
     */
    public void addBewertungAndUpdate(Bewertung bewertung) {
        addBewertung(bewertung);
        // Totals add up: a parent at 5 of 10 plus a child at 2 of 4 becomes 7 of 14. The child's
        // reasons are appended after the parent's.
        gesamtpunkte += bewertung.getGesamtpunkte();
        ergebnis += bewertung.getErgebnis();
        begruendung.addAll(bewertung.getBegruendung());
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

}
