/*
 * Keeps a class grade book in memory: students keyed by user id, class-wide assessments with
 * per-student entries, tests, and display settings. The add, replace and remove methods keep the
 * student maps and the assessment lists in step. The remove and setBeurteilung methods call
 * recalcSum when the schema computes grades, and recalcSum rebuilds each student's weighted total
 * and per-teacher totals. kbList is a date-sorted copy of the class assessments that sets the
 * column order, and the CSV export and the PDF print both build their header and rows from the
 * same helpers.
 */
package at.letto.data.dto.beurteilung;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.dorreza.dto.kompetenz.DeskriptorDTO;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.Semestrierung;
import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Notenkatalog eines Unterrichts: alle Schüler mit ihren Beurteilungen, Klassenbeurteilungen und
 * Tests. Die Anzeigekonfiguration ist eine Liste "[Art1, Art2, FolderSort, groups:Auswahl]".
 */
@Getter
@Setter
public class AlleBeurteilungenDTO {
    public enum DisplayMode { Noten, Prozent, Balken }

    /**
     * Prefix marking the group entry inside the bracketed display-configuration list.
     */
    private static final String GROUPS = "groups:";

    private KlassenInfoDTO klassenInfoDTO;
    private boolean global;
    private Semestrierung selSemester;
    private BeurteilungsconfigDTO schema;
    private String anzeigeConfig;
    private DisplayMode anzeige = DisplayMode.Noten;
    /**
     * The iteration order of this map is the row order of export and print; the sort methods
     * replace the map with a reordered one.
     */
    private Map<Integer, StudentDto> studentsHash = new LinkedHashMap<>();
    /**
     * Keyed by assessment id; kbList has to be rebuilt to reflect changes made here.
     */
    private Map<Integer, KlassenBeurteilungDTO> klassenBeurteilungen = new LinkedHashMap<>();
    private List<KlassenBeurteilungDTO> kbList = new ArrayList<>();
    private Map<String, List<TestDTO>> tests = new LinkedHashMap<>();
    private List<String> testModes = new ArrayList<>();
    private List<DeskriptorDTO> deskriptoren = new ArrayList<>();
    private List<String> usedBeurteilungsarten = new ArrayList<>();
    /**
     * Number of individual grade columns; setBeurteilung only ever raises it, up to the longest
     * individual list seen.
     */
    private int individalSpalten;
    /**
     * When set, addKlassenbeurteilung skips rebuilding kbList, and recalcSum, if global is also
     * set, replaces each total with the teacher-weighted mean.
     */
    private boolean summeGlobal;
    private String fotoPfad;

    public AlleBeurteilungenDTO(KlassenInfoDTO klassenInfoDTO, boolean global, Semestrierung selSemester, BeurteilungsconfigDTO schema, String anzeigeConfig) {
        this.klassenInfoDTO = klassenInfoDTO;
        this.global = global;
        this.selSemester = selSemester;
        this.schema = schema;
        // A null config is stored as empty text so the parsing helpers never see null.
        this.anzeigeConfig = anzeigeConfig == null ? "" : anzeigeConfig;
    }

    public boolean isGlobalSummeMode() {
        return summeGlobal;
    }

    private List<String> configEntries() {
        // Strips one leading [ and one trailing ], splits on commas and drops blanks; for example
        // "[A, B, groups:g1 g2]" gives A, B and "groups:g1 g2".
        return Arrays.stream(anzeigeConfig.replaceAll("^\\[", "").replaceAll("\\]$", "").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /** Gruppenauswahl aus der Anzeigekonfiguration, "" wenn keine gesetzt ist */
    public String getGroupSelection() {
        // The first groups entry wins; "groups:g1 g2" yields "g1 g2".
        return configEntries().stream().filter(s -> s.startsWith(GROUPS)).map(s -> s.substring(GROUPS.length()))
                .findFirst().orElse("");
    }

    public void setAnzeigeConfigGroups(String groups) {
        List<String> e = configEntries().stream().filter(s -> !s.startsWith(GROUPS)).collect(Collectors.toList());
        // Commas in the selection become spaces, because a comma would split it into separate
        // entries on the next parse; for example groups "a,b" on "[X]" gives "[X, groups:a b]".
        if (groups != null && !groups.trim().isEmpty()) e.add(GROUPS + groups.trim().replace(",", " "));
        anzeigeConfig = "[" + String.join(", ", e) + "]";
    }

    public void setSchuelerFotos(String path, String conf) {
        // Photos are enabled only for conf "true" in any case or "1"; any other value sets
        // fotoPfad to null.
        fotoPfad = conf != null && (conf.equalsIgnoreCase("true") || conf.equals("1")) ? path : null;
    }

    /** Gruppen werden angezeigt, sobald ein Schüler einer Gruppe zugeordnet ist */
    public boolean showGruppe() {
        return studentsHash.values().stream().anyMatch(s -> s.getGruppenName() != null && !s.getGruppenName().isEmpty());
    }

    /** Spalten der Klassenbeurteilungen nach Datum */
    public void loadKlassenBeurteilungsList() {
        // Assessments without a date sort last, and ties keep map order because the stream sort is
        // stable.
        kbList = klassenBeurteilungen.values().stream()
                .sorted(Comparator.comparing(KlassenBeurteilungDTO::getDatum, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    public void addKlassenbeurteilung(KlassenBeurteilungDTO kb) {
        // If an assessment with the same id is replaced by a new object that has no entries, the
        // new object takes over the old object's per-student entries so they are not lost.
        KlassenBeurteilungDTO old = klassenBeurteilungen.put(kb.getId(), kb);
        if (old != null && kb != old && kb.getBeurteilungen().isEmpty()) kb.getBeurteilungen().addAll(old.getBeurteilungen());
        // Links every entry, including inherited ones, back to this assessment.
        kb.getBeurteilungen().forEach(b -> b.setKlassenbeurteilung(kb));
        // In the global sum mode the column list is left unchanged.
        if (!summeGlobal) loadKlassenBeurteilungsList();
    }

    public void setKlassenBeurteilung(KlassenBeurteilungDTO kb) {
        addKlassenbeurteilung(kb);
    }

    public void remove(KlassenBeurteilungDTO kb) {
        klassenBeurteilungen.remove(kb.getId());
        // Also drops each student's entry for this assessment, so recalcSum stops counting it.
        studentsHash.values().forEach(s -> s.getKlassenBeurteilungen().remove(kb.getId()));
        loadKlassenBeurteilungsList();
        if (schema != null && schema.isCalcNote()) recalcSum();
    }

    /** entfernt eine individuelle Beurteilung */
    public void remove(BeurteilungDTO b) {
        StudentDto s = b.getIdUser() == null ? null : studentsHash.get(b.getIdUser());
        // Matches by identity, or by id only when the given entry has a stored id above zero, so
        // unsaved entries with id 0 do not remove each other.
        if (s != null) s.getIndivBeurteilungen().removeIf(x -> x == b || (b.getId() > 0 && x.getId() == b.getId()));
        if (schema != null && schema.isCalcNote()) recalcSum();
    }

    /** entfernt die Beurteilung eines Schülers aus einer Klassenbeurteilung */
    public void removeKB(BeurteilungDTO b) {
        StudentDto s = b.getIdUser() == null ? null : studentsHash.get(b.getIdUser());
        // Removes the entry both from the student's map and from the assessment's own list.
        if (s != null) s.getKlassenBeurteilungen().remove(b.getIdKlassenbeurteilung());
        KlassenBeurteilungDTO kb = klassenBeurteilungen.get(b.getIdKlassenbeurteilung());
        if (kb != null) kb.getBeurteilungen().removeIf(x -> x == b || x.getId() == b.getId());
        if (schema != null && schema.isCalcNote()) recalcSum();
    }

    /** setzt eine gespeicherte Beurteilung beim Schüler ein bzw. ersetzt die alte */
    public void setBeurteilung(BeurteilungDTO b) {
        if (b == null || b.getIdUser() == null) return;
        StudentDto s = studentsHash.get(b.getIdUser());
        if (s == null) return;
        // An id above zero means the entry belongs to a class assessment; otherwise it is an
        // individual grade.
        if (b.getIdKlassenbeurteilung() > 0) {
            KlassenBeurteilungDTO kb = klassenBeurteilungen.get(b.getIdKlassenbeurteilung());
            s.getKlassenBeurteilungen().put(b.getIdKlassenbeurteilung(), b);
            if (kb != null) {
                b.setKlassenbeurteilung(kb);
                // The weight comes from the class assessment and overrides any weight the entry
                // arrived with.
                b.setGewicht(kb.getGewichtung());
                // The student's previous entry is removed first, so it is replaced rather than
                // duplicated.
                kb.getBeurteilungen().removeIf(x -> x.getIdUser() != null && x.getIdUser().equals(b.getIdUser()));
                kb.getBeurteilungen().add(b);
            }
        } else {
            List<BeurteilungDTO> l = s.getIndivBeurteilungen();
            int i = 0;
            while (i < l.size() && l.get(i).getId() != b.getId()) i++;
            if (i < l.size()) l.set(i, b);
            else l.add(b);
            // Widens the individual columns so that this student's longest list fits.
            if (individalSpalten < l.size()) individalSpalten = l.size();
        }
        if (schema != null && schema.isCalcNote()) recalcSum();
    }

    public void setNote(NoteDTO n) {
        StudentDto s = studentsHash.get(n.getIdUser());
        if (s == null) return;
        // Every semester other than Wintersemester is stored as the summer grade.
        if (n.getSemestrierung() == Semestrierung.Wintersemester) s.setNoteWS(n);
        else s.setNoteSS(n);
    }

    public void setTestGewichtung(TestDTO t) {
        // The same test can appear under several modes, so every copy gets the new weight.
        tests.values().forEach(l -> l.stream().filter(x -> x.getIdTest() == t.getIdTest()).forEach(x -> x.setGewicht(t.getGewicht())));
    }

    public void defineGewichtungLehrer(int idLk, double gewicht) {
        klassenInfoDTO.getUnterrichtendeLehrer().stream().filter(l -> l.getIdLk() == idLk).forEach(l -> l.setGewichtung(gewicht));
        // Only that teacher's "Summe" columns take the teacher weight, looked up in kbList as last
        // built; the teacher's other columns keep their own weights.
        kbList.stream().filter(kb -> kb.getIdLk() == idLk && "Summe".equals(kb.getBeurteilungsart())).forEach(kb -> kb.setGewichtung(gewicht));
    }

    public void sortByName() {
        sort(Comparator.comparing((StudentDto s) -> low(s.getNachname())).thenComparing(s -> low(s.getVorname())));
    }

    public void sortByGroup() {
        sort(Comparator.comparing((StudentDto s) -> low(s.getGruppenName())).thenComparing(s -> low(s.getNachname())).thenComparing(s -> low(s.getVorname())));
    }

    private static String low(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    private void sort(Comparator<StudentDto> c) {
        Map<Integer, StudentDto> m = new LinkedHashMap<>();
        // Rebuilds the map in sorted order; comparison ignores case and null names sort as empty.
        studentsHash.values().stream().sorted(c).forEach(s -> m.put(s.getId(), s));
        studentsHash = m;
    }

    private double artGewicht(String art, String bez) {
        BeurteilungsartDTO ba = schema == null ? null : schema.getBeurteilungsart(art, bez, true);
        // A missing schema, an unknown type or a weight of zero or less falls back to factor 1.
        return ba != null && ba.getGewichtung() > 0 ? ba.getGewichtung() : 1;
    }

    private static boolean bewertet(BeurteilungDTO b) {
        // An entry counts only with a non-empty grade that does not start with * and is not "...",
        // and with a non-negative percentage.
        return b != null && b.getNote() != null && !b.getNote().isEmpty() && !b.getNote().startsWith("*")
                && !b.getNote().equals("...") && b.getProzent() != null && b.getProzent() >= 0;
    }

    /**
     * Berechnet für jeden Schüler das gewichtete Gesamtergebnis aus Klassenbeurteilungen,
     * individuellen Beurteilungen und angezeigten Tests sowie das Ergebnis je Lehrerklasse.
     * Im globalen Summenmodus werden die Lehrerergebnisse mit der Lehrergewichtung gemittelt.
     */
    public void recalcSum() {
        // Tests of every mode are counted in the totals.
        List<TestDTO> shownTests = tests.values().stream().flatMap(List::stream).collect(Collectors.toList());
        for (StudentDto s : studentsHash.values()) {
            StudentDto.Ergebnis gesamt = new StudentDto.Ergebnis();
            Map<Integer, StudentDto.Ergebnis> lehrer = new LinkedHashMap<>();
            // Each teaching teacher gets a result object up front, even without grades.
            if (klassenInfoDTO != null)
                klassenInfoDTO.getUnterrichtendeLehrer().forEach(l -> lehrer.put(l.getIdLk(), new StudentDto.Ergebnis()));
            for (KlassenBeurteilungDTO kb : klassenBeurteilungen.values()) {
                BeurteilungDTO b = s.getKlassenBeurteilungen().get(kb.getId());
                // Class entries must also pass isDateOK, while the individual entries below are
                // not date-checked.
                if (!bewertet(b) || !b.isDateOK()) continue;
                // Weight is the assessment weight times the type weight; for example 2 × 1.5 gives
                // 3.
                double g = kb.getGewichtung() * artGewicht(kb.getBeurteilungsart(), kb.getBezeichnerBeurteilungsart());
                gesamt.add(b.getProzent(), g);
                lehrer.computeIfAbsent(kb.getIdLk(), k -> new StudentDto.Ergebnis()).add(b.getProzent(), g);
            }
            for (BeurteilungDTO b : s.getIndivBeurteilungen()) {
                if (!bewertet(b)) continue;
                double g = b.getGewicht() * artGewicht(b.getBeurteilungsart(), b.getBezeichnerBeurteilungsart());
                gesamt.add(b.getProzent(), g);
                // Individual grades without a teacher id count only in the overall total.
                if (b.getIdLk() != null) lehrer.computeIfAbsent(b.getIdLk(), k -> new StudentDto.Ergebnis()).add(b.getProzent(), g);
            }
            for (TestDTO t : shownTests) {
                TestversuchDTO v = s.getTestErgebnisse().get(t.getIdTest());
                // A negative percentage marks a test without a result, and such tests are skipped.
                if (v == null || v.getProzent() < 0) continue;
                double g = t.getGewicht() * artGewicht(t.getBeurteilungsart(), "");
                gesamt.add(v.getProzent(), g);
                lehrer.computeIfAbsent(t.getIdLk(), k -> new StudentDto.Ergebnis()).add(v.getProzent(), g);
            }
            // Teacher totals below zero are left out; the others are added back scaled by 100, the
            // scale the display code also applies to getProzent, and weighted by each teacher's
            // weight.
            if (global && summeGlobal && klassenInfoDTO != null) {
                StudentDto.Ergebnis summe = new StudentDto.Ergebnis();
                klassenInfoDTO.getUnterrichtendeLehrer().forEach(l -> {
                    StudentDto.Ergebnis e = lehrer.get(l.getIdLk());
                    if (e != null && e.getProzent() >= 0) summe.add(e.getProzent() * 100, l.getGewichtung());
                });
                gesamt = summe;
            }
            // The grade is taken from the final total, so in global mode it reflects the
            // teacher-weighted mean.
            gesamt.setNote(note(gesamt.getProzent()));
            s.setErgebnis(gesamt);
            s.setErgebnisseNachLehrern(lehrer);
        }
    }

    /** Notensymbol zu einem Anteil nach der Beurteilungsart "Summe" bzw. der ersten Art des Schemas */
    private String note(double anteil) {
        // A negative share means no result and yields no symbol.
        if (anteil < 0 || schema == null) return "";
        BeurteilungsartDTO ba = schema.getBeurteilungsartHash().get("Summe");
        // Otherwise the first non-empty type of the schema is used.
        if (ba == null) ba = schema.getBeurteilungsarten().stream().filter(b -> !b.isEmpty()).findFirst().orElse(null);
        // The share is scaled to percent for the symbol lookup; for example 0.85 becomes 85.
        return ba == null ? "" : ba.getSymbol(anteil * 100);
    }

    private List<String> spalten() {
        // Must list columns in the same order as zeile: names and group, class assessments by
        // date, tests, individual columns, then percent and grade.
        List<String> h = new ArrayList<>(Arrays.asList("Nachname", "Vorname", "Gruppe"));
        kbList.forEach(kb -> h.add(kb.getName()));
        tests.values().stream().flatMap(List::stream).forEach(t -> h.add(t.getName()));
        for (int i = 1; i <= individalSpalten; i++) h.add("Beurteilung " + i);
        h.add("Prozent");
        h.add("Note");
        return h;
    }

    private List<String> zeile(StudentDto s, DecimalFormat df) {
        List<String> z = new ArrayList<>(Arrays.asList(nn(s.getNachname()), nn(s.getVorname()), nn(s.getGruppenName())));
        kbList.forEach(kb -> {
            BeurteilungDTO b = s.getKlassenBeurteilungen().get(kb.getId());
            z.add(b == null ? "" : nn(b.getNote()));
        });
        tests.values().stream().flatMap(List::stream).forEach(t -> {
            TestversuchDTO v = s.getTestErgebnisse().get(t.getIdTest());
            // A test cell shows the formatted percentage plus the attempt's grade, for example
            // "87.5% " followed by that grade.
            z.add(v == null || v.getProzent() < 0 ? "" : df.format(v.getProzent()) + "% " + nn(v.getNote()));
        });
        // Shorter individual lists are padded with empty cells, so every row is as wide as the
        // header.
        for (int i = 0; i < individalSpalten; i++)
            z.add(i < s.getIndivBeurteilungen().size() ? nn(s.getIndivBeurteilungen().get(i).getNote()) : "");
        double p = s.getErgebnis().getProzent();
        // The total is shown in percent; with pattern 0.## a value of 0.8533 gives 85.33.
        z.add(p < 0 ? "" : df.format(p * 100));
        z.add(nn(s.getErgebnis().getNote()));
        return z;
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }

    /** CSV-Export des Katalogs mit Trennzeichen und Dezimalzeichen */
    public String exportToString(Charset charset, String trennzeichen, String komma) {
        DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.ROOT);
        // Only the first character of komma is used, and null or empty falls back to a dot;
        // Locale.ROOT fixes the remaining symbols.
        sym.setDecimalSeparator(komma == null || komma.isEmpty() ? '.' : komma.charAt(0));
        DecimalFormat df = new DecimalFormat("0.##", sym);
        StringBuilder sb = new StringBuilder();
        // Optional first line with class, subject, teacher and school year, placed before the
        // header.
        if (klassenInfoDTO != null)
            sb.append(String.join(trennzeichen, nn(klassenInfoDTO.getKlasse()), nn(klassenInfoDTO.getGegenstand()),
                    nn(klassenInfoDTO.getLehrer()), nn(klassenInfoDTO.getSchuljahr()))).append("\n");
        sb.append(String.join(trennzeichen, spalten())).append("\n");
        studentsHash.values().forEach(s -> sb.append(String.join(trennzeichen, zeile(s, df))).append("\n"));
        // Round-tripping through the charset replaces characters it cannot encode with that
        // charset's replacement, for example ? in US-ASCII.
        return charset == null ? sb.toString() : new String(sb.toString().getBytes(charset), charset);
    }

    /** Druck des Katalogs als PDF-Datei im temporären Verzeichnis, liefert den Dateinamen */
    public String print(LettoConfigDto lettoConfigDto) {
        // One decimal place here, while the CSV export uses two.
        DecimalFormat df = new DecimalFormat("0.#");
        List<List<String>> rows = new ArrayList<>();
        rows.add(spalten());
        studentsHash.values().forEach(s -> rows.add(zeile(s, df)));
        try (PDDocument doc = new PDDocument()) {
            float fontSize = 8, lineHeight = 12, margin = 30;
            int cols = rows.get(0).size();
            PDPage page = null;
            PDPageContentStream cs = null;
            float y = 0;
            // Row -1 is the title line, drawn before the header row.
            for (int r = -1; r < rows.size(); r++) {
                // A new page starts at the first line and whenever the cursor falls below the
                // bottom margin, and the previous content stream is closed before the next page's
                // stream opens.
                if (cs == null || y < margin) {
                    if (cs != null) cs.close();
                    page = new PDPage();
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    y = page.getMediaBox().getHeight() - margin;
                }
                // The columns share the usable width equally; the default letter page is 612
                // points wide, so 10 columns give (612 − 60) / 10 = 55.2.
                float colWidth = (page.getMediaBox().getWidth() - 2 * margin) / cols;
                // Without class info the title is one empty cell, since the condition covers the
                // whole concatenation.
                List<String> row = r < 0 ? List.of(klassenInfoDTO == null ? "" : nn(klassenInfoDTO.getKlasse()) + " " + nn(klassenInfoDTO.getGegenstand())
                        + " " + nn(klassenInfoDTO.getLehrer()) + " " + nn(klassenInfoDTO.getSchuljahr())) : rows.get(r);
                for (int c = 0; c < row.size(); c++) {
                    // Characters outside the range from space to \xFF become ?, because the
                    // standard Type 1 fonts use a single-byte encoding.
                    String text = row.get(c).replaceAll("[^\\x20-\\xFF]", "?");
                    // Cells are cut to the column width divided by half the font size, with at
                    // least 3 characters; for example 55.2 / 4 gives 13, and the title may run to
                    // 150.
                    int maxChars = r < 0 ? 150 : Math.max(3, (int) (colWidth / (fontSize * 0.5f)));
                    if (text.length() > maxChars) text = text.substring(0, maxChars);
                    cs.beginText();
                    // The title and the header row (r ≤ 0) are drawn bold.
                    cs.setFont(r <= 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, fontSize);
                    cs.moveTextPositionByAmount(margin + c * colWidth, y);
                    cs.drawString(text);
                    cs.endText();
                }
                y -= lineHeight;
            }
            if (cs != null) cs.close();
            // File.createTempFile puts the PDF in the JVM temporary directory under a unique name,
            // and the absolute path is returned.
            File f = File.createTempFile("katalog_", ".pdf");
            doc.save(f);
            return f.getAbsolutePath();
        } catch (Exception e) {
            throw new RuntimeException("Katalog konnte nicht gedruckt werden: " + e.getMessage(), e);
        }
    }
}
