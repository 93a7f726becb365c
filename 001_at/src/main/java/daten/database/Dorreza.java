/*
 * JPA entity stored in table dorreza that ties an Abteilung and a SchulTyp to owned Deskriptor and
 * Lehrinhalt rows and to the Klasse rows that point at it. It also holds a subject mapping kept as
 * one text column, which the HashMap getter parses and the HashMap setter rebuilds. isValid checks
 * a school year and level against the in-force date, and findDorreza loads a single row through
 * the named id query.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import org.eclipse.persistence.annotations.CascadeOnDelete;

@Entity
@Table(name = "dorreza")
@NamedQueries({
        // The find query inner-joins lehrinhalte and groups by the entity, so it returns only
        // entries that have at least one Lehrinhalt.
        @NamedQuery(name = "Dorreza.findAll", query = "SELECT l FROM Dorreza l"),
        @NamedQuery(name = "Dorreza.find", query = "SELECT l FROM Dorreza l join l.lehrinhalte li group by l"),
        @NamedQuery(name = "Dorreza.findId", query = "SELECT l FROM Dorreza l where l.id = :id")
})
public class Dorreza implements Serializable, Selectable {
    private static final long serialVersionUID = 1L;
    // Datenbankdefinitionen
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;
    // Mapped by the dorreza field of Klasse, with no cascade, so persisting or removing a Dorreza
    // leaves its Klasse rows untouched.
    @OneToMany(mappedBy = "dorreza")
    public List<Klasse> klassen = new ArrayList<Klasse>();
    // CascadeType.ALL with orphanRemoval deletes a Deskriptor once it leaves this list, and
    // @CascadeOnDelete lets EclipseLink rely on a database ON DELETE CASCADE instead of deleting
    // each child itself.
    @OneToMany(mappedBy = "dorreza", cascade = CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    public List<Deskriptor> deskriptoren = new ArrayList<Deskriptor>();
    @OneToMany(mappedBy = "dorreza", cascade = CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    public List<Lehrinhalt> lehrinhalte = new ArrayList<Lehrinhalt>();

    @ManyToOne
    @JoinColumn(name = "idAbteilung")
    private Abteilung abteilung;
    @ManyToOne
    @JoinColumn(name = "idSchultyp")
    private SchulTyp schultyp;
    /**
     * Das Datum, ab dem der Dorreza verwendet werden kann
     */
    @Temporal(TemporalType.DATE)
    private Date inkraftSeit;
    private boolean semestriert;
    private int semestrAbSchulstufe = 2;

    @Lob
    private String bezeichnung = "";
    @Lob
    private String beschreibung = "";
    private int startJahrgang = 9;

    // Pairs of the form key:value joined by ';', for example "D:Deutsch;M:Mathe".
    @Lob
    private String gegenstandsZuordnung = "";

    // Subtracting schulstufe - 1 from the start year of sj gives the year the class entered level
    // 1, and that year must be at or after the in-force year. Example: in force 2020 and school
    // year from 2023: level 3 gives 2021 >= 2020, so true, while level 5 gives 2019, so false.
    // Without an in-force date the result is false.
    public boolean isValid(Schuljahr sj, int schulstufe){
        if (inkraftSeit == null) return false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(inkraftSeit);
        int inkraft = cal.get(Calendar.YEAR);

        cal.setTime(sj.getVon());
        int schuljahr = cal.get(Calendar.YEAR);
        if (schuljahr - schulstufe + 1 >= inkraft) return true;
        return false;
    }

    // Gives null instead of throwing when no row or more than one row matches the id.
    public static Dorreza findDorreza(int id,EntityManager em){
        Dorreza lp = null;
        try {
            lp = (Dorreza) em.createNamedQuery("Dorreza.findId").setParameter("id", id).getSingleResult();
        } catch (NoResultException | NonUniqueResultException e){

        }
        return lp;
    }

    public HashMap<String, String> getGegenstandsZuordnungsHash() {
        HashMap<String, String> userDefZuord = new HashMap<>();
        if (gegenstandsZuordnung != null && !gegenstandsZuordnung.isEmpty()) {
            // Each segment is split at ':' and only parts 0 and 1 are kept, so "a:b:c" stores a=b.
            // A segment without a colon, including the empty segment, throws an index error that
            // is caught, so that segment is skipped. For a repeated key, the later pair wins.
            String[] zuord = gegenstandsZuordnung.split(";");
            for (String z : zuord) {
                try {
                    String[] x = z.split(":");
                    userDefZuord.put(x[0], x[1]);
                } catch (Exception e) {
                }
            }
        }
        return userDefZuord;
    }

    // Builds the text in the order the HashMap iterates. A key or value that contains ';' or ':'
    // will not parse back to the same map, and a null value is written as the text "null".
    public void setGegenstandsZuordnung(HashMap<String, String> zuordnung) {
        String zuord = "";
        for (String abk : zuordnung.keySet()) {
            if (zuord.length() > 0) {
                zuord += ";";
            }
            zuord += abk + ":";
            zuord += zuordnung.get(abk);
        }
        this.gegenstandsZuordnung = zuord;
    }

    public String getText() {
        return getBezeichnung();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Dorreza lp = (Dorreza) obj;
        // If the other object has a non-zero id, only the ids are compared. Otherwise abteilung
        // and schultyp must be the same references, and bezeichnung and gegenstandsZuordnung must
        // be equal.
        if (lp.id != 0)
            return lp.getId() == this.id;
        else if (lp.abteilung == this.abteilung && Objects.equals(lp.bezeichnung, this.bezeichnung) && Objects.equals(lp.gegenstandsZuordnung, this.gegenstandsZuordnung) && lp.schultyp == this.schultyp)
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with id included.
        return Objects.hash(id, abteilung, bezeichnung, gegenstandsZuordnung, schultyp);
    }

    @Override
    public String toString() {
        // Shows beschreibung when it is non-empty and falls back to bezeichnung otherwise.
        return (beschreibung != null && !beschreibung.isEmpty()) ? beschreibung : bezeichnung;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Klasse> getKlassen() {
        return klassen;
    }

    public void setKlassen(List<Klasse> klassen) {
        this.klassen = klassen;
    }

    public List<Deskriptor> getDeskriptoren() {
        return deskriptoren;
    }

    public void setDeskriptoren(List<Deskriptor> deskriptoren) {
        this.deskriptoren = deskriptoren;
    }

    public SchulTyp getSchultyp() {
        return schultyp;
    }

    public void setSchultyp(SchulTyp schultyp) {
        this.schultyp = schultyp;
    }

    public Date getInkraftSeit() {
        return inkraftSeit;
    }

    public void setInkraftSeit(Date inkraftSeit) {
        this.inkraftSeit = inkraftSeit;
    }

    public boolean isSemestriert() {
        return semestriert;
    }

    public void setSemestriert(boolean semestriert) {
        this.semestriert = semestriert;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public int getSemestrAbSchulstufe() {
        return semestrAbSchulstufe;
    }

    public void setSemestrAbSchulstufe(int semestrAbSchulstufe) {
        this.semestrAbSchulstufe = semestrAbSchulstufe;
    }

    public Abteilung getAbteilung() {
        return abteilung;
    }

    public void setAbteilung(Abteilung abteilung) {
        this.abteilung = abteilung;
    }

    public List<Lehrinhalt> getLehrinhalte() {
        return lehrinhalte;
    }

    public void setLehrinhalte(List<Lehrinhalt> lehrinhalte) {
        this.lehrinhalte = lehrinhalte;
    }

    public String getGegenstandsZuordnung() {
        return gegenstandsZuordnung;
    }

    public void setGegenstandsZuordnung(String gegenstandsZuordnung) {
        this.gegenstandsZuordnung = gegenstandsZuordnung;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public int getStartJahrgang() {
        return startJahrgang;
    }

    public void setStartJahrgang(int startJahrgang) {
        this.startJahrgang = startJahrgang;
    }

}
