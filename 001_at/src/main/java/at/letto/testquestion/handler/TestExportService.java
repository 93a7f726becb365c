/*
 * Gathers a test's submissions and results for download. Three methods pack uploaded answer files
 * into a ZIP under the configured submissions path and hand it to Tools.downloadZIP. Two methods
 * build a CSV of per-attempt results and pass it to Tools.downloadString, and printTest renders
 * the test's questions to a PDF. The DTO-based CSV export loads results through the tests service,
 * while the entity-based export walks the activity's class and fetches each student's attempts
 * with getTestVersuche. Both CSV builders write, per test group, a header row and then rows from a
 * line helper, followed by lines for class, subject, school year, test name and print time.
 */
package at.letto.testquestion.handler;

import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.HeaderResultsDto;
import at.letto.testquestion.dto.testresult.ResultsConfigDto;
import at.letto.testquestion.dto.testresult.StudentFileDto;
import at.letto.testquestion.dto.testresult.StudentFilesInTestDto;
import at.letto.testquestion.dto.testresult.TestGruppeResultsDto;
import at.letto.testquestion.dto.testresult.TestResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;
import at.letto.tools.Datum;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.ZipFileWriter;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintMode;

import daten.database.Activity;
import daten.database.FileOnFileSystem;
import daten.database.FragenGruppe;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import daten.database.User;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;

import org.primefaces.PrimeFaces;

/**
 * Services für Test-Export und Print-Export
 */
public class TestExportService implements Serializable {

    private static final long serialVersionUID = 7053658989542925264L;


    // *****************************************************************************

    /**
     * Laden der Abgaben als ZIP
     * @param filesDto
     */
    public static void loadAsZip(StudentFilesInTestDto filesDto) {
        String testName     = filesDto.getTestName();
        String qName        = filesDto.getQName();
        String zipziel =  ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben") + "";
                // Slashes in the test or question name are replaced by underscores only in the
                // file-name part, so the ZIP lands directly in the submissions directory; e.g.
                // test "3/A" and question "Q1" give "3_A-Q1.zip".
                zipziel += (testName+"-"+qName+".zip").replaceAll("\\/","_");
        ZipFileWriter zf;
        try {
            zf = new ZipFileWriter(zipziel);
            // Each entry keeps the ZIP name given by the DTO; a file that cannot be read or added
            // is skipped so the remaining files still get packed.
            for (StudentFileDto file : filesDto.getFiles()) {
                try {
                    File f = new File(file.getFile());
                    zf.addFile(f,file.getZipName());
                } catch (Exception e) {}
            }
            // Closing finishes the archive file before it is offered for download; if creating or
            // closing throws an IOException, the stack trace is printed and no download happens.
            zf.close();
            Tools.downloadZIP(zipziel);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Laden der files die in der Liste von Fragen angehängt sind als ZIP
     * @param gruppe
     */
    public static void loadAsZip(List<TestFrage> gruppe, int idActivity) {
        // The activity must exist or a RuntimeException stops the export; a null or empty question
        // list only shows an error message and returns without creating a file.
        Activity a = ConfigApplication.repos.testsRepository.findActivity(idActivity).orElse(null);
        if (a==null) throw new RuntimeException("Activität nicht gefunden");
        if(gruppe==null || gruppe.size()==0) {
            Msg.err("Keine Testfragen übergeben!","Dateien konnten nicht exportiert werden!");
            return;
        }
        String zipziel = ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben") + "";
        // The ZIP is named after the activity and the first question in the list, e.g. activity
        // "Test1" and question "Ohm" give "Test1-Ohm.zip"; slashes are not replaced here.
        zipziel += a.getName()+"-"+gruppe.get(0).getQuestion().getName()+".zip";
        ZipFileWriter zf;
        try {
            zf = new ZipFileWriter(zipziel);
            // Walks every attempt of the activity's test; List.contains compares each detail's
            // question by equals against the given questions.
            for (TestVersuch v : a.getTest().getTestVersuche()) {
                for (TestDetail td : v.getTestDetails()) {
                    if (gruppe.contains(td.getFrage())){
                        List<FileOnFileSystem> files = td.getFilesForQuestion();
                        for (FileOnFileSystem f : files) {
                            try {
                                Path p = Paths.get(f.getPath());
                                zf.addFile(p.toFile());
                            } catch (Exception e) {}
                        }
                        // Only the first detail per attempt whose question is in the list
                        // contributes files; e.g. if an attempt holds two listed questions, files
                        // of the second are not added.
                        break;
                    }
                }
            }
            zf.close();
            Tools.downloadZIP(zipziel);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Laden der files die in der Liste von Fragen angehängt sind als ZIP
     * @param tf
     */
    public void loadFilesAsZip(TestFrage tf) {
        String zipziel = ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben") + "";
        // The name is reached via question group, test and activity, so each of these links must
        // be set or a NullPointerException is thrown before any file is written.
        zipziel += tf.getTestGruppe().getTest().getActivity().getName()+"-"+tf.getQuestion().getName()+".zip";
        ZipFileWriter zf;
        try {
            zf = new ZipFileWriter(zipziel);
            // The question's grouping supplies the related questions whose files are collected,
            // with the same first-match-per-attempt rule as the list-based variant.
            List<TestFrage> testfragen = tf.getGruppierung();
            for (TestVersuch v : tf.getTestGruppe().getTest().getTestVersuche()) {
                for (TestDetail td : v.getTestDetails()) {
                    if (testfragen.contains(td.getFrage())){
                        List<FileOnFileSystem> files = td.getFilesForQuestion();
                        for (FileOnFileSystem f : files) {
                            try {
                                Path p = Paths.get(f.getPath());
                                zf.addFile(p.toFile());
                            } catch (Exception e) {}
                        }
                        break;
                    }
                }
            }
            zf.close();
            Tools.downloadZIP(zipziel);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // *****************************************************************************
	// EXPORT OF DTO
	
    private static DecimalFormat dec = new DecimalFormat("#.##");

    /**
     * Export der Ergebnisse eines Tests
     *
     * @param idTest
     * @param onlyStarted
     * @param exportMode
     * @param komma
     */
    public static void exportResultsDto(int idTest, boolean onlyStarted, String exportMode, Charset charset, String tr, String komma) {
        // The first character of komma becomes the decimal separator of the static dec format, so
        // komma must not be empty; e.g. "," renders 7.5 as "7,5". The pattern "#.##" prints at
        // most two decimals and drops trailing zeros, so 7.456 gives "7.46", and the separator
        // setting stays for later calls.
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
        sym.setDecimalSeparator(komma.charAt(0));
        dec.setDecimalFormatSymbols(sym);

        // Results come from the tests service; setAllStudents gets the negation of onlyStarted, so
        // with onlyStarted false, students without attempts are requested too.
        ResultsConfigDto conf = new ResultsConfigDto(-1,idTest,false);
        conf.setAllStudents(!onlyStarted);
        TestResultsDto results = ConfigApplication.services.testsService.loadTestResults(conf);

        String csv = "";
        // tr is the column separator and also ends every cell, so each row ends with a trailing
        // separator.
        String header = "Nachname"+tr+"Vorname"+tr+"Datum"+tr+"Ist"+tr+"Soll"+tr+"Prozent"+tr+"Note"+tr;

        // **************************
        // Alle Gruppen
        for (TestGruppeResultsDto g : results.getGruppen()) {

            String head = header;
            int i = 1;
            Map<Integer, FragenGruppe> gruppen = new HashMap<>();
            for (HeaderResultsDto h : g.getHeader()) {
                // Questions outside a question group are numbered consecutively as "Fr.1", "Fr.2";
                // grouped ones show group index and position, e.g. "G2/3"; each label is followed
                // by its points in brackets.
                head += (h.getIdGruppeFragen() <= 0) ? ("Fr." + (i++)) : ("G" + h.getIndexGruppe() + "/" + h.getPosInGruppe());
                head += " (" + h.getPoints() + ")" + tr;
            }

            csv += head + "\n";


            ////////////////////////
            // Alle TestVersuche
            LinkedHashMap<Integer, VersuchResultDto> versuche = new LinkedHashMap<>();

            // Liste aller StudentDto mit IdUser als Key
            int idLk = ConfigApplication.services.testsService.loadTestInhalt(idTest).getTestEigenschaften().getIdLk();
            // The test's teacher-class id selects the students; on duplicate student ids the first
            // entry is kept, and this map is built again for every group.
            Map<Integer, StudentDto> students = ConfigApplication.repos.beurteilungsRepository.findStudents(idLk).stream().collect(Collectors.toMap(s -> s.getId(), s -> s, (s1, s2) -> s1));

            // Except in "all" mode, each user keeps one attempt in the LinkedHashMap; replacing a
            // value keeps the user's original position, so rows follow the order in which users
            // first appear. An unknown exportMode adds no rows.
            for (VersuchResultDto v : g.getVersuche()) {
                int uId = v.getIdUser();
                switch (exportMode) {
                    case "best":
                        // An existing attempt stays when the new one has no points or fewer
                        // points; with equal points the later-listed one replaces it, e.g. 8 then
                        // 8 keeps the second. A new attempt with points replaces an existing one
                        // without points.
                        if (versuche.containsKey(uId) && (v.getPunkteIst() == null || (versuche.get(uId).getPunkteIst() != null && versuche.get(uId).getPunkteIst() > v.getPunkteIst())))
                            continue;
                        versuche.put(uId, v);
                        break;
                    case "first":
                        // Keeps the earliest start date; on equal dates the attempt seen first
                        // stays.
                        if (versuche.containsKey(uId) && versuche.get(uId).getStartDatum().compareTo(v.getStartDatum()) <= 0)
                            continue;
                        versuche.put(uId, v);
                        break;
                    case "last":
                        // Keeps the latest start date; on equal dates the attempt seen first
                        // stays.
                        if (versuche.containsKey(uId) && versuche.get(uId).getStartDatum().compareTo(v.getStartDatum()) >= 0)
                            continue;
                        versuche.put(uId, v);
                        break;
                    case "all":
                        // In "all" mode every attempt is written at once, in the order delivered.
                        csv += getVersuchInLineNew(v, g, students, tr, komma);
                        break;
                }
            }

            if (!exportMode.equals("all")) {
                csv += versuche.values().stream().map(v -> getVersuchInLineNew(v, g, students, tr, komma)).collect(Collectors.joining());
            }
        }

        // The test content is loaded again here for the footer and the file name.
        TestInhaltDto test = ConfigApplication.services.testsService.loadTestInhalt(idTest);

        KlassenInfoDTO klassenInfo = ConfigApplication.services.beurteilungService.findKlassenInfo(test.getTestEigenschaften().getIdLk());

        csv += "\n\n";
        // Each footer line is a label, the separator and the value.
        csv += "Klasse: " + tr + klassenInfo.getKlasse() + "\n";
        csv += "Gegenstand: " + tr + klassenInfo.getGegenstand() + "\n";
        csv += "Schuljahr: " + tr + klassenInfo.getSchuljahr() + "\n";
        csv += "Testname: " + tr + test.getTestEigenschaften().getName() + "\n";
        csv += "DruckZeit: " + tr + Datum.simpleDateFormat.format(new Date()) + "\n";

        // Closes the client-side export dialog through PrimeFaces before the file is sent.
        PrimeFaces.current().executeScript("PF('exportResultsToCsv').hide();");
        // The file name joins class, subject, teacher, test name and the current date with
        // underscores.
        String filename = klassenInfo.getKlasse() + "_" + klassenInfo.getGegenstand() + "_"+klassenInfo.getLehrer()+"_" + test.getTestEigenschaften().getName() + "_" + Datum.simpleDate.format(new Date()) + ".csv";

        Tools.downloadString(csv, filename, Tools.ExportTyp.txt, charset);
    }

    /**
     * Export der Ergebnisse eines Tests
     * @param idActivity
     * @param onlyStarted
     * @param exportMode
     * @param charset
     * @param em
     */
    public static void exportResults(int idActivity, boolean onlyStarted, String exportMode, Charset charset, EntityManager em) {
        Activity a = ConfigApplication.repos.testsRepository.findActivity(idActivity).orElse(null);
        // Only test activities are exported; any other activity gets an error message and no file.
        if (a==null) throw new RuntimeException("Activität nicht gefunden");
        if (!a.isActivityTest()) {
            Msg.err("Diese Aktivität ist kein Test!","Daten konnten nicht exportiert werden");
            return;
        }
        a.getTest();

        String csv = "";
        // Columns here are separated by semicolons, with no separator parameter.
        String header = "Nachname;Vorname;Versuch;Punkte;Prozent;Note;";

        for(TestGruppe g:a.getTest().getTestGruppe()) {

            String head = header;
            int i = 1;
            Map<Integer, FragenGruppe> gruppen = new HashMap<>();
            for(TestFrage tf:g.getTestFragen()){
                FragenGruppe gr = tf.getGruppeVonFragen();
                // Each question group adds its column labels once, as many as its count, using the
                // points of the first question met; e.g. a group with count 3 after one single
                // question yields Q2, Q3, Q4. Questions without a group add one column each.
                if((gr==null) || !gruppen.containsKey(gr.getId())) {
                    int anz = (gr==null)?1:gr.getAnzahl();
                    if(gr!=null) gruppen.put(gr.getId(),gr);
                    for(int j=0;j<anz;j++) head += "Q"+(i++)+"("+tf.getPoints()+");";
                }
            }

            csv += head + "\n";


            ////////////////////////
            // Alle TestVersuche

            LinkedHashMap<Integer, TestVersuch> versuche = new LinkedHashMap<>();

            // Alle Schueler der Klasse
            for(SchuelerKlasse sk: a.getLehrerKlasse().getKlasse().getSchuelerKlasses()) {
                // Attempts are queried per student with the activity's test.
                List<TestVersuch> schuelerVersuche = getTestVersuche(sk.getUser().getId(),a,em);
                if(schuelerVersuche.size()==0) {
                    // Students without attempts get a name-only row unless onlyStarted is set.
                    if(!onlyStarted) csv += sk.getUser().getNachname()+";"+sk.getUser().getVorname()+"\n";
                } else {
                    for(TestVersuch v:schuelerVersuche) {
                        // The map is keyed by user id and lives per test group, so each student
                        // has one slot.
                        int uId = v.getUser().getId();
                        switch (exportMode) {
                            case "best":
                                // Points are recalculated before comparing; the existing attempt
                                // stays only with strictly more points, so on a tie the later one
                                // wins.
                                v.calcPoints();
                                if (versuche.containsKey(uId) && versuche.get(uId).getPunkteIst() > v.getPunkteIst()) continue;
                                versuche.put(uId, v);
                                break;
                            case "first":
                                // The existing attempt stays if it started earlier; with equal
                                // start times the later-listed attempt replaces it.
                                if (versuche.containsKey(uId) && versuche.get(uId).getStartdatum().before(v.getStartdatum())) continue;
                                versuche.put(uId, v);
                                break;
                            case "last":
                                // The existing attempt stays if it started later; with equal start
                                // times the later-listed attempt replaces it.
                                if (versuche.containsKey(uId) && versuche.get(uId).getStartdatum().after(v.getStartdatum())) continue;
                                versuche.put(uId, v);
                                break;
                            case "all":
                                csv += getVersuchInLine(v, g);
                                break;
                        }
                    }
                    if(!exportMode.equals("all")) {
                        // Writes the one attempt chosen for this student; the line helper gives
                        // just a line break if that attempt belongs to another test group.
                        csv += getVersuchInLine(versuche.get(sk.getUser().getId()), g);
                    }
                }
            }

            // These class and test lines are written after the rows of each test group.
            csv += "\n\n";

            LehrerKlasse lk = a.getLehrerKlasse();

            csv += "Klasse: ;" + lk.getKlasse().getName() + "\n";
            csv += "Gegenstand: ;" + lk.getGegenstand().getName() + "\n";
            csv += "Schuljahr: ;" + lk.getKlasse().getSchuljahr().getName() + "\n";
            csv += "Testname: ;" + a.getName() + "\n";
            csv += "DruckZeit: ;" + Datum.simpleDateFormat.format(new Date()) + "\n";

            PrimeFaces.current().executeScript(("PF('exportResultsToCsv').hide();"));        }
        LehrerKlasse lk = a.getLehrerKlasse();
        // Uses the subject short name and the teacher's user name for the file name.
        String filename = lk.getKlasse().getName() + "_" + lk.getGegenstand().getKuerzel() + "_"+lk.getUser().getName()+"_" + a.getName() + "_" + Datum.simpleDate.format(new Date()) + ".csv";
        Tools.downloadString(csv, filename, Tools.ExportTyp.txt, charset);
    }

    /**
     * Builds one CSV row; names come from the student map, and an unknown user gets the attempt's
     * full name in the surname column with an empty first name.
     */
    private static String getVersuchInLineNew(VersuchResultDto v, TestGruppeResultsDto g, Map<Integer, StudentDto> students, String tr, String komma) {
        String line = "";
        if (v==null) return "";

        StudentDto s = students.get(v.getIdUser());
        String vorname = s!=null?s.getVorname():"";
        String nachname = s!=null?s.getNachname():v.getFullname();

        // Missing actual or target points appear as "---". The percentage is a fraction multiplied
        // by 100 and formatted with dec, followed by a literal percent sign, so with komma ","
        // 0.735 becomes "73,5%".
        line = String.format("%s%s%s%s%s%s%s%s%s%s%s%%%s%s%s",
                nachname,tr,vorname,tr,
                v.getStartDatum(),tr,
                v.getPunkteIst()!=null?dec.format(v.getPunkteIst()):"---",tr,
                v.getPunkteSoll()!=null?dec.format(v.getPunkteSoll()):"---",tr,
                dec.format(v.getProzent()*100),tr, v.getNote(),tr);

        for(DetailResultlDto td: v.getDetails()) {
            // Each detail cell uses String.format with two decimals and the default locale rather
            // than dec, or "---" when it has no points.
            line += (td.getPoints()==null?"---":String.format("%.2f",td.getPoints()))+tr;
        }
        return line+"\n";
    }

    /**
     * An attempt without a group yields an empty string; an attempt of another group yields only a
     * line break.
     */
    private static String getVersuchInLine(TestVersuch v, TestGruppe g){
        String line = "";
        if (v==null) return "";
        if(v.getGruppe()==null) return "";
        if(v.getGruppe().equals(g)) {
            // Points appear as actual over target, e.g. 7.5 of 10 gives "7.50/10.0", and the
            // percentage with two decimals and a percent sign.
            line = String.format("%s;%s;%s;%.2f/%.1f;%.2f%%;%s;",v.getUser().getNachname(),
                    v.getUser().getVorname(),v.getFormatedStartDatum(),
                    v.getPunkteIst(),v.getPunkteSoll(),
                    v.getProzTestVersuch(),v.getNoteTestVersuch());
            for(TestDetail td: v.getTestDetails()) {
                // Each detail contributes the points of its last answer with one decimal, or "---"
                // if it has none.
                if(td.getLastAnswer()!=null) {
                    line += String.format("%.1f;",td.getLastAnswer().getPoints());
                } else line+="---;";
            }
        }
        return line+"\n";
    }

    // *****************************************************************************

    /**
     * Alle Versuche eines Schülers für den Test der Aktivität ermitteln
     */
    public static List<TestVersuch> getTestVersuche(long idUser, Activity a, EntityManager em) {
        // Returns null when the activity or its test is missing or when the named query throws;
        // otherwise the query result for this user and test.
        if (a==null) return null;
        if (a.getTest()==null) return null;
        try {
            Query q;
            q = em.createNamedQuery("TestVersuch.find").setParameter("idUser" , idUser)
                                                       .setParameter("idTest", a.getTest().getId());
            return q.getResultList();
        } catch (Exception e) {}
        return null;
    }


    // *****************************************************************************
    // PRINT
    /**
     * Ausdruck eines Tests als PDF
     * @param idTest ID des Tests
     * @param lettoConfigDto Config des aktuell verwendeten leTTo
     * @param u User der das PDF ist
     */
    public static void printTest(int idTest, String name, LettoConfigDto lettoConfigDto, User u) {
        // Print Fragen
        Vector<Integer> datasets = new Vector<Integer>();
        // Dataset number 1 is the only one requested for the print.
        datasets.add(1);
        try {
            // If no activity belongs to the test, nothing is generated or downloaded.
            ConfigApplication.repos.testsRepository.findActivityByTestId(idTest).ifPresent(a -> {
                // The PDF is generated in question-print mode for the given name and config, then
                // handed to the browser.
                String filename = Tex.generatePDF(a,name,new TexPrintMode(Tex.PRINTMODE.PRINTFRAGE,datasets),lettoConfigDto,null);
                    Tools.downloadPDF(filename);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
