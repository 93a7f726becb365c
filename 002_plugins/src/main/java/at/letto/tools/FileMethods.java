package at.letto.tools;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Lesen von Tabellen aus CSV-Dateien */
public class FileMethods {

    /** entfernt eine Byte-Order-Mark und Steuerzeichen am Anfang einer Zeile */
    public static String removeUnknownStartingChars(String s) {
        if (s == null) return null;
        // Covers U+FEFF, the reversed U+FFFE, the UTF-8 BOM bytes read as three characters, and
        // leading control characters, including a tab before an empty first column.
        return s.replaceFirst("^(\uFEFF|\uFFFE|\u00EF\u00BB\u00BF|\\p{Cntrl})+", "");
    }

    /** liest eine CSV-Datei als Tabelle, siehe readFileInTable(InputStream, int, String) */
    public static List<List<String>> readFileInTable(String filename, String separator) {
        try (InputStream in = new FileInputStream(filename)) {
            return readFileInTable(in, 0, separator);
        } catch (IOException e) {
            // Read errors become an unchecked RuntimeException.
            throw new RuntimeException("Datei " + filename + " konnte nicht gelesen werden");
        }
    }

    /**
     * liest eine CSV-Datei (UTF-8) als Tabelle, die ersten skipZeilen Zeilen und leere Zeilen werden übersprungen.
     * Enthält die erste Zeile mehr Strichpunkte oder Tabulatoren als separator, wird dieses Zeichen als Trennzeichen
     * verwendet. Werte unter doppelten Hochkommas dürfen das Trennzeichen enthalten.
     */
    public static List<List<String>> readFileInTable(InputStream input, int skipZeilen, String separator) {
        List<List<String>> ret = new ArrayList<>();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            String sep = separator;
            String line;
            for (int nr = 0; (line = r.readLine()) != null; nr++) {
                if (nr == 0) line = removeUnknownStartingChars(line);
                // skipZeilen counts raw lines, blank ones included; blank lines never reach the
                // result.
                if (nr < skipZeilen || line.isBlank()) continue;
                if (ret.isEmpty()) {
                    // Detection only runs on the first kept line, e.g. separator "," and "a;b;c,d"
                    // give ";" (2 against 1). Quoted text is counted too.
                    for (String s : new String[]{";", "\t"})
                        if (count(line, s) > count(line, sep)) sep = s;
                }
                ret.add(split(line, sep));
            }
        } catch (IOException e) {
            throw new RuntimeException("Datei konnte nicht gelesen werden: " + e.getMessage());
        }
        return ret;
    }

    private static int count(String s, String sep) {
        // Limit -1 keeps trailing empty fields, so "a;b;" counts 2.
        return s.split(java.util.regex.Pattern.quote(sep), -1).length - 1;
    }

    private static List<String> split(String line, String sep) {
        List<String> ret = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                // Inside quotes, "" stands for one quote character; the enclosing quotes are not
                // kept.
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') { b.append('"'); i++; }
                else quoted = !quoted;
            } else if (!quoted && line.startsWith(sep, i)) {
                ret.add(b.toString().trim());
                b.setLength(0);
                // Skips the rest of a separator longer than one character.
                i += sep.length() - 1;
            } else b.append(c);
        }
        // The last field is always added and fields are trimmed, e.g. "a; " gives ["a", ""].
        ret.add(b.toString().trim());
        return ret;
    }

    /**
     * Wählt die Spalten cols aus den Daten aus. Ein Eintrag "Name:3" nimmt die Spalte 3, ein Eintrag "Name" sucht die
     * Spalte in der Kopfzeile (header muss true sein), ein "?" am Anfang kennzeichnet eine optionale Spalte, die, wenn
     * sie fehlt, leer bleibt. alias enthält Zeilen {Name, andere Bezeichnung, ...} für die Suche in der Kopfzeile.
     * Zeile 0 des Ergebnisses enthält die Spaltennamen, danach folgen die Daten (ohne Kopfzeile).
     * Fehlt eine notwendige Spalte, wird eine RuntimeException geworfen.
     */
    public static List<List<String>> readDataAsTable(List<List<String>> data, boolean header, String[] cols, String[][] alias) {
        List<List<String>> ret = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // -1 marks an optional column that was not found.
        int[] index = new int[cols.length];
        List<String> head = header && data.size() > 0 ? data.get(0) : new ArrayList<>();
        for (int i = 0; i < cols.length; i++) {
            String c = cols[i].trim();
            boolean optional = c.startsWith("?");
            if (optional) c = c.substring(1);
            index[i] = -1;
            int p = c.lastIndexOf(':');
            // p > 0, so ":3" alone is a name. Indices start at 0; an index past the row end gives
            // "".
            if (p > 0 && c.substring(p + 1).matches("\\d+")) {
                index[i] = Integer.parseInt(c.substring(p + 1));
                c = c.substring(0, p);
            } else {
                List<String> labels = new ArrayList<>(List.of(c));
                // Alias rows are matched by their first entry, and all their entries become
                // labels.
                for (String[] a : alias) if (a.length > 0 && a[0].equalsIgnoreCase(c)) labels.addAll(List.of(a));
                // The first matching header column wins.
                for (int j = 0; j < head.size() && index[i] < 0; j++)
                    for (String l : labels) if (head.get(j).trim().equalsIgnoreCase(l)) index[i] = j;
                if (index[i] < 0 && !optional) throw new RuntimeException("Spalte " + c + " fehlt");
            }
            names.add(c);
        }
        ret.add(names);
        // Without header, data row 0 is data too.
        for (int z = header ? 1 : 0; z < data.size(); z++) {
            List<String> line = data.get(z);
            List<String> row = new ArrayList<>();
            // Short rows are padded with "".
            for (int i : index) row.add(i >= 0 && i < line.size() ? line.get(i) : "");
            ret.add(row);
        }
        return ret;
    }
}
