package at.letto.math.html;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoSubQuestion;
import at.letto.math.VarHash;
import at.letto.math.plugins.PluginInfo;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.dto.IMAGEUNIT;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import daten.database.MoodleFile;
import daten.database.Question;
import daten.database.SubQuestion;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A question text (or feedback, answer text) read into an HTML tree. Writes it back for the editor
 * (GUI), as plain text, as HTML for XML export (images as @@PLUGINFILE@@ links), as XHTML, or as
 * LaTeX (TEX... modes) with the values of the dataset put in for {name} placeholders.
 */
public class HTMLmain implements Cloneable {

    /**
     * Only the [Qn] form; group 1 is the name, such as Q3, as compared in CheckQuestion.
     */
    private static final Pattern Q = Pattern.compile("\\[(Q\\d+)\\]");
    /** [Qn] (group 1) or {name} of a variable (group 2) */
    private static final Pattern PLATZHALTER = Pattern.compile("\\[(Q\\d+)\\]|\\{([A-Za-z]\\w*)\\}");

    private final HTMLnode root;

    public HTMLmain(String text, HTMLParser.HTMLPARSEMODE mode) {
        this(HTMLnode.parse(text, mode));
    }

    private HTMLmain(HTMLnode root) {
        this.root = root;
    }

    @Override
    public HTMLmain clone() {
        return new HTMLmain(root.clone());
    }

    /** the text in the given mode; datasetNr &gt;= 0 puts in the values of the question's current variables */
    public String toString(HTMLMODE mode, List<LettoFile> files, Question q, int datasetNr) {
        // Only the sign of datasetNr is used here. Without a question, vars stays null, so {name}
        // is written as the name in math mode.
        return toString(mode, files, q, datasetNr >= 0 && q != null ? q.getVars() : null, datasetNr >= 0);
    }

    /** the text in the given mode; with einsetzen every {name} of a variable in vars is replaced by its value */
    public String toString(HTMLMODE mode, List<LettoFile> files, Question q, VarHash vars, boolean einsetzen) {
        // Values only apply with einsetzen. GUI, TEXT and XML never use them; XHTML and the LaTeX
        // modes do.
        VarHash v = einsetzen ? vars : null;
        if (mode == HTMLMODE.GUI) return root.toHTML(false);
        if (mode == HTMLMODE.TEXT) return root.toText();
        if (mode == HTMLMODE.XML) return root.toHTML(false, n -> image(n, files, false));
        if (mode == HTMLMODE.XHTML) return HTMLnode.replaceVarsXHTML(root.toHTML(true, n -> image(n, files, true)), v);
        // Every mode not handled above is treated as LaTeX, with mode.context as print context.
        // trim drops the line breaks around leading or trailing \includegraphics.
        return root.toTex(t -> textToTex(t, v, q, mode.context), n -> imageTex(n, files)).trim();
    }

    private static MoodleFile file(HTMLnode n, List<LettoFile> files) {
        int nr = n.getImageNr();
        // Null for a negative number, no list, an index past the end, or a file that is not a
        // MoodleFile.
        if (nr < 0 || files == null || nr >= files.size() || !(files.get(nr) instanceof MoodleFile)) return null;
        return (MoodleFile) files.get(nr);
    }

    /** an image placeholder as img tag referring to the file of the export */
    private static String image(HTMLnode n, List<LettoFile> files, boolean xhtml) {
        MoodleFile f = file(n, files);
        if (f == null) return null;
        // URLEncoder writes a space as +, which in a URL path is no space, so it becomes %20: "a
        // b.png" gives "a%20b.png". A literal + is already %2B at this point.
        String name = URLEncoder.encode(f.getFilename(), StandardCharsets.UTF_8).replace("+", "%20");
        // XML points into @@PLUGINFILE@@ with an open tag; XHTML uses the bare name and a
        // self-closing tag.
        return "<img src=\"" + (xhtml ? "" : "@@PLUGINFILE@@/") + name + "\"" + f.getImgTag() + (xhtml ? "/>" : ">");
    }

    /** an image placeholder as \includegraphics of its temporary file, nothing if there is none */
    private static String imageTex(HTMLnode n, List<LettoFile> files) {
        // null means the node is no image. An image without a file or temporary file gives "" and
        // so vanishes from the output.
        if (n.getImageNr() < 0) return null;
        MoodleFile f = file(n, files);
        if (f == null || f.getTmpFile() == null || f.getTmpFile().isEmpty()) return "";
        return "\n\\includegraphics" + f.getImgSizeTex() + "{" + f.getTmpFile() + "}\n";
    }

    /**
     * text into LaTeX: $...$ stays as it is, [Qn] becomes an answer box, a plugin tag its graphic,
     * {name} the value from vars (or the name in math mode), special characters are escaped
     */
    private static String textToTex(String t, VarHash vars, Question q, TexPrintContext context) {
        StringBuilder sb = new StringBuilder();
        // Plugin tags are cut out first, so their parameters never go through escaping or
        // placeholder replacement.
        Matcher pig = PluginInfo.pluginPattern.matcher(t);
        int pp = 0;
        while (pig.find()) {
            sb.append(textToTex(t.substring(pp, pig.start()), vars));
            sb.append(pluginTex(pig.group("name"), pig.group("par"), q, context));
            pp = pig.end();
        }
        return sb.append(textToTex(t.substring(pp), vars)).toString();
    }

    private static String textToTex(String t, VarHash vars) {
        StringBuilder sb = new StringBuilder();
        // The limit -1 keeps trailing empty parts: "a$x$" splits into a, x and "". Odd indices lie
        // between two $.
        String[] parts = t.split("\\$", -1);
        for (int i = 0; i < parts.length; i++) {
            // A closed $...$ segment is copied unescaped. An odd last part has no closing $, so
            // its $ is escaped as text: "a$b" gives "a\$b".
            if (i % 2 == 1 && i < parts.length - 1) { sb.append('$').append(parts[i]).append('$'); continue; }
            String p = i % 2 == 1 ? "$" + parts[i] : parts[i];
            Matcher m = PLATZHALTER.matcher(p);
            int pos = 0;
            while (m.find()) {
                sb.append(escape(p.substring(pos, m.start())));
                // Every [Qn] gets the same box; n is not used.
                if (m.group(1) != null) sb.append(Tex.clozeBox(25));
                else if (vars != null && vars.containsKey(m.group(2))) sb.append(escape(vars.getString(m.group(2))));
                else sb.append('$').append(m.group(2)).append('$');
                pos = m.end();
            }
            sb.append(escape(p.substring(pos)));
        }
        return sb.toString();
    }

    /** the graphic of the question's plugin as image of the printout, nothing without print context */
    private static String pluginTex(String name, String par, Question q, TexPrintContext context) {
        // The image is saved via the print context, so without question or context the plugin tag
        // is dropped.
        if (q == null || context == null) return "";
        try {
            LettoPlugin p = q.getPlugin(name);
            FileDTO d = p == null ? null : p.getImage(par, q, ServerConfiguration.service.getPluginImageService());
            String f = d == null ? null : Tex.saveTmpImg(d.getBase64Image(), context, "png");
            if (f == null) return "";
            // Percent widths are capped at 100: 150 gives 1.0, 40 gives 0.4. Any other unit, or
            // width 0, falls back to 0.9.
            double w = d.getUnit() == IMAGEUNIT.percent && d.getWidth() > 0 ? Math.min(100, d.getWidth()) / 100 : 0.9;
            return "\n\\includegraphics[width=" + w + "\\textwidth]{" + f + "}\n";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * A backslash becomes \textbackslash{}, because \\ would be a line break. < and > go into math
     * mode, since in text mode the default font encoding does not print them as such.
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\textbackslash{}"); break;
                case '{': case '}': case '#': case '%': case '&': case '_': case '$': sb.append('\\').append(c); break;
                case '^': sb.append("\\^{}"); break;
                case '~': sb.append("\\~{}"); break;
                case '<': case '>': sb.append('$').append(c).append('$'); break;
                case '\u00a0': sb.append('~'); break;
                case '°': sb.append("$^\\circ$"); break;
                case 'µ': sb.append("$\\mu$"); break;
                case 'Ω': sb.append("$\\Omega$"); break;
                case '²': sb.append("$^2$"); break;
                case '³': sb.append("$^3$"); break;
                case '€': sb.append("EUR"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * checks the placeholders [Qn] against the subquestions: each must name an existing subquestion
     * and stand only once; with several subquestions each must appear in the text. "" if all is well.
     */
    public String CheckQuestion(List<LettoSubQuestion> subquestions) {
        // Only SubQuestion names count; a placeholder for any other kind is reported as having no
        // subquestion.
        Set<String> names = new LinkedHashSet<>();
        for (LettoSubQuestion s : subquestions) if (s instanceof SubQuestion) names.add(((SubQuestion) s).getName());
        StringBuilder msg = new StringBuilder();
        Set<String> used = new LinkedHashSet<>();
        // A placeholder is only recognised when it lies wholly inside one text node.
        for (HTMLnode n : root.allNodes()) {
            if (!n.isText()) continue;
            Matcher m = Q.matcher(n.getText());
            while (m.find()) {
                if (!names.contains(m.group(1))) msg.append("Platzhalter [").append(m.group(1)).append("] ohne Teilfrage!\n");
                else if (!used.add(m.group(1))) msg.append("Platzhalter [").append(m.group(1)).append("] steht mehrfach im Text!\n");
            }
        }
        // With a single subquestion, its placeholder may be left out of the text; only from two on
        // must each appear.
        if (names.size() > 1)
            for (String s : names) if (!used.contains(s)) msg.append("Teilfrage ").append(s).append(" fehlt im Fragetext!\n");
        return msg.toString();
    }

    /** adds to ret every file of files that the text shows as &lt;IMGn&gt;, each once, in text order */
    public void getImages(Vector<LettoFile> ret, Vector<LettoFile> files) {
        for (HTMLnode n : root.allNodes()) {
            int nr = n.getImageNr();
            // contains uses equals, so a file already in ret is not added twice. Out-of-range
            // numbers are skipped.
            if (nr >= 0 && nr < files.size() && !ret.contains(files.get(nr))) ret.add(files.get(nr));
        }
    }
}
