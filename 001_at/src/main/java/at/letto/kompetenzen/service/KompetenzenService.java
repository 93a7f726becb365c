/*
 * Builds the competence view for one class. loadDorrezaDeskriptoren turns the flat theme rows from
 * KompetenzenRepo into a tree: descriptors hold Lehrinhalte, and Lehrinhalte hold themes.
 * loadLettoTests stores that tree in an AlleBeurteilungenDTO and then fills every student with
 * negative and visibility flag maps, individual assessments grouped by competence and level, test
 * details, and weighted competence sums. Both paths map the selected semester to 0, 1 or 2, and 0
 * selects the repo queries that take no semester argument. loadQuestionInfoForKompetenz resolves
 * an assessment kind name to its global kind id before it queries question details.
 */
package at.letto.kompetenzen.service;

import at.letto.data.dto.PairIntInt;
import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.TestversuchDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.kompetenzen.dto.BeurtLettoTest;
import at.letto.kompetenzen.repository.KompetenzenRepo;
import at.letto.dorreza.dto.kompetenz.DeskriptorDTO;
import at.letto.dorreza.dto.kompetenz.KompetenzAuswertungsDTO;
import at.letto.dorreza.dto.kompetenz.KompetenzDTO;
import at.letto.dorreza.dto.kompetenz.KompetenzValueDTO;
import at.letto.dorreza.dto.kompetenz.LehrinhaltDTO;
import at.letto.dorreza.dto.kompetenz.QuestionKompetenzenInfoDTO;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.Semestrierung;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class KompetenzenService {

    private final KompetenzenRepo kompetenzenRepo;
    private EntityManager em;

    public KompetenzenService(EntityManager em, UserTransaction utx) {
        this.em = em;
        kompetenzenRepo = new KompetenzenRepo(em,utx);
    }

    /**
     * Returns the descriptors of class idLk as a tree. Any Semestrierung other than Wintersemester
     * or Sommersemester, including null, leaves sem at 0 and so loads the themes of all semesters.
     */
    public List<DeskriptorDTO> loadDorrezaDeskriptoren(int idLk, Semestrierung semester) {
        int sem = 0;
        if (semester == Semestrierung.Wintersemester) sem = 1;
        if (semester == Semestrierung.Sommersemester) sem = 2;

        // alle Themen  und deren Lehrinhalte besorgen
        List<KompetenzDTO> themen = sem>0 ? kompetenzenRepo.findThemen(idLk, sem) : kompetenzenRepo.findThemen(idLk);

        // Alle Lehrinhalte besorgen und nach IDLehrinhalt indizieren
        Set<Integer> idLehrinhalte  = themen.stream().map(t -> t.getIdLehrinhalt()).collect(Collectors.toSet());
        // One query fetches every Lehrinhalt referenced by at least one theme, using the distinct
        // ids collected above.
        List<LehrinhaltDTO> lehrinhalte = kompetenzenRepo.findLehrinhalte(new ArrayList<>(idLehrinhalte));
        // The merge function keeps the first entry when the repo returns the same Lehrinhalt id
        // twice, so toMap does not throw on duplicates.
        Map<Integer,LehrinhaltDTO> mapLehrinhalte =  lehrinhalte.stream().collect(Collectors.toMap(li -> li.getIdLehrinhalt(), li -> li, (li1, li2) -> li1));

        // Themen (Kompetenzen) den Lehrinhalten zuodnen
        themen.forEach(t -> {
            LehrinhaltDTO li = mapLehrinhalte.get(t.getIdLehrinhalt());
            // Each theme is appended to its Lehrinhalt's kompetenzen list. This relies on
            // findLehrinhalte returning an entry for every id in idLehrinhalte.
            li.getKompetenzen().add(t);
        });

        // Deskriptoren besorgen und die IDs indizieren
        Set<Integer> idDeskriptoren = themen.stream().map(t -> t.getIdDeskriptor()).collect(Collectors.toSet());
        if (idDeskriptoren.contains(null)) {
            idDeskriptoren.remove(null);
        }
        // Descriptors are queried by class and sem, not by the ids collected from the themes, so
        // descriptors without any Lehrinhalt can come back as well.
        List<DeskriptorDTO> deskriptoren = kompetenzenRepo.findDeskriptoren(idLk, sem);

        // Sentinel with id -1 that collects Lehrinhalte whose descriptor id has no match, as well
        // as descriptors that end up empty.
        DeskriptorDTO leerDescriptor = new DeskriptorDTO(-1, "Leerer Deskriptor");
        deskriptoren.add(leerDescriptor);
        // This toMap has no merge function, so duplicate descriptor ids, including a real
        // descriptor with id -1, throw IllegalStateException.
        Map<Integer,DeskriptorDTO> mapDeskriptoren =  deskriptoren.stream().collect(Collectors.toMap(d -> d.getIdDeskriptor(), d -> d));

        // LEhrinhalte den Deskriptoren zuordnen
        lehrinhalte.forEach(li -> {
            DeskriptorDTO d = mapDeskriptoren.get(li.getIdDeskriptor());
            // den Lehrinhalten ohne Deskriptor einen leeren Deskriptor zuordnen
            if (d == null) {
                // A Lehrinhalt whose descriptor id is null or unknown falls back to the sentinel
                // under key -1.
                d = mapDeskriptoren.get(-1);
            }
            if (d != null) {
                d.getLehrinhalte().add(li);
            }
        });

        // Deskriptoren ohne Lehrinhalte in den leeren Deskriptor verschieben
        Iterator<DeskriptorDTO> i = deskriptoren.iterator();
        // Removal goes through the iterator so the list can be changed while it is traversed
        // without a ConcurrentModificationException.
        while (i.hasNext()) {
            DeskriptorDTO d = i.next();
            // The identity check keeps the sentinel itself in the list while every other empty
            // descriptor moves under it.
            if (d != leerDescriptor && d.getLehrinhalte().size() == 0) {
                leerDescriptor.getDeskriptorenOhneLehrinhalt().add(d);
                i.remove();
            }
        }
        // The sentinel is returned only if it holds something. Example: if every Lehrinhalt
        // matched a descriptor and every descriptor has content, only the real descriptors remain.
        if (leerDescriptor.getLehrinhalte().isEmpty() && leerDescriptor.getDeskriptorenOhneLehrinhalt().isEmpty()) deskriptoren.remove(leerDescriptor);
        return deskriptoren;
    }

    /**
     * Sammelt alle Basisdaten rund um Hirarchie (DESK,Lehrinhalt etc) bei den Tests und deren
     * Bewertungen zusammen.
     *
     * @param beurteilungen
     * @param idUser id des Studenten, oder null für alle Studenten
     */
    public void loadLettoTests(AlleBeurteilungenDTO beurteilungen, Integer idUser) {
        // Same semester mapping as in loadDorrezaDeskriptoren: 0 means no semester filter.
        int sem = 0;
        if (beurteilungen.getSelSemester() == Semestrierung.Wintersemester) sem = 1;
        if (beurteilungen.getSelSemester() == Semestrierung.Sommersemester) sem = 2;

        int idLk = beurteilungen.getKlassenInfoDTO().getIdLk();

        // laden der Lehrplaninhalte hierarchisch aufbereitet
        List<DeskriptorDTO> deskriptoren = loadDorrezaDeskriptoren(beurteilungen.getKlassenInfoDTO().getIdLk(), beurteilungen.getSelSemester());

        // Stored before the marking steps, because the negative-Lehrinhalt loop below reads the
        // descriptors back from beurteilungen.
        beurteilungen.setDeskriptoren(deskriptoren);

        // alle Dids sammeln
        List<Integer> dIds = deskriptoren.stream().
                map(d -> d.getDeskriptoren()).flatMap(Collection::stream)
                .map(d -> d.getIdDeskriptor()).collect(Collectors.toList());
        // die IDs der Lehrinhalte extrahieren
        List<Integer> liIds = deskriptoren.stream().
                map(d -> d.getLehrinhalte()).flatMap(Collection::stream)
                .map(l -> l.getIdLehrinhalt()).collect(Collectors.toList());

        // In each pair, getVal1 is used as the student key into getStudentsHash and getVal2 as the
        // descriptor or Lehrinhalt id.
        List<PairIntInt> negDeskr;
        List<PairIntInt> negLehrinhalte;
        // A null idUser loads the negative markers of the whole class; otherwise only those of
        // that user are loaded.
        if (idUser == null) {
            negDeskr = sem>0 ? kompetenzenRepo.findNegativeDeskriptoren(idLk, sem) : kompetenzenRepo.findNegativeDeskriptoren(idLk);
            negLehrinhalte = sem>0 ? kompetenzenRepo.findNegativeLehrinhalte(idLk, sem) : kompetenzenRepo.findNegativeLehrinhalte(idLk);
        } else {
            negDeskr = sem>0 ? kompetenzenRepo.findNegativeDeskriptorenUser(idLk,idUser,sem) : kompetenzenRepo.findNegativeDeskriptorenUser(idLk,idUser);
            negLehrinhalte = sem>0 ? kompetenzenRepo.findNegativeLehrinhalteUser(idLk,idUser,sem) : kompetenzenRepo.findNegativeLehrinhalteUser(idLk,idUser);
        }

        // Testversuche der Studenten nach ID sammeln
        Map<Integer, TestversuchDTO> mapVersuche = new HashMap<>();
        beurteilungen.getStudentsHash().values().forEach(s -> {
            // Alle Ergenisse von allen Studenten indizieren nach der ID des Versuch
            if (idUser == null || s.getId()==idUser) {
                s.getTestErgebnisse().values().forEach(e -> {
                    // A result with an id already in the map replaces the earlier one.
                    TestversuchDTO dto = mapVersuche.put(e.getId(), e);
                });
            }

            // Every descriptor id starts as not negative and not visible, so the later marking
            // steps only ever switch entries to true.
            s.setNegativeDeskriptoren(dIds.stream().collect(Collectors.toMap(d -> d, d -> new Boolean(false))));
            s.setDeskriptorVisible(dIds.stream().collect(Collectors.toMap(d -> d, d -> new Boolean(false))));
            s.setNegativeLehrinhalte(liIds.stream().collect(Collectors.toMap(id -> id, id -> new Boolean(false))));

            // set Kompetenzen für das User id
            List<BeurteilungDTO> indivBeurteilungen = new ArrayList<>(s.getKlassenBeurteilungen().values());
            // Class-wide assessments come first, followed by the student's individual ones; both
            // feed the same grouping.
            indivBeurteilungen.addAll(s.getIndivBeurteilungen());

            // Cleared so that repeated calls rebuild the grouping instead of appending to it.
            s.getKompetenzenIndividuell().clear();

            // Builds idKompetenz → level toString → list of assessments. For example, an
            // assessment listing competence 7 at Level.Grundlagen is added to the list stored
            // under 7 and that level's string key.
            indivBeurteilungen.forEach(b -> {
                if (b!=null && b.getKompetenzen() != null) {
                    b.getKompetenzen().forEach(i -> {
                        if (!s.getKompetenzenIndividuell().containsKey(i.getIdKompetenz())) {
                            s.getKompetenzenIndividuell().put(i.getIdKompetenz(), new HashMap<>());
                        }
                        Map<String, List<BeurteilungDTO>> beurtForKomp = s.getKompetenzenIndividuell().get(i.getIdKompetenz());
                        if (i.getLevel() != null) {
                            if (!beurtForKomp.containsKey(i.getLevel().toString())) {
                                beurtForKomp.put(i.getLevel().toString(), new ArrayList<>());
                            }
                            beurtForKomp.get(i.getLevel().toString()).add(b);
                        }
                    });
                }
            });
        });

        // negative Deskriptoren markieren
        negDeskr.forEach(nd -> { try {
            // The empty catch skips any pair whose user is not in getStudentsHash or whose flag
            // map is missing, and the loop goes on with the next pair.
            beurteilungen.getStudentsHash().get(nd.getVal1()).getNegativeDeskriptoren().put(nd.getVal2(),true);
        } catch (Exception ex) {
        } });

        // negative Lehrintalte markieren
        negLehrinhalte.forEach(nd -> { try {
            StudentDto student = beurteilungen.getStudentsHash().get(nd.getVal1());
            // Unknown students make get return null, so the put throws and the empty catch skips
            // the whole pair.
            student.getNegativeLehrinhalte().put(nd.getVal2(),true);
            // den entsprechenden Deskriptor auch markieren
            Optional<DeskriptorDTO> deskrId = beurteilungen.getDeskriptoren()
                    .stream()
                    .filter(d -> d.getLehrinhalte().stream()
                            .anyMatch(l -> l.getIdLehrinhalt() == nd.getVal2()) )
                    .findFirst();

            // Only the first top-level descriptor whose Lehrinhalte contain the id is used, and
            // all of its getDeskriptoren entries become visible for this student.
            deskrId.ifPresent( desk -> desk.getDeskriptoren().forEach(dx -> {
                Boolean b = student.getDeskriptorVisible().put(dx.getIdDeskriptor(), true);
            }));

        } catch (Exception ex) {
        } });

        // Each detail row is attached to its Testversuch. Rows whose Testversuch id is not in
        // mapVersuche throw inside the try and are skipped.
        kompetenzenRepo.findTestDetails(mapVersuche.keySet())
                .forEach(td -> { try {
                    mapVersuche.get(td.getIdTestversuch()).getDetails().add(td);
        } catch (Exception ex) {
        } });

        // find all Kompetenzen Auswertungen

        List<KompetenzAuswertungsDTO> komp = kompetenzenRepo.findKomp(beurteilungen.getKlassenInfoDTO().getIdLk());

        // Evaluations are keyed per student by theme id, then by assessment kind name; rows for
        // users missing from getStudentsHash are ignored.
        komp.forEach(k -> {
            StudentDto student = beurteilungen.getStudentsHash().get(k.getIdUser());
            if (student != null) {
                if (!student.getKompetenzen().containsKey(k.getIdThema())) {
                    student.getKompetenzen().put(k.getIdThema(), new HashMap<String, KompetenzValueDTO>());
                }
                Map<String, KompetenzValueDTO> x = student.getKompetenzen().get(k.getIdThema());
                if (!x.containsKey(k.getBeurteilungsart())) {
                    x.put(k.getBeurteilungsart(), new KompetenzValueDTO());
                }
                KompetenzValueDTO koVal = x.get(k.getBeurteilungsart());

                koVal.setKompetenz(k);
            }
        });

        // The distinct assessment kind names found in the evaluations become the list of kinds in
        // use.
        Set<String> beurteilungsarten = komp.stream().map(a -> a.getBeurteilungsart()).collect(Collectors.toSet());
        beurteilungen.setUsedBeurteilungsarten(new ArrayList<>(beurteilungsarten));

        // Maps each kind name to its own weight and its group weight, with 0 as the group weight
        // when the kind has no group. Duplicate names make toMap throw.
        Map<String, GewichtungBeurteilungsart> groupFactors = beurteilungen.getSchema().getBeurteilungsartHash().values().stream().collect(Collectors.toMap(b -> b.getName(), b -> new GewichtungBeurteilungsart(b.getName(), b.getGewichtung(), b.getBeurtGruppe() != null ? b.getBeurtGruppe().getGewichtung() : 0)));

        // For each student and theme, computes a weighted "Summe" entry over all assessment kinds.
        beurteilungen.getStudentsHash().values().forEach(st -> {
            st.getKompetenzen().values().forEach(k -> {
                // gewichte Basis und Erweiterung
                KompetenzValueDTO summe = new KompetenzValueDTO();

                double sollBasis = 0;
                double istBasis = 0;
                double sollErweiterung = 0;
                double istErweiterung = 0;

                for (String testart : k.keySet()) {
                    // calcSum runs first, so getBasis and getErweiterung below read the computed
                    // values.
                    k.get(testart).calcSum();

                    GewichtungBeurteilungsart gr = groupFactors.get(testart);
                    double s = 0;
                    // Kinds not found in the schema add nothing to either the actual (ist) or
                    // target (soll) totals.
                    if (gr != null) {
                        if (k.get(testart).getBasis() != null) {
                            // Example: basis 0.8 with kind weight 2 and group weight 0.5 adds 0.8
                            // to istBasis and 1.0 to sollBasis. A null basis adds to neither
                            // total, and a group weight of 0 removes the kind's contribution.
                            istBasis = istBasis + (k.get(testart).getBasis() * gr.getGewichtungBeurteilungsart() * gr.getGewichtungGruppe());
                            sollBasis = sollBasis + gr.getGewichtungBeurteilungsart() * gr.getGewichtungGruppe();
                        }

                        if (k.get(testart).getErweiterung() != null) {
                            istErweiterung = istErweiterung + (k.get(testart).getErweiterung() * gr.getGewichtungBeurteilungsart() * gr.getGewichtungGruppe());
                            sollErweiterung = sollErweiterung + gr.getGewichtungBeurteilungsart() * gr.getGewichtungGruppe();
                        }
                    }
                }
                // The accumulated totals are stored per level, and calcSum then derives the result
                // from these soll and ist values.
                summe.set(sollBasis, istBasis, Level.Grundlagen);
                summe.set(sollErweiterung, istErweiterung, Level.Erweiterungswissen);
                summe.calcSum();

                // The sum is added only after the keySet loop has finished, so the map is not
                // changed while it is being iterated.
                k.put("Summe", summe);
            });

        });


        System.out.println("DONE Kompetenzen");
    }

    /**
     * Holds the kind name with its own weight and its group's weight, for the product used in the
     * weighted sum.
     */
    class GewichtungBeurteilungsart {
        String beurteilungsart;
        double gewichtungBeurteilungsart;
        double gewichtungGruppe;

        public String getBeurteilungsart() {
            return beurteilungsart;
        }

        public double getGewichtungBeurteilungsart() {
            return gewichtungBeurteilungsart;
        }

        public double getGewichtungGruppe() {
            return gewichtungGruppe;
        }

        public void setBeurteilungsart(String beurteilungsart) {
            this.beurteilungsart = beurteilungsart;
        }

        public void setGewichtungBeurteilungsart(double gewichtungBeurteilungsart) {
            this.gewichtungBeurteilungsart = gewichtungBeurteilungsart;
        }

        public void setGewichtungGruppe(double gewichtungGruppe) {
            this.gewichtungGruppe = gewichtungGruppe;
        }

        public GewichtungBeurteilungsart(String beurteilungsart, double gewichtungBeurteilungsart, double gewichtungGruppe) {
            this.beurteilungsart = beurteilungsart;
            this.gewichtungBeurteilungsart = gewichtungBeurteilungsart;
            this.gewichtungGruppe = gewichtungGruppe;
        }
    }

    public void loadLettoTests(int idUser, int idLk, BeurteilungsconfigDTO schema) {
        List<BeurtLettoTest> erg = kompetenzenRepo.findBeurtLettoTest(idUser,idLk);
        List<Integer> testVersuchsIds = erg.stream().map(x->x.getIdTestVersuch()).collect(Collectors.toList());


    }


    /**
     * Returns details of the questions that a user answered within one competence or Lehrinhalt,
     * optionally narrowed by assessment kind and level.
     */
    public List<QuestionKompetenzenInfoDTO> loadQuestionInfoForKompetenz(
                                                            int idUser,
                                                            int idLk,
                                                            Integer idKompetenz,
                                                            Integer idLehrinhalt,
                                                            String art,
                                                            Level level,
                                                            BeurteilungsconfigDTO schema) {
        BeurteilungsartGlobalDTO mode = null;
        // If schema is null, art is unknown, or the kind has no global kind, mode stays null and
        // null is passed as the kind id.
        try {
            mode = schema.getBeurteilungsartHash().get(art).getBeurteilungsart();
        } catch (Exception ex) {}
        // hole alle Daten der Fragen die zu dem Bereich gehören
        return kompetenzenRepo.loadDetailedQuestionInfo(idUser, idLk, idKompetenz, idLehrinhalt,mode!=null?mode.getId():null,level);


    }

}
