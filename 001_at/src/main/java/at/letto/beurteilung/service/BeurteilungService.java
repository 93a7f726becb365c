/*
 * Builds and edits the grading overview of a teacher's class, identified by idLk.
 * loadBeurteilungen pulls tests, test attempts, students, groups, gradings, sub-gradings, class
 * gradings and term marks from BeurteilungsRepository and links them into one
 * AlleBeurteilungenDTO. The input methods (validate, changeBeurt, setMissingBewertung, recalc)
 * turn typed grade or percent entries into note and percent values and roll them up into the
 * parent grading. Writes and deletes go to BeurteilungServiceDatabase. All four helpers are built
 * from the same EntityManager and UserTransaction passed to the constructor.
 */
package at.letto.beurteilung.service;

import at.letto.beurteilung.repository.BeurteilungsRepository;
import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.PairIntString;
import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beurteilung.KompetenzBeurteilungsDTO;
import at.letto.data.dto.beurteilung.LehrerInfoDTO;
import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beurteilung.SubBeurteilung;
import at.letto.data.dto.beurteilung.TestDTO;
import at.letto.data.dto.beurteilung.TestDtoDateComparator;
import at.letto.data.dto.beurteilung.TestPunkteDTO;
import at.letto.data.dto.beurteilung.TestversuchDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.tools.Cmd;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.Msg;
import at.letto.tools.rest.MsgType;

import daten.database.Gegenstand;
import daten.database.SchuelerGruppe;
import daten.database.SchuelerKlasse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.config.application.ConfigApplication;
import letto.config.service.ConfigServiceDatabase;

public class BeurteilungService {

    /**
     * Read-only queries for tests, attempts, students, gradings and marks, plus saving of group
     * entities.
     */
    private final BeurteilungsRepository beurteilungsRepository;
    /**
     * Resolves the Beurteilungsart of a grading and loads global Beurteilungsarten missing from a
     * schema.
     */
    private final BeurteilungConfigServiceDatabase beurteilungsConfigService;
    /**
     * Handles every save, delete and single-record lookup of gradings, class gradings and marks.
     */
    private final BeurteilungServiceDatabase beurteilungsServiceDatabase;
    @SuppressWarnings("unused")
    private final ConfigServiceDatabase configService;

    /**
     * All helpers get the same em and utx, so they use one persistence context and one transaction
     * handle.
     */
    public BeurteilungService(EntityManager em, UserTransaction utx) {
        configService=new ConfigServiceDatabase(em,utx);
        beurteilungsConfigService=new BeurteilungConfigServiceDatabase(em,utx);
        beurteilungsRepository=new BeurteilungsRepository(em,utx);
        beurteilungsServiceDatabase=new BeurteilungServiceDatabase(em,utx);
    }

    /**
     * Accepts a grade entry: an optional "+", a digit 1 to 5, then optionally "-" and another
     * digit or a trailing "-", with blanks allowed around the dash. Examples: "2", "+1", "2 - 3",
     * "4-". A percent such as "72" or "6" does not match, because only one digit from 1 to 5 may
     * stand before the dash.
     */
    private static Pattern inpNote      = Pattern.compile("^\\+?[1-5]((\\s*\\-\\s*[1-5])|(\\s*\\-))?$");
    /**
     * Accepts a percent entry: digits with an optional decimal part and an optional trailing "%".
     * Group 1 is the number without the sign, so "87.5%" gives "87.5". Commas must already be
     * turned into dots.
     */
    private static Pattern inpProzent   = Pattern.compile("^((\\d+)(\\.\\d+)?)%?$");

    /**
     * Stores a single grading through the database service and returns the DTO it gives back.
     */
    public BeurteilungDTO save(BeurteilungDTO beurteilungDTO, BeurteilungsconfigDTO schema) {
        return beurteilungsServiceDatabase.saveBeurteilung(beurteilungDTO,schema);
    }

    /**
     * Stores a class grading through the database service and returns the DTO it gives back.
     */
    public KlassenBeurteilungDTO save(KlassenBeurteilungDTO kbDTO, BeurteilungsconfigDTO schema) {
        return beurteilungsServiceDatabase.saveKlassenBeurteilung(kbDTO,schema);
    }

    /**
     * Flags a grading whose required sub-grading is missing. The Beurteilungsart lists its
     * sub-gradings comma-separated, and an entry beginning or ending with "!" is required. The
     * index i counts every entry, so entry i is matched to the sub-grading at the same position.
     * The first required position that triggers a rule ends the method. Flags are only ever set to
     * true here and never cleared. Example: "Theorie!,Praxis" with sub-grading 0 at 40% sets
     * fehlendeUnterbeurteilung.
     */
    public void setMissingBewertung(BeurteilungDTO b, BeurteilungsconfigDTO beurtConf) {
        if (b.getSubBeurteilungen().size()>0) {
            BeurteilungsartDTO ba = beurteilungsConfigService.getBeurteilungsart(beurtConf, b);
            if (ba.getSubBeurteilungen() != null && !ba.getSubBeurteilungen().isEmpty()) {
                String[] subBew = ba.getSubBeurteilungen().split(",");
                int i=0;
                for (String bew : subBew) {
                    // Trimming lets " Praxis!" with a leading blank still count as required.
                    if (bew.trim().startsWith("!") || bew.trim().endsWith("!")) {
                        // Required positions beyond the existing sub-gradings are skipped and not
                        // treated as missing.
                        if (b.getSubBeurteilungen().size()>i) {
                            if (b.getSubBeurteilungen().get(i).getNote() == null) {
                                b.setFehlendeUnterbeurteilung(true);
                                return;
                            }
                            // A note starting with "*" marks a forced entry. It sets forced and
                            // stops, so the 50% check is not applied to it.
                            if (b.getSubBeurteilungen().get(i).getNote().startsWith("*")) {
                                b.setForced(true);
                                return;
                            }
                            if (b.getSubBeurteilungen().get(i).getProzent() < 50) {
                                b.setFehlendeUnterbeurteilung(true);
                                return;
                            }
                        }
                    }
                    i++;
                }
            }

        }
    }


            /**
             * Kontrolliert die Beurteilung
             * @param b : geänderte Beurteilung
             * @return b: Beurteilung mit neu errechneter Gesamtbeurteilung
             */
    public BeurteilungDTO recalc(BeurteilungDTO b, BeurteilungsconfigDTO conf) {
        // Weighted mean of the sub-gradings that carry a real note. Null, empty and "*" notes are
        // left out of both sums. Example: sub A at 80% with weight 2 and sub B at 50% with weight
        // 1 give sum 210 and anz 3, which is 70%.
        double sum=0, anz=0;
        for (BeurteilungDTO sub : b.getSubBeurteilungen()) {
            String note=sub.getNote();
            if (note!=null && !note.startsWith("*") && !note.isEmpty()) {
                anz += sub.getGewicht();
                sum += sub.getProzent() * sub.getGewicht();
            }
        }

        // Only when some weight was counted are percent, note symbol and input text set. The input
        // text uses the default locale, so 70.0 shows as "70.0%" or "70,0%".
        if (anz>0) {
            b.setProzent(sum/anz);
            BeurteilungsartDTO ba = beurteilungsConfigService.getBeurteilungsart(conf,b);
            b.setNote(ba.getSymbol(b.getProzent()));
            b.setInput(String.format("%2.1f",b.getProzent())+"%");
        } else if (b.getSubBeurteilungen().size()>0) {
            b.setNote("");
            b.setProzent(-1.0);
        }
        return b;
    }

    /**
     * Returns an empty string when the input is acceptable, otherwise a German error text. The
     * grade pattern is tried first, then the percent pattern, then empty input, then a "*" prefix.
     */
    public String validate(String inp, BeurteilungsartDTO ba) {
        ObjAndMsg ret = new ObjAndMsg(null, "", MsgType.ERROR);
        inp=inp.replaceAll(",","."); // Korrektur für deutsches Dezimaltrennzeichen in Prozentzahlen
        BeurteilungsconfigDTO beurtConf = ba.getBeurteilungsConfig();
        Matcher m = inpNote.matcher(inp);
        if (m.matches()) {
            // Matching the grade pattern is not enough: the Beurteilungsart must also resolve the
            // text to a percent.
            Double p = ba.getProz(inp);
            return p==null?"Diese Noteneingabe konnte nicht korrekt aufgelöst werden!":"";
        } else {
            m=inpProzent.matcher(inp);
            if (m.matches()) {
                // "72,5%" has become "72.5%" at this point and parses to 72.5. An empty symbol
                // means the percent falls into no grade band of ba.
                double proz= Double.parseDouble(m.group(1));
                String symb=ba.getSymbol(proz);
                return symb.equals("")?"Für diese Prozenteingabe konnte keine Note gefunden werden!":"";
            } else {
                if (inp==null || inp.isEmpty()) {
                    return "";
                }
                // A "*" entry is allowed because recalc and setMissingBewertung treat it as a
                // special, non-counted note.
                if (inp.startsWith("*")) {
                    return "";
                } else {
                    return "Falsche Noten- oder Prozenteingabe";
                }
            }
        }
    }


    /**
     * Writes the entry inp into b. On success it returns the parent after recalculation, or b
     * itself when there is no parent. On bad input it returns a null object with an error message
     * and leaves b untouched. The order differs from validate: any text that ba.getProz resolves
     * is taken as a grade first, whether or not it matches inpNote.
     */
    public ObjAndMsg<BeurteilungDTO> changeBeurt(BeurteilungDTO b, String inp,  BeurteilungsartDTO ba) {
        ObjAndMsg ret = new ObjAndMsg(b, "", MsgType.ERROR);
        // Null input is treated like an empty entry.
        inp=inp==null ? "" : inp.replaceAll(",","."); // Korrektur für deutsches Dezimaltrennzeichen in Prozentzahlen
        if (ba == null) System.out.println("Error NullPointer");
        // The schema of ba is used to recalculate the parent, so parent and child are rated with
        // the same configuration.
        BeurteilungsconfigDTO beurtConf = ba.getBeurteilungsConfig();
        Double p = ba.getProz(inp);
        if (p!=null) {
            // The raw grade text is kept as note, and the resolved value goes into percent.
            b.setNote(inp);
            b.setProzent(p);
            // Recalculating the parent keeps its weighted percent and note in line with the
            // changed child. The caller gets the parent so it can refresh the whole row.
            if (b.getParent() != null) {
                recalc(b.getParent(), beurtConf);
                return new ObjAndMsg(b.getParent(), "", MsgType.OK);
            } else {
                return new ObjAndMsg(b, "", MsgType.OK);
            }
        } else {
            Matcher m = inpProzent.matcher(inp);
            if (m.matches()) {
                double proz= Double.parseDouble(m.group(1));
                String symb=ba.getSymbol(proz);
                if (symb.equals("")) {
                    return new ObjAndMsg<BeurteilungDTO>(null, "Für diese Prozenteingabe konnte keine Note gefunden werden!", MsgType.ERROR);
                }
                // For percent input the note is the symbol of the grade band, for example a band
                // symbol for 87.5, and percent keeps the exact number.
                b.setNote(symb);
                b.setProzent(proz);
                if (b.getParent() != null) {
                    recalc(b.getParent(), beurtConf);
                    return new ObjAndMsg(b.getParent(), "", MsgType.OK);
                } else {
                    return new ObjAndMsg(b, "", MsgType.OK);
                }
            } else {
                if (inp==null || inp.isEmpty()) {
                    // Clearing the entry sets note to null, which recalc leaves out of the parent
                    // mean.
                    b.setNote(null);
                    b.setProzent(0.0);
                    if (b.getParent() != null) {
                        recalc(b.getParent(), beurtConf);
                        return new ObjAndMsg(b.getParent(), "", MsgType.OK);
                    } else {
                        return new ObjAndMsg(b, "", MsgType.OK);
                    }

                }

                // Only the prefix is checked, so "*abc" is stored as "*" with percent 0. This
                // keeps it out of the parent mean.
                if (inp.startsWith("*")) {
                    b.setNote("*");
                    b.setProzent(0.0);
                    if (b.getParent()!=null) {
                        recalc(b.getParent(), beurtConf);
                        return new ObjAndMsg(b.getParent(), "", MsgType.OK);
                    } else {
                        return new ObjAndMsg(b, "", MsgType.OK);
                    }
                } else {
                    return new ObjAndMsg<BeurteilungDTO>(null, "Falsche Noten- oder Prozenteingabe", MsgType.ERROR);
                }
            }
        }

    }

    /**
     * Loads the class info first and then runs the full load. The other overload lets callers
     * reuse class info they already hold.
     */
    public AlleBeurteilungenDTO loadBeurteilungen(int idLk, boolean global, Semestrierung sem, String anzeigeConf, BeurteilungsconfigDTO schema) {
        KlassenInfoDTO klassenInfo = findKlassenInfo(idLk);
        return loadBeurteilungen(idLk, global, sem, anzeigeConf, schema, klassenInfo);
    }

    /**
     * Builds the complete overview in a fixed order. It loads tests and their maximum points, then
     * attempts, then students and groups, and books attempts to students. It then groups the shown
     * tests, loads gradings with their sub-gradings, markings, foreign teachers and competences,
     * and loads class gradings. It attaches everything to students, adds marks, computes sums and
     * sorts. Later steps rely on the maps built earlier, such as testMap, mainTests, studentHash
     * and ids.
     */
    public AlleBeurteilungenDTO loadBeurteilungen(int idLk, boolean global, Semestrierung sem, String anzeigeConf, BeurteilungsconfigDTO schema, KlassenInfoDTO klassenInfo) {
        // Anzeigemodus von der Konfiguration der Lehrerklasse bzw. globaler Beurteilung oder einzelner Lehrer --> anzeigeConf
        String lkConf = beurteilungsRepository.findConfig(idLk); // Konfiguration laden
        // A display configuration stored for this class replaces the one passed in, unless it is
        // empty.
        anzeigeConf = Cmd.isEmpty(lkConf)?anzeigeConf:lkConf; // Konfiguration priorisieren

        Tools.logTimeDiff("Start LoadBeurteilungen ");
        // Beurteilungen anlegen
        AlleBeurteilungenDTO alleBeurteilungen = new AlleBeurteilungenDTO(klassenInfo, global, sem, schema, anzeigeConf);

        // Lehrer id ermitteln...
        Integer lehrerId = beurteilungsRepository.findLehrerID(idLk).orElse(null);

        alleBeurteilungen.setSchema(schema);

        // alle Tests laden, die in dieser Klasse / LK vergeben werden
        //  - auf Datumsbereich des Semesters beschränkt wenn diese Option benutzt wird
        Map<Integer, String> testPathes = getFolders(idLk, klassenInfo.getSemester(), sem, global); // alle Tests der Klasse aus der DB
        final Semestrierung finalSem = sem;
        // Keeps only tests whose date fits the term. The result goes into an insertion-ordered map
        // keyed by test id, so the query order survives.
        Map<Integer, TestDTO> testMap =
                testPathes.isEmpty()?
                        new HashMap<>():
                        beurteilungsRepository.findTests(testPathes.keySet()) // alle Tests der Klasse aus der DB
                                .stream().filter(t -> klassenInfo.fitsDate(t.getDatum(), finalSem))
                                .collect(LinkedHashMap::new, (map,t)->{
                                    TestDTO dto = map.put(t.getIdTest(), t);
                                }, Map::putAll);

        {
            // Globale Beurteilungsarten finden, die in dieser Testmap sind, aber nicht bereits geladen wurden
            Set<String> testarten = testMap.values().stream().map(t -> t.getBeurteilungsart()).collect(Collectors.toSet());
            // Only Beurteilungsarten used by tests but not yet in the schema are fetched. The
            // passed schema object is changed in place, so later calls with the same schema
            // already see them.
            testarten.removeAll(schema.getBeurteilungsartHash().keySet());
            testarten.forEach(ta ->
            {
                BeurteilungsartDTO x = beurteilungsConfigService.loadGlobalBeurteilungsart(ta);
                // Unknown global types are ignored. Tests of that type still stay in testMap.
                if (x!=null) {
                    schema.getBeurteilungsartHash().put(ta,x);
                    if (!schema.getBeurteilungsarten().contains(x)) schema.getBeurteilungsarten().add(x);
                }
            });
        }

        // Maps each secondary test of a split test to the first test of its group id. Example:
        // group 7 with tests [12, 15, 19] gives 15→12 and 19→12. Group ids with a single test
        // create no entry, and the first test never becomes a key. Which test counts as first
        // follows testMap order.
        final Map<Integer,Integer> mainTests = new HashMap();
        //  -- die Haupt Tests raussuchen
        testMap.values().stream().collect(
                    Collectors.groupingBy(
                            TestDTO::getIdGruppe,
                            Collectors.mapping(
                                    (TestDTO t) -> t.getIdTest(),
                                    Collectors.toList()
                            )
                    )
            ).values().stream()
            .filter(l -> l.size()>1 )
            .forEach(g -> {
                int mainTest = g.get(0);
                for (int j=1; j<g.size(); j++) mainTests.put(g.get(j), mainTest);
            });

        if (!testPathes.isEmpty()) {
            // Punktezahl im Test laden (Fragen gruppen beachten)
            Map<Integer, List<TestPunkteDTO>> mapTestPoints = beurteilungsRepository.loadTestPoints(testPathes.keySet()).stream().collect(Collectors.groupingBy(TestPunkteDTO::getIdTest));
            mapTestPoints.keySet().forEach(id -> {
                if (testMap.containsKey(id)) {
                    double points = mapTestPoints.get(id).stream().collect(Collectors.summingDouble(dto -> dto.getIdFragengruppe() > 0 ? dto.getPoints() * dto.getAnzFragenInGruppe() : dto.getSumPoints()));
                    testMap.get(id).setPunkteSoll(points);
                }
            });
        }
        Tools.logTimeDiff("Tests geladen: ");

        // Testversuche laden
        List<TestversuchDTO> testversuche =
                testPathes.isEmpty()?
                        new ArrayList<>():
                        beurteilungsRepository.findTestVersuche(testPathes.keySet());
        // Lehrerklassen-ID der Testversuche aus den geladenen Tests übernehmen
        testversuche.stream().filter(v -> testMap.containsKey(v.getIdTest())).forEach(v -> v.setIdLk(testMap.get(v.getIdTest()).getIdLk()));
        Tools.logTimeDiff("Testversuche geladen: ");


        // Studenten der Klasse / LK laden
        List<StudentDto> students = beurteilungsRepository.findStudents(idLk);

        // Gruppenselektion der Studenten vorbereiten
        String grSel = alleBeurteilungen.getGroupSelection();
        // Lookup by user id. Collectors.toMap throws on duplicate ids.
        Map<Integer, StudentDto> studentHashTemp = students.stream().collect(Collectors.toMap(s -> s.getId(), s -> s));

        // Studenten den Gruppen zuordnen
        List<StudentGroupDto> groupDtos = beurteilungsRepository.findStudentGroups(idLk);
        // A student listed in several groups keeps the last group seen.
        groupDtos.forEach(g -> {
            if (studentHashTemp.containsKey(g.getIdUser())) {
                StudentDto gr = studentHashTemp.get(g.getIdUser());
                gr.setGruppenName(g.getGruppenName());
                gr.setGruppenId(g.getId());
            }
        });
        // The user's "*" wildcard becomes the regex ".*", so "A*" matches "A1" and "AB".
        // String.matches needs the whole group name to match.
        final String finalGrSel=grSel.replace("*",".*");
        // Students are filtered by group only if the display config contains "groups" and a
        // selection is set. Students without a group name then drop out of the view.
        Map<Integer, StudentDto> studentHash = alleBeurteilungen.getAnzeigeConfig().contains("groups") && !Cmd.isEmpty(grSel) ?
                students.stream().filter(u -> !Cmd.isEmpty(u.getGruppenName()) && u.getGruppenName().matches(finalGrSel)).collect(Collectors.toMap(s -> s.getId(), s -> s))
                : studentHashTemp;
        Tools.logTimeDiff("Studenten geladen: ");

        // Testversuche den Studenten und Tests zuordnen
        testversuche.forEach(v -> {
            // A missing maximum becomes 10000.0, so the attempt passes the check below.
            if (v.getPunkteSoll()==null) v.setPunkteSoll(10000.0);
            // Attempts of students outside studentHash, for example filtered out by group, are
            // dropped.
            if (studentHash.get(v.getIdUser())!=null) {
                StudentDto s = studentHash.get(v.getIdUser());
                if (v.getPunkteSoll()!=null && v.getPunkteSoll()>=0) { // Bewertbare Versuche markieren

                    // Wenn aufgeteilter Test (mehrere Runden) mit Hautest, dann hier zuordnen...
                    if (mainTests.containsKey(v.getIdTest())) {
                        // Attempts of secondary tests are booked under the main test, so each
                        // split test fills one column.
                        v.setIdMainTest(mainTests.get(v.getIdTest()));
                    } else {
                        v.setIdMainTest(v.getIdTest());
                    }

                    // t is null when the main test was filtered out by date. The attempt then
                    // keeps no test object.
                    TestDTO t = testMap.get(v.getIdMainTest());
                    if (t!=null) {
                        v.setTest(t);
                    }
                    v.setNote(v.getNoteTestVersuch(schema));
                    // Keyed by main test id, so when several attempts map to one main test, the
                    // last one in list order wins.
                    s.getTestErgebnisse().put(v.getIdMainTest(), v); // Test- und Sort nach Hauptid --> keine mehrfache Eintragung
                }
            }
        });
        Tools.logTimeDiff("Testversuche den Studenten zugeordnet: ");

        // Tests den Pfaden zuordnen
        testMap.values().forEach(t -> t.setParentFolder(testPathes.get(t.getIdTest())));
        Tools.logTimeDiff("Testpfade aufgebaut: ");

        // A display config such as "[FolderSort, A, B]" loses its brackets and becomes the trimmed
        // list ["FolderSort", "A", "B"].
        String anz = anzeigeConf; if (anz==null) anz="";
        anz=anz.replaceAll("^\\[","").replaceAll("\\]$","");
        List<String> showTestModes = Arrays.asList(anz.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());
        Tools.logTimeDiff("Anzeigemodis geladen: ");

        // Tests nach Pfad (daraus ergibt sich zugleich die Beurteilung-Kompetenzgruppe) gruppieren bzw. nach Beurteilungsart gruppieren

        Function<TestDTO,String> collectFunction = showTestModes.contains("FolderSort") ? TestDTO::getParentFolder : TestDTO::getBeurteilungsart;
        // Shows only tests whose Beurteilungsart is in the mode list and that are not secondary
        // tests. They are sorted by date before grouping, so each group list stays in date order.
        // The group key is the folder when "FolderSort" is set, otherwise the Beurteilungsart.
        Map<String, List<TestDTO>> angezeigteTests = testMap.values().stream()
                .filter(t->showTestModes.contains(t.getBeurteilungsart()))
                .filter(t -> !mainTests.containsKey(t.getIdTest())) // Aufgeteilte Versuche werden bei den Hautest angezeigt...
                .sorted(new TestDtoDateComparator())
                .collect( Collectors.groupingBy(collectFunction));

        // With FolderSort the groups follow the class's activity order, and each key is shortened
        // to its last path segment, "a/b/Kap1" → "Kap1". Removing the entry makes sure it is not
        // merged again into "main". Two activities with the same last segment overwrite each
        // other.
        if (showTestModes.contains("FolderSort")) {
            // Alle Klassen Aktivitäten bzw. Online Tests laden und den gleichen Parametern zuordnen, wie die Onlinetest
            Map<String, List<TestDTO>> sortedTests = new LinkedHashMap();
            final Map<String, List<TestDTO>> finalAngezeigteTests = angezeigteTests;
            beurteilungsRepository.findActivitiesInKlasse(idLk).forEach(o -> {
                List<TestDTO> x = finalAngezeigteTests.remove(o);
                if (x != null && x.size()>0) {
                    sortedTests.put(o.replaceAll(".*\\/([^\\/]*$)", "$1"),x);
                }
            });

            // die anderen Aktivitäten zusammenfassen ...
            if (angezeigteTests.size()>0) {
                // Folders that match no activity are merged into one group named "main" and placed
                // last.
                sortedTests.put("main", angezeigteTests.values().stream().flatMap(l->l.stream()).collect(Collectors.toList()));
            }
            angezeigteTests=sortedTests;
        }
        Tools.logTimeDiff("Tests gefiltert nach Anzeigeoption: ");
        alleBeurteilungen.setTests(angezeigteTests);
        // Lists every Beurteilungsart present in the tests, including those not shown, without
        // duplicates.
        alleBeurteilungen.setTestModes(testMap.values().stream().map(t -> t.getBeurteilungsart()).collect(Collectors.toSet()).stream().collect(Collectors.toList())); // Liste aller Testarten die vorhanden sind

        // Beurteilungen laden
        List<BeurteilungDTO> beurteilungen = global? beurteilungsRepository.findGlobalByLK(idLk):beurteilungsRepository.findByLK(idLk);


        // Prozente und Noten in den Beurteilungen setzen.
        // Dh. wenn diese leer sind, aber setzen. Könnte zusätzlich immer aktualisiert werden, um änderungen in der Beurteilungsart der Beurteiung zu berücksichtigen
        beurteilungen.stream()
                .filter(b -> b.getProzent()==null)
                .forEach(b -> {
                    // Percent and note are derived from the stored input only where percent is
                    // still null. A failed parse leaves both as loaded.
                    BeurteilungsartDTO ba = schema.getBeurteilungsart(b);
                    if (ba!=null) {
                        ObjAndMsg<BeurteilungDTO> ret = changeBeurt(b, b.getInput(), ba);
                        if (ret.isOk()) {
                            b.setNote(ret.object.getNote());
                            b.setProzent(ret.object.getProzent());
                        }
                    }
        });

        // Grading id → grading. It is the base for linking sub-gradings, markings, foreign
        // teachers and competences.
        Map<Integer, BeurteilungDTO> ids = beurteilungen.stream().collect(Collectors.toMap(b -> b.getId(), b -> b));

        // Sub-gradings are attached in both directions. Those whose parent is not in ids are
        // ignored.
        final List<BeurteilungDTO> subBeurteilungen = beurteilungsRepository.findSubBeurteilungen(ids.keySet());
        Tools.logTimeDiff("Beurteilungen geladen: ");
        subBeurteilungen.stream().forEach(b -> {
            if (ids.get(b.getIdParent()) != null) {
                BeurteilungDTO parent = ids.get(b.getIdParent());
                parent.getSubBeurteilungen().add(b);
                b.setParent(parent);
            }
        });
        Tools.logTimeDiff("Beurteilungen zugeordnet: ");

        // Runs after sub-gradings are attached, so marking can look at the full tree.
        setBeurteilungsMarkierungen(schema, ids);
        Tools.logTimeDiff("Beurteilungen markiert: ");

        // The foreign teacher is shown as "surname first name", and the id is kept for later
        // rights checks.
        beurteilungsRepository.findFremdLehrer(ids.keySet()).forEach(b ->
        {
            if (ids.containsKey(b.getIdBeurteilung())) {
                ids.get(b.getIdBeurteilung()).setFremdLehrer(b.getNachname() + " " + b.getVorname());
                ids.get(b.getIdBeurteilung()).setIdFremdLehrer(b.getIdUser());
            }
        });
        Tools.logTimeDiff("Fremd-Beurteilungen geladen: ");

        // Kompetenzen /Teilkompetenzen hier für alle Beurteilungen direkt zuordnen - erzeugt eine
        // höhere Query- Komplexität, spart aber möglicherweise viele einzelne Datenbankabfragen ein
        Map<Integer,List<KompetenzBeurteilungsDTO>> kompetenzen =
                beurteilungsRepository.findKompetenzen(ids.keySet()).stream()
                        .collect(Collectors.groupingBy(k -> k.getIdBeurteilung(),
                                Collectors.mapping(k -> k,
                                        Collectors.toList())));
        // Competences returned for unknown grading ids are ignored.
        kompetenzen.keySet().forEach(k -> { if (ids.containsKey(k)) ids.get(k).setKompetenzen(kompetenzen.get(k)); });
        Tools.logTimeDiff("Kompetenzen zu Beurteilungen gesucht: ");

        // Klassenbeurteilungen laden
        List<KlassenBeurteilungDTO> kbs =  global?beurteilungsRepository.findGlobalKlassenBeurteilungDto(idLk):beurteilungsRepository.findKlassenBeurteilungDto(idLk);
        // Class gradings by id. Their sub class gradings are linked to the parent only if that
        // parent is present.
        Map<Integer, KlassenBeurteilungDTO> klassenbeurteilungsMap = kbs.stream().collect(Collectors.toMap(s -> s.getId(), s -> s));
        if (klassenbeurteilungsMap.keySet().size()>0) {
            beurteilungsRepository.findSubKlassenBeurteilungDto(klassenbeurteilungsMap.keySet()).forEach(sub -> {
                KlassenBeurteilungDTO par = klassenbeurteilungsMap.get(sub.getIdParent());
                if (par != null) {
                    sub.setParent(par);
                    par.getSubKlassenbeurteilungen().add(sub);
                }
            });
        }

        // Largest number of individual gradings held by any one student. It sets the column count
        // below.
        int maxAnzBeurt=0;
        Tools.logTimeDiff("Klassenbeurteilungen geladen: ");
        // Klassenbeurteilungen und Beurteilungen den Studenten zuordnen
        for (BeurteilungDTO b : beurteilungen) {
            if (studentHash.get(b.getIdUser()) != null) {
                StudentDto s = studentHash.get(b.getIdUser());
                // dateOK is stored on every grading. Only individual gradings are left out when
                // the date does not fit, while class-bound ones are always attached.
                boolean dateOK = klassenInfo.fitsDate(b.getDatum(), sem);
                b.setDateOK(dateOK);
                if (b.getIdKlassenbeurteilung() > 0) {
                    KlassenBeurteilungDTO kb = klassenbeurteilungsMap.get(b.getIdKlassenbeurteilung());
                    b.setKlassenbeurteilung(kb);
                    // If the class grading's Beurteilungsart differs, the grading takes it over.
                    // Its note is then derived again from the stored percent, and the -1 marker or
                    // null is skipped.
                    if (kb != null && !b.getBeurteilungsart().equals(kb.getBeurteilungsart())) {
                        b.setBeurteilungsart(kb.getBeurteilungsart());
                        b.setBezeichnerBeurteilungsart(kb.getBezeichnerBeurteilungsart());
                        if (b.getProzent() != null && b.getProzent() >= 0) {
                            BeurteilungsartDTO ba = schema.getBeurteilungsart(b);
                            b.setNote(ba.getSymbol(b.getProzent()));
                        }
                    }
                    if (kb!=null) {
                        // The weight of the class grading replaces the grading's own weight, and
                        // the grading is listed both under the student and under the class
                        // grading.
                        b.setGewicht(kb.getGewichtung());
                        s.getKlassenBeurteilungen().put(kb.getId(), b);
                        kb.getBeurteilungen().add(b);
                    }
                } else if (dateOK) {
                    // indiviuelle Beurteilungen aufsammeln (außerhalb einer Klassenbeurteilung)
                    b.setGewicht(1.0);
                    // Individual gradings outside any class grading get weight 1.0 and count
                    // toward the column maximum.
                    s.getIndivBeurteilungen().add(b);
                    if (maxAnzBeurt < s.getIndivBeurteilungen().size()) {
                        maxAnzBeurt = s.getIndivBeurteilungen().size();
                    }
                }
            }
        }
        Tools.logTimeDiff("Beurteilungen fertiggestellt: ");

        // Eingetragene Noten laden; ohne eingetragene Note eine leere, die saveNote neu speichert
        for (StudentDto s : studentHash.values()) {
            // Every shown student starts with empty winter and summer marks that carry idLk, user
            // and term. They can be saved as new records if no stored mark replaces them.
            NoteDTO ws = new NoteDTO(), ss = new NoteDTO();
            ws.setIdLk(idLk); ws.setIdUser(s.getId()); ws.setSemestrierung(Semestrierung.Wintersemester); s.setNoteWS(ws);
            ss.setIdLk(idLk); ss.setIdUser(s.getId()); ss.setSemestrierung(Semestrierung.Sommersemester); s.setNoteSS(ss);
        }
        List<NoteDTO> noten = beurteilungsRepository.findNoten(idLk);
        // Stored marks replace the defaults. Any term other than winter fills the summer slot, and
        // marks of students not shown are ignored.
        noten.forEach(n -> {
            if (studentHash.containsKey(n.getIdUser())) {
                StudentDto s = studentHash.get(n.getIdUser());
                if (n.getSemestrierung() == Semestrierung.Wintersemester) {
                    s.setNoteWS(n);
                } else {
                    s.setNoteSS(n);
                }
            }
        });
        Tools.logTimeDiff("Noten geladen: ");

        if (schema.isCalcNote()) {
            // Spaltenüberschriften errechnen
            List<?> beurteilungsartNamen = schema.getBeurteilungsarten().stream().map(b -> b.getBeurtGruppe()).collect(Collectors.toSet()).stream().collect(Collectors.toList());
        }
        List<Integer> testIds = testPathes.keySet().stream().collect(Collectors.toList());

        alleBeurteilungen.setStudentsHash(studentHash);
        alleBeurteilungen.setKlassenBeurteilungen(klassenbeurteilungsMap);
        alleBeurteilungen.loadKlassenBeurteilungsList();
        // At least three individual columns are shown: a maximum of 1 gives 3, and a maximum of 5
        // gives 5.
        alleBeurteilungen.setIndividalSpalten(maxAnzBeurt < 3 ? 3 : maxAnzBeurt);
        if (schema.isCalcNote()) {
            // Sums and resulting grades are computed only when the schema enables grade
            // calculation.
            alleBeurteilungen.recalcSum();
        }
        Tools.logTimeDiff("Noten / Prozente berechnet: ");


        // In the global view with teacher sums enabled, the class-grading columns are replaced by
        // one sum column per teacher.
        if (global && schema.isSummeLehrer()) {
            calcSummenModus(alleBeurteilungen);
        }

        // Sorting comes last, so it covers all students with their final data.
        if  (schema.isGruppierung()) {
            alleBeurteilungen.sortByGroup();
        } else {
            alleBeurteilungen.sortByName();
        }

        return alleBeurteilungen;
    }

    /**
     * Persists the teacher-class weight and then applies it in memory before recalculating, so the
     * sums use the new weight at once.
     */
    public void changeLehrerGewicht(int idLk, double gewicht, AlleBeurteilungenDTO alleBeurteilungen) {
        beurteilungsRepository.changeLehrerKlasseGewicht(idLk, gewicht);
        alleBeurteilungen.defineGewichtungLehrer(idLk, gewicht);
        alleBeurteilungen.recalcSum();
    }

    /**
     * When the database has this class grading, the stored weight is copied back, the grading is
     * added to the overview, and sums are recalculated if recalc is set. If it is not found and it
     * is a "Summe" column, its id is the idLk set by calcSummenModus, so the change goes to the
     * teacher-class weight instead. That path always recalculates.
     */
    public void changeKlassenbeurteilungsGewicht(KlassenBeurteilungDTO kb, AlleBeurteilungenDTO alleBeurteilungen, boolean recalc) {
        Optional<KlassenBeurteilungDTO> ret = beurteilungsServiceDatabase.changeKlassenbeurteilungsGewicht(kb.getId(), kb.getGewichtung());
        ret.ifPresent(erg -> {
            kb.setGewichtung(erg.getGewichtung());
            alleBeurteilungen.addKlassenbeurteilung(kb);
            if (recalc) alleBeurteilungen.recalcSum();
        });
        if (!ret.isPresent()) {
            if (kb.getBeurteilungsart().equals("Summe")) {
                changeLehrerGewicht(kb.getIdLk(), kb.getGewichtung(), alleBeurteilungen);
            }
        }
    }

    /**
     * Uses the group record found by the student's group id, or else by class and student. If none
     * exists, a new record is linked to the class's subject and the student's class membership.
     * When either of those is missing, an error is returned and nothing is saved.
     */
    public Msg setUserGruppe(StudentDto student, int idLk, String gruppe) {
        SchuelerGruppe x = student.getGruppenId()!=null ?
                beurteilungsRepository.findUserGruppe(student.getGruppenId()).orElse(null) :
                beurteilungsRepository.findUserGruppe(idLk, student.getId()).orElse(null);
        if (x == null) {
            x = new SchuelerGruppe();
            Gegenstand g = beurteilungsRepository.findGegenstand(idLk);
            SchuelerKlasse sk = beurteilungsRepository.findSchuelerKlasse(idLk,student.getId()).orElse(null);
            if (g == null || sk == null) return new Msg("Zuordnung nicht speicherbar!",MsgType.ERROR );
            x.setGegenstand(g);
            x.setSchuelerKlasse(sk);
        }
        x.setGruppenName(gruppe);
        return beurteilungsRepository.saveEntity(x).msg;
    }

    /**
     * Collects, for each Beurteilungsart whose sub-grading list contains "!", the list built by
     * BeurteilungDTO.erzwungeneBeurteilung, keyed by type name. Every loaded grading then gets
     * this map through mark. Two types with the same name would make toMap throw.
     */
    private void setBeurteilungsMarkierungen(BeurteilungsconfigDTO schema, Map<Integer, BeurteilungDTO> ids) {
        Map<String, List<String>> x = schema.getBeurteilungsartHash().values().stream()
                .filter(b -> b.getSubBeurteilungen() != null && b.getSubBeurteilungen().contains("!"))
                .collect(Collectors.toMap(b -> b.getName(), b-> BeurteilungDTO.erzwungeneBeurteilung(b.getSubBeurteilungen())));
        ids.values().forEach(b -> b.mark(x));
    }

    public BeurteilungsconfigDTO getSchema(int idLk) {
        // Reads the grading schema of the class from the application-wide cache.
        return ConfigApplication.beurtConfigCache.loadData(idLk);
    }

    /**
     * Any failure, such as an unknown Beurteilungsart name giving a null entry, returns the fixed
     * text "-- XXX --" instead of throwing.
     */
    public String getNote(double proz, String beurteilungsart, BeurteilungsconfigDTO schema) {
        try {
            BeurteilungsartDTO x = schema.getBeurteilungsartHash().get(beurteilungsart);
            return x.getBewertung(proz).getSymbol();
        } catch (Exception e) {
            return "-- XXX --";
        }
    }

    /**
     * Ermittelt die Tests der Klasse und den Pfad jedes Tests (ohne den letzten Pfadteil).
     * Je nach Semestrierung werden nur die Tests des Winter- bzw. Sommersemesters oder alle Tests geladen.
     *
     * @param idLk - Lehrer Klassen ID
     * @param d Semesterdatum
     * @param sem Semestrierung
     * @param global true, wenn die Tests global geladen werden
     * @return Map mit den Test-IDs und dem Pfad des jeweiligen Tests
     *
     */
    public Map<Integer,String> getFolders(int idLk, Date d, Semestrierung sem, boolean global){

        // Daten des Unterrichtsgegenstandes laden
        List<PairIntString> x;
        // The date d is passed only to the winter and summer queries. Every other Semestrierung
        // loads all tests of the class. The global queries also cover tests outside this class.
        if (global) {
            switch (sem) {
                case Wintersemester:
                    x = beurteilungsRepository.findTestsGlobalFullPathWinterSemester(idLk, d);
                    break;
                case Sommersemester:
                    x = beurteilungsRepository.findTestsGlobalFullPathSommerSemester(idLk, d);
                    break;
                default:
                    x = beurteilungsRepository.findTestsGlobalWithFullPath(idLk);
            }
        } else {
            switch (sem) {
                case Wintersemester:
                    x = beurteilungsRepository.findTestsFullPathWinterSemester(idLk, d);
                    break;
                case Sommersemester:
                    x = beurteilungsRepository.findTestsFullPathSommerSemester(idLk, d);
                    break;
                default:
                    x = beurteilungsRepository.findTestsWithFullPath(idLk);
            }
        }
        // Cuts off the last path segment: "kurs/kap1/test3" becomes "kurs/kap1". A path without
        // "/" stays as it is, and null becomes "". Duplicate test ids would make toMap throw.
        final Map<Integer,String> tests =
                x.stream().collect(
                        Collectors.toMap(
                                PairIntString::getVal1, // Id des Tests
                                p -> {
                                    String path = p.getVal2();
                                    if (path != null && path.contains("/"))
                                        return path.replaceAll("/[^/]*$", "");
                                    else
                                        return path == null ? "" : path; // Warum auch immer, kann hier null hineinkommen ... ???
                                }
                        )
                );


        return tests;

    }

    /**
     * Lade die Informationen zur Klasse und den Gegenstand mit den unterrichtenden Lehrern
     * aus der Datenbanksicht zur Lehrerklasse
     *
     * Beide Informationen werden getrennt geladen und der DTO manuell geladen.
     *
     * @param idLk - Lehrerklasse
     * @return KlassenInfoDTO Datenbeinformationsobjekt
     */
    public KlassenInfoDTO findKlassenInfo(int idLk) {

        // Returns null when the class is not found, without loading any teachers.
        KlassenInfoDTO ki = beurteilungsRepository.findKlassenInfo(idLk).orElse(null);
        if (ki == null) return null;
        List<LehrerInfoDTO> l=beurteilungsRepository.findLehrerInKlasse(idLk);
        // Gives each teaching teacher a style class by list position: "col0", "col1" and so on.
        for (int i=0; i<l.size(); i++) {
            l.get(i).setColorClass("col" + i);
        }
        ki.setUnterrichtendeLehrer(l);
        ki.setFremdLehrer(beurteilungsRepository.findFremdLehrerInKlasse(idLk));
        return ki;
    }

    /**
     * Loads the class grading and sets its Beurteilungsart object as resolved from the schema.
     */
    public KlassenBeurteilungDTO findKlassenBeurteilung(int id, BeurteilungsconfigDTO schema) {
        KlassenBeurteilungDTO kb = beurteilungsServiceDatabase.findKlassenbeurteilung(id);
        BeurteilungsartDTO ba = schema.getBeurteilungsart(kb);
        kb.setBeurteilungsart(ba);
        return kb;
    }

    /**
     * Berechtigung überprüfen - darf anstelle des hauptverantwortlichen Lehrers
     * eine Änderun in der Beurteilung(Klassenbeurteilung) vornehemn.
     *
     * @param b Beurteilung
     * @param idKlassenlehrer idLehrer des Hauptverantwortlichen Lehrers
     * @param idLehrer idLehrer, der hier eine Veränderung vorzunehmen versucht
     * @return true, wenn zulässig
     */
    public boolean checkRights(BeurteilungDTO b, int idKlassenlehrer, int idLehrer) {
        if (idLehrer==idKlassenlehrer) return true; // In Eigener Klasse darf immer eingetragen werden
        if (b==null) return true; // Beurteilung ist neu - somit darf eingetragen werden
        if (b.getIdFremdLehrer()==idLehrer) return true; // Es besteht bereits eine Fremdbeurteilung - darf somit immer geändert werden

        // So, hier darf nicht geändert werden, da eine Beurteilung oder Klassenbeurteilung
        // nur durch den Hauptverantwortlichen Lehrer erzeugt bzw. gelöscht werden darf.
        return false;
    }

    /**
     * Berechtigung überprüfen - darf anstelle des hauptverantwortlichen Lehrers
     * eine Klassenbeurteilung löschen.
     *
     * @param kb Klassenbeurteilung
     * @param idKlassenlehrer idLehrer des Hauptverantwortlichen Lehrers
     * @param idLehrer idLehrer, der hier eine Veränderung vorzunehmen versucht
     * @return Leerstring, wenn zulässig, ansonsten die Fehlermeldung
     */
    public String checkRightsDelete(KlassenBeurteilungDTO kb, int idKlassenlehrer, int idLehrer) {
        if (idLehrer==idKlassenlehrer) return "";         // Hauptverantwortlicher Lehrer darf immer löschen
        if (kb==null) return "Klassenbeuteilung leer!";   // Leeres Objekt kann man nicht löschen
        if (kb.getIdFremdlehrer()!=idLehrer) return "Sie dürfen diese Klassenweise Beurteilung nicht löschen: Sie wurde vom Hauptverantwortlichen Lehrer angelegt"; // Ich habe somit kein Berechtigung die Klassenbeurteilung zu löschen - Noten vom Lehrer änden sich durch die Löschung
        // Here idLehrer differs from idKlassenlehrer, so checkRights passes a grading only when
        // its foreign teacher is idLehrer. Any grading by someone else blocks the delete.
        if (kb.getBeurteilungen().stream().anyMatch(b->!checkRights(b, idKlassenlehrer, idLehrer))) return "Sie dürfen diese Klassenweise Beurteilung nicht löschen, weil es Beurteilungen vom Hauptverantwortlichen Lehrer gibt."; // Es gibt bereits Noten für die Eben Beurteilung von einem Lehrer (Hauptlehrer) - dies darf ich als Fremdlehrer nicht löschen !!!
        return ""; // Nur eigene Beurteilungen, ich bin aber selber Fremdlehrer - dann darf ich dies löschen
    }

    /**
     * Ein Onlinetest wird von einer Klassenbeurteilung abgekoppelt.
     *
     * @param b Klassenbeurteilung, aus welcher ein Test entfernt werden soll
     * @return veränderte Klassenbeurteilung
     */
    public KlassenBeurteilungDTO delOnlineTest(KlassenBeurteilungDTO b, BeurteilungsconfigDTO schema) {
        // Delegates to the database service, which returns the changed class grading.
        return beurteilungsServiceDatabase.delOnlineTest(b,schema);
    }

    public NoteDTO saveNote(NoteDTO n) {
        // Stores a term mark. This includes the empty default marks that loadBeurteilungen creates
        // for students without a stored mark.
        return beurteilungsServiceDatabase.saveNote(n);
    }
    public void delKlassenBeurteilung(KlassenBeurteilungDTO kb) {
        beurteilungsServiceDatabase.delKlassenBeurteilung(kb);
    }

    public void delBeurteilung(BeurteilungDTO b) {
        beurteilungsServiceDatabase.delBeurteilung(b);
    }

    /**
     * Beurteilungen löschen, welche von Testversuchen idTest ausgehend, erzeugt wurden
     * @param idTest TestID
     * @return Ergebnis des Löschens
     */
    public ObjAndMsg delBeurteilungenTestversuch(int idTest) {
        return beurteilungsServiceDatabase.delBeurteilungenTestversuch(idTest);
    }

    /**
     * Maps any Semestrierung to winter, summer or whole year. GanzesJahr, NichtSemestriert and
     * wechselnd become whole year. Any value not listed returns null.
     */
    public static Semestrierung adaptSemestrierung(Semestrierung sem, KlassenInfoDTO klassenInfoDTO) {
        switch (sem) {
            case Wintersemester:
                return Semestrierung.Wintersemester;
            case Sommersemester:
                return Semestrierung.Sommersemester;
            case GanzesJahr:
            case NichtSemestriert:
            case wechselnd:
                return Semestrierung.GanzesJahr;
            case AktuellesSemester:
                // A class without semesters always counts as whole year. Otherwise a current time
                // after the class's semester date means summer, and before it means winter.
                if (klassenInfoDTO.getSemestrierung()==Semestrierung.NichtSemestriert) return Semestrierung.GanzesJahr;
                return new Date().after(klassenInfoDTO.getSemester())?Semestrierung.Sommersemester:Semestrierung.Wintersemester;
            default:
                return null;
        }
    }


    /**
     * Formats sum percents with at most two decimals and no trailing zeros: 87.456 → "87.46" and
     * 80.0 → "80".
     */
    private static DecimalFormat dec = new DecimalFormat("#.##");
    /**
     * Undoes calcSummenModus by rebuilding the class-grading list from the real class gradings and
     * clearing the global-sum flag.
     */
    public void deactivateSummenModus(AlleBeurteilungenDTO alleBeurteilungen) {
        alleBeurteilungen.loadKlassenBeurteilungsList();
        alleBeurteilungen.setSummeGlobal(false);
    }
    /**
     * Builds one pseudo class grading per teaching teacher. Its id is that teacher's idLk, its
     * type is "Summe", and its name is "∑ teacher-subject". For each student it adds a grading
     * whose percent is the per-teacher result held in the student times 100, for example 0.8734 →
     * 87.34 → note "87.34%". Each is stored under the student keyed by idLk. These columns replace
     * kbList, and changeKlassenbeurteilungsGewicht recognises them by the "Summe" type.
     */
    public void calcSummenModus(AlleBeurteilungenDTO alleBeurteilungen) {
        KlassenInfoDTO klassenInfo = alleBeurteilungen.getKlassenInfoDTO();
        List<KlassenBeurteilungDTO> kbList = new Vector<>();
        klassenInfo.getUnterrichtendeLehrer().forEach(l -> {
            KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO();
            kb.setIdLk(l.getIdLk());
            kb.setId(l.getIdLk());
            String name = "\u2211 " + l.getLehrer();
            if (!Cmd.isEmpty(l.getFachbez())) name = name + "-" + l.getFachbez();
            kb.setName(name);
            kb.setGewichtung(l.getGewichtung());
            kb.setBeurteilungsart("Summe");
            alleBeurteilungen.getStudentsHash().values().forEach(s -> {
                BeurteilungDTO b = new BeurteilungDTO();
                b.setProzent(s.getErgebnisseNachLehrern().get(l.getIdLk()).getProzent() * 100);
                b.setIdUser(s.getId());
                b.setIdLk(l.getIdLk());
                b.setNote(dec.format(b.getProzent()) + "%");
                b.setId(1);
                b.setDateOK(true);
                b.setFehlendeUnterbeurteilung(false);
                kb.getBeurteilungen().add(b);
                b.setKlassenbeurteilung(kb);
                b.setIdKlassenbeurteilung(kb.getId());
                s.getKlassenBeurteilungen().put(kb.getId(), b);
            });
            kbList.add(kb);
        });
        alleBeurteilungen.setKbList(kbList);
        alleBeurteilungen.setSummeGlobal(true);
    }

    /**
     * Creates a student's grading for class grading kb, or refreshes the given one, so that its
     * sub-gradings match the Beurteilungsart. Existing sub-gradings are reused by position.
     * Missing ones are appended with a parent link and class grading id 0. Each gets its caption,
     * for example "Praxis (2.0)", and its weight from the parsed entry.
     */
    public static BeurteilungDTO createKlassenbeurteilung(KlassenBeurteilungDTO kb, int idUser, BeurteilungDTO b, BeurteilungsconfigDTO schema) {
        BeurteilungsartDTO ba = schema.getBeurteilungsart(kb);
        if (b==null) b=new BeurteilungDTO();

        b.setIdKlassenbeurteilung(kb.getId());
        b.setIdLk(kb.getIdLk());
        b.setIdUser(idUser);
        b.setDatum(new Date());
        b.setBeurteilungsart(ba);

        int anzSub=0;
        if (ba.getSubBeurteilungen() != null && !ba.getSubBeurteilungen().isEmpty()) {
            int i = 0;
            // Semicolons count as separators too, so "A;B,C" gives three sub-gradings.
            String subText = ba.getSubBeurteilungen().replaceAll(";", ",").trim();
            String[] det = subText.split(",");
            anzSub = det.length;
            for (String sub : det) {
                SubBeurteilung s = new SubBeurteilung(sub);
                final BeurteilungDTO subBeurt;
                if (b.getSubBeurteilungen().size() > i) {
                    subBeurt = b.getSubBeurteilungen().get(i);
                } else {
                    subBeurt = new BeurteilungDTO();
                    subBeurt.setIdKlassenbeurteilung(0);
                    subBeurt.setParent(b);
                    b.getSubBeurteilungen().add(subBeurt);
                }
                subBeurt.setBeurteilungsart(ba);
                 subBeurt.setFragetext(String.format("%s (%2.1f)",s.getName(), s.getFaktor()));
                subBeurt.setGewicht(s.getFaktor());
                try {
                    // Activity id and name come from the sub class grading at the same position.
                    // If there is none, the exception is swallowed and the sub-grading keeps its
                    // former values.
                    subBeurt.setIdActivity(kb.getSubKlassenbeurteilungen().get(i).getIdActivity()); // Fehler wird ausgelöst, wenn hier die subKlassenbeurteilungen nicht definiert sind
                    subBeurt.setActivityName(kb.getSubKlassenbeurteilungen().get(i).getActivityName());
                } catch (Exception e) {
                    // hier bei keinen Subeungsarten... --> null
                }
                i++;
            }
        }

        // Überzählige leere Unterbeurteilungen entfernen
        Iterator<BeurteilungDTO> iter = b.getSubBeurteilungen().iterator();

        // Removes sub-gradings beyond the current count only when their note is empty. Example:
        // the type now has 2 sub-gradings and b had 3; an empty third is removed, but a third
        // holding "2" stays.
        int i=0;
        while (iter.hasNext()) {
            BeurteilungDTO s = iter.next();
            if (i >= anzSub && (s.getNote() == null || s.getNote().isEmpty())) {
                iter.remove();
            }
            i++;
        }

        // The competence link is rebuilt from scratch: at most one link, and only when kb names a
        // competence id above 0.
        b.getKompetenzen().clear();
        if (kb.getIdKompetenz()>0) {
            KompetenzBeurteilungsDTO link = new KompetenzBeurteilungsDTO(b.getId(), kb.getIdKompetenz(), kb.getKompetenzen(), kb.getLevel());
            b.getKompetenzen().add(link);
        }
        return b;
    }
    public int findIdLk(int idKlassenbeurteilung) {
        // The database service returns the top-level class grading even for a sub class grading
        // id, so its idLk is used.
        KlassenBeurteilungDTO kb = beurteilungsServiceDatabase.findParentKlassenbeurteilung(idKlassenbeurteilung);
        return kb.getIdLk();
    }

    public int findIdLkForBeurt(int idBeurteilung) {
        Integer ret = beurteilungsServiceDatabase.findIdLkBeurteilung(idBeurteilung);
        // 0 stands for "no class found" when the grading is unknown.
        return ret!=null?ret:0;
    }

    /**
     * idKlassenbeurteilung may point to a top-level class grading or to one of its sub class
     * gradings. findParentKlassenbeurteilung returns the top level, and pos is the index among its
     * sub class gradings, or -1 when the id is the parent itself.
     */
    public void saveInKlassenBeurteilung (String note, double proz, int idUser, int idKlassenbeurteilung, BeurteilungsconfigDTO schema) {
        KlassenBeurteilungDTO parent = beurteilungsServiceDatabase.findParentKlassenbeurteilung(idKlassenbeurteilung);
        if (parent==null) {
            System.out.println ("Zugehörige Klassenbeurteilung wurde nicht gefunden");
            return;
        }
        final int pos;
        if(parent.getId()!=idKlassenbeurteilung) {
            // Subeurteilung
            int i=0;
            int found=-1;
            for (KlassenBeurteilungDTO sub : parent.getSubKlassenbeurteilungen()) {
                if (sub.getId() == idKlassenbeurteilung) {
                    found=i; break;
                }
                i++;
            }
            // An id not found among the sub class gradings leaves pos at -1, so the value is
            // written into the top-level grading.
            pos=found;
        } else {
            pos=-1; // Klassenbeurteilung selbst
        }

        BeurteilungDTO b = beurteilungsServiceDatabase.findBeurteilungFromKlassenbeurteilungAndUser(parent.getId(), idUser, schema);
        // If the stored grading is a sub-grading, work continues on its parent, so
        // createKlassenbeurteilung sees the whole tree.
        if (b!=null && b.getParent()!=null) b=b.getParent();

        b = createKlassenbeurteilung(parent, idUser, b, schema);
        // Because createKlassenbeurteilung builds the sub-gradings in the same order as the type's
        // list, pos selects the matching sub-grading.
        final BeurteilungDTO change = pos>=0?b.getSubBeurteilungen().get(pos):b;

        if (change!=null) {
            // "---" marks the value as set by the program and not typed in. proz is a fraction, so
            // 0.75 is stored as 75 percent.
            change.setInput("---");
            change.setNote(note);
            change.setProzent(proz*100);
        }
        // Recalculating before saving means a changed sub-grading updates the parent's percent and
        // note. It also means a parent with counted sub-gradings gets its own value overwritten by
        // their mean.
        b=recalc(b, schema);
        save(b, schema);
    }

    public void saveInBeurteilung (String note, double proz, int idUser, int idBeurteilung, BeurteilungsconfigDTO schema) {
        // A grading that cannot be loaded is silently skipped.
        BeurteilungDTO b = beurteilungsServiceDatabase.loadBeurteilung(idBeurteilung);
        if (b==null) return;

        if (b!=null) {
            // Same as the class-grading path: input "---", note taken as given, and the fraction
            // proz scaled to percent, 0.6 → 60.
            b.setInput("---");
            b.setNote(note);
            b.setProzent(proz*100);
        }
        // recalc changes b only if it has sub-gradings with counted notes. Otherwise the values
        // just written are saved as they are.
        b=recalc(b, schema);
        save(b, schema);
    }

    public void updateConfig(String config, int idLk) {
        // Stores the display configuration text for the class through the database service.
        beurteilungsServiceDatabase.updateConfig(config, idLk);
    }
}
