/*
 * Turns question-text markup into a tree and writes the tree out again in several forms. parse
 * walks the string once, keeping a stack of open elements whose top receives new text and
 * elements; closing tags pop the stack, and void, self-closed and raw elements are handled so they
 * never stay open. The tree is then written by recursive helpers: html and tex take an optional
 * special function that can replace any node's output, plain builds text, and table gathers rows
 * for a tabular. Text nodes hold decoded characters, except inside script and style, and the
 * writers encode again on output.
 */
package at.letto.math.html;

import at.letto.math.VarHash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Node of the tree of a question text: an element with tag, attributes and children, or a text
 * (stored decoded). parse reads HTML tolerantly (unclosed tags, stray '&lt;', image placeholders
 * like &lt;IMG0&gt;); the tree writes itself back as HTML or XHTML, as plain text or as LaTeX.
 * Text placeholders such as [Q1] (subquestion), {x} (variable) and $...$ (TeX) stay in the text.
 */
public class HTMLnode implements Cloneable {

    /**
     * Elements that never get children: parse does not push them on the stack, so what follows
     * them goes to their parent.
     */
    private static final Set<String> VOID = new HashSet<>(Arrays.asList("br", "hr", "img", "input", "meta", "link",
            "area", "base", "col", "embed", "param", "source", "track", "wbr"));

    /** elements whose content is taken as it is */
    private static final Set<String> RAW = new HashSet<>(Arrays.asList("script", "style"));

    /** image placeholder &lt;IMGn&gt; for the n-th file of a text */
    public static final Pattern IMG = Pattern.compile("^IMG(\\d+)$", Pattern.CASE_INSENSITIVE);

    /** elements that end an open element of the same kind, e.g. &lt;li&gt;a&lt;li&gt;b */
    private static final Pattern SIBLING = Pattern.compile("li|p|tr|td|th|option");

    /**
     * A variable placeholder must start with a letter, so {1} or {} stay as plain text in
     * replaceVarsXHTML.
     */
    private static final Pattern VAR = Pattern.compile("\\{([A-Za-z][\\w]*)\\}");

    /** tag in lower case (placeholders &lt;IMGn&gt; in upper case), "" for the root, null for a text */
    private final String tag;
    /**
     * Insertion order is kept so attributes are written back in their source order; a value is
     * null for a bare attribute such as checked.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<HTMLnode> children = new ArrayList<>();
    /**
     * Set only for text nodes; element nodes keep null here.
     */
    private String text;

    private HTMLnode(String tag, String text) {
        this.tag = tag;
        this.text = text;
    }

    public static HTMLnode text(String text) {
        return new HTMLnode(null, text);
    }

    /** reads a whole text into a tree with root tag "" */
    public static HTMLnode parse(String s, HTMLParser.HTMLPARSEMODE mode) {
        // The root with tag "" writes only its children, so the result is a list of top-level
        // nodes.
        HTMLnode root = new HTMLnode("", null);
        if (s == null) return root;
        if (mode == HTMLParser.HTMLPARSEMODE.TEXT) {
            // The -1 limit keeps trailing empty lines, e.g. "a\n\nb" gives a, br, br, b and "a\n"
            // gives a, br.
            String[] lines = s.replace("\r", "").split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) root.children.add(new HTMLnode("br", null));
                if (!lines[i].isEmpty()) root.children.add(text(lines[i]));
            }
            return root;
        }
        // Index 0 is always the root; the top of the stack is the element that receives new nodes.
        List<HTMLnode> stack = new ArrayList<>();
        stack.add(root);
        int i = 0, n = s.length();
        StringBuilder txt = new StringBuilder();
        while (i < n) {
            char c = s.charAt(i);
            // A '<' followed by anything but a letter or '/', or standing last, falls through and
            // is kept as text, e.g. "a < b".
            if (c == '<' && i + 1 < n) {
                char d = s.charAt(i + 1);
                if (s.startsWith("<!--", i)) {
                    int e = s.indexOf("-->", i + 4);
                    // A comment without "-->" swallows the rest of the input.
                    i = e < 0 ? n : e + 3;
                    continue;
                }
                if (d == '/' || Character.isLetter(d)) {
                    // With no '>' before the next '<' or the end, e stays -1 and the '<' is kept
                    // as text.
                    int e = tagEnd(s, i + 1);
                    if (e > 0) {
                        // Pending text is attached before the tag so text and elements keep their
                        // document order.
                        flush(stack, txt);
                        String inner = s.substring(i + 1, e);
                        i = e + 1;
                        if (inner.startsWith("/")) {
                            String name = inner.substring(1).trim().toLowerCase(Locale.ROOT);
                            // Searches down to index 1 only, so the root is never popped; all
                            // elements above the match are closed with it, e.g. "<b><i>x</b>"
                            // closes i and b. An end tag with no open match is dropped.
                            for (int k = stack.size() - 1; k > 0; k--)
                                if (stack.get(k).tag.equalsIgnoreCase(name)) {
                                    while (stack.size() > k) stack.remove(stack.size() - 1);
                                    break;
                                }
                            continue;
                        }
                        // A trailing '/' marks a self-closed tag; it is removed so element sees
                        // only the name and attributes.
                        boolean self = inner.endsWith("/");
                        if (self) inner = inner.substring(0, inner.length() - 1);
                        HTMLnode node = element(inner);
                        String top = stack.get(stack.size() - 1).tag;
                        // Implicit closing: a new li, p, tr, td, th or option ends an open one of
                        // the same kind, and td and th end each other, e.g. "<li>a<li>b" gives two
                        // sibling li.
                        if (stack.size() > 1 && SIBLING.matcher(node.tag).matches() && SIBLING.matcher(top).matches()
                                && (top.equals(node.tag) || (top + node.tag).matches("t[dh]t[dh]"))) stack.remove(stack.size() - 1);
                        stack.get(stack.size() - 1).children.add(node);
                        // Raw content is stored as one undecoded text child and written back
                        // unencoded by html, so it survives a round trip unchanged.
                        if (!self && RAW.contains(node.tag)) {
                            int e2 = s.toLowerCase(Locale.ROOT).indexOf("</" + node.tag, i);
                            if (e2 < 0) e2 = n;
                            if (e2 > i) node.children.add(text(s.substring(i, e2)));
                            int e3 = s.indexOf('>', e2);
                            // Skips past the '>' of the closing raw tag; with none, parsing ends.
                            i = e3 < 0 ? n : e3 + 1;
                        } else if (!self && !node.isVoid()) stack.add(node);
                        continue;
                    }
                }
            }
            txt.append(c);
            i++;
        }
        // Elements still open at the end stay in the tree as they are.
        flush(stack, txt);
        return root;
    }

    /** index of the '>' that ends the tag starting at i (quotes respected), -1 if none */
    private static int tagEnd(String s, int i) {
        char q = 0;
        for (int k = i; k < s.length(); k++) {
            char c = s.charAt(k);
            // Inside a quoted value '>' and '<' do not end the tag, e.g. title="a>b".
            if (q != 0) { if (c == q) q = 0; }
            else if (c == '"' || c == '\'') q = c;
            else if (c == '>') return k;
            else if (c == '<') return -1;
        }
        return -1;
    }

    private static void flush(List<HTMLnode> stack, StringBuilder txt) {
        if (txt.length() == 0) return;
        stack.get(stack.size() - 1).children.add(text(HTMLParser.decodeEntities(txt.toString())));
        txt.setLength(0);
    }

    /**
     * An attribute name, then an optional value in double quotes, single quotes or unquoted; with
     * no value group matched the value becomes null.
     */
    private static final Pattern ATTR = Pattern.compile("([^\\s=\"'/]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"']+)))?");

    private static HTMLnode element(String inner) {
        Matcher m = Pattern.compile("^\\s*([^\\s/]+)").matcher(inner);
        m.find();
        String name = m.group(1);
        // Placeholders are upper-cased so getImageNr and output keep the IMGn form; all other tags
        // are lower-cased.
        HTMLnode node = new HTMLnode(IMG.matcher(name).matches() ? name.toUpperCase(Locale.ROOT) : name.toLowerCase(Locale.ROOT), null);
        Matcher a = ATTR.matcher(inner.substring(m.end()));
        while (a.find()) {
            String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
            // Names are lower-cased; a repeated name overwrites the earlier value but keeps its
            // first position.
            node.attributes.put(a.group(1).toLowerCase(Locale.ROOT), v == null ? null : HTMLParser.decodeEntities(v));
        }
        return node;
    }

    public boolean isText() { return tag == null; }

    public boolean isVoid() { return tag != null && (VOID.contains(tag) || IMG.matcher(tag).matches()); }

    public String getTag() { return tag; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public Map<String, String> getAttributes() { return attributes; }

    public List<HTMLnode> getChildren() { return children; }

    /** number n of an image placeholder &lt;IMGn&gt;, -1 for any other node */
    public int getImageNr() {
        // Text nodes have no tag and give -1 at once.
        if (tag == null) return -1;
        Matcher m = IMG.matcher(tag);
        return m.matches() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** all nodes of the tree in document order, this one first */
    public List<HTMLnode> allNodes() {
        List<HTMLnode> l = new ArrayList<>();
        l.add(this);
        // Pre-order recursion, so a parent always precedes its descendants.
        for (HTMLnode c : children) l.addAll(c.allNodes());
        return l;
    }

    @Override
    public HTMLnode clone() {
        // Children are cloned recursively, so changing the copy's tree leaves this tree as it was.
        HTMLnode n = new HTMLnode(tag, text);
        n.attributes.putAll(attributes);
        for (HTMLnode c : children) n.children.add(c.clone());
        return n;
    }

    /** HTML; xhtml writes void elements as &lt;br/&gt; and a no-break space as &amp;#160; */
    public String toHTML(boolean xhtml) {
        return toHTML(xhtml, null);
    }

    /** like toHTML(xhtml), where special may give the HTML of a node itself (null: default) */
    public String toHTML(boolean xhtml, Function<HTMLnode, String> special) {
        StringBuilder sb = new StringBuilder();
        html(sb, xhtml, special);
        return sb.toString();
    }

    private void html(StringBuilder sb, boolean xhtml, Function<HTMLnode, String> special) {
        // special is asked first for every node, text and root included; a non-null result
        // replaces the node and its whole subtree.
        String sp = special == null ? null : special.apply(this);
        if (sp != null) { sb.append(sp); return; }
        if (tag == null) {
            String t = HTMLParser.encodeEntities(text, false);
            // XML has no predefined nbsp entity, so XHTML gets the numeric form.
            sb.append(xhtml ? t.replace("&nbsp;", "&#160;") : t);
            return;
        }
        if (!tag.isEmpty()) {
            sb.append('<').append(tag);
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                sb.append(' ').append(a.getKey());
                // A bare attribute is written alone in HTML, but as key="key" in XHTML, e.g.
                // checked="checked".
                if (a.getValue() != null || xhtml) {
                    String v = HTMLParser.encodeEntities(a.getValue() == null ? a.getKey() : a.getValue(), true);
                    sb.append("=\"").append(xhtml ? v.replace("&nbsp;", "&#160;") : v).append('"');
                }
            }
            if (isVoid()) { sb.append(xhtml ? "/>" : ">"); return; }
            sb.append('>');
        }
        for (HTMLnode c : children) {
            // Text inside script or style is written as stored, matching parse, which stored it
            // undecoded.
            if (RAW.contains(tag) && c.isText()) sb.append(c.text);
            else c.html(sb, xhtml, special);
        }
        if (!tag.isEmpty()) sb.append("</").append(tag).append('>');
    }

    /** plain text: tags dropped, line breaks for br, p, div, li and table rows */
    public String toText() {
        StringBuilder sb = new StringBuilder();
        plain(sb);
        // Runs of three or more line breaks from nested blocks shrink to one empty line.
        return sb.toString().replace('\u00a0', ' ').replaceAll("\n{3,}", "\n\n").trim();
    }

    private void plain(StringBuilder sb) {
        if (tag == null) { sb.append(text); return; }
        if (RAW.contains(tag)) return;
        boolean block = tag.matches("p|div|h\\d|li|tr|ul|ol|table");
        if (tag.equals("br")) sb.append('\n');
        // A block starts a new line only when not already at one, e.g. "<p>a</p><p>b</p>" gives
        // "a\nb".
        if (block && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
        if (tag.equals("li")) sb.append("- ");
        if (tag.equals("td") || tag.equals("th")) sb.append('\t');
        for (HTMLnode c : children) c.plain(sb);
        if (block) sb.append('\n');
    }

    /**
     * LaTeX; text goes through textToTex (e.g. escaping, keeping $...$), special may give the TeX of a
     * node itself (null: default)
     */
    public String toTex(Function<String, String> textToTex, Function<HTMLnode, String> special) {
        StringBuilder sb = new StringBuilder();
        tex(sb, textToTex, special);
        return sb.toString();
    }

    private void tex(StringBuilder sb, Function<String, String> t, Function<HTMLnode, String> special) {
        String sp = special == null ? null : special.apply(this);
        if (sp != null) { sb.append(sp); return; }
        // Text passes through the given function, which does any escaping, so no TeX escaping
        // happens here.
        if (tag == null) { sb.append(t.apply(text)); return; }
        String inner;
        switch (tag) {
            case "br": sb.append("\\newline{}\n"); return;
            case "hr": sb.append("\n\\hrule\n"); return;
            case "table": sb.append(table(t, special)); return;
            case "script": case "style": return;
            default:
        }
        StringBuilder in = new StringBuilder();
        for (HTMLnode c : children) c.tex(in, t, special);
        inner = in.toString();
        switch (tag) {
            case "b": case "strong": sb.append("\\textbf{").append(inner).append('}'); break;
            case "i": case "em": sb.append("\\textit{").append(inner).append('}'); break;
            case "u": sb.append("\\underline{").append(inner).append('}'); break;
            case "s": case "strike": case "del": sb.append("\\sout{").append(inner).append('}'); break;
            case "sub": sb.append("\\textsubscript{").append(inner).append('}'); break;
            case "sup": sb.append("\\textsuperscript{").append(inner).append('}'); break;
            case "tt": case "code": sb.append("\\texttt{").append(inner).append('}'); break;
            // pre ignores the children's TeX and writes its plain text, so markup inside it is
            // dropped.
            case "pre": sb.append("\n\\begin{verbatim}\n").append(toText()).append("\n\\end{verbatim}\n"); break;
            case "p": case "div": sb.append("\n\n").append(inner).append("\n\n"); break;
            case "h1": case "h2": case "h3": case "h4": case "h5": case "h6": sb.append("\n\n\\textbf{").append(inner).append("}\n\n"); break;
            case "ul": sb.append("\n\\begin{itemize}\n").append(inner).append("\\end{itemize}\n"); break;
            case "ol": sb.append("\n\\begin{enumerate}\n").append(inner).append("\\end{enumerate}\n"); break;
            case "li": sb.append("\\item ").append(inner).append('\n'); break;
            case "center": sb.append("\n\\begin{center}\n").append(inner).append("\n\\end{center}\n"); break;
            default: sb.append(inner);
        }
    }

    private String table(Function<String, String> t, Function<HTMLnode, String> special) {
        List<List<String>> rows = new ArrayList<>();
        // Collects every tr anywhere below this table, in document order; only td and th children
        // become cells.
        for (HTMLnode n : allNodes())
            if ("tr".equals(n.tag)) {
                List<String> r = new ArrayList<>();
                for (HTMLnode c : n.children)
                    if ("td".equals(c.tag) || "th".equals(c.tag)) {
                        StringBuilder cell = new StringBuilder();
                        for (HTMLnode x : c.children) x.tex(cell, t, special);
                        // Paragraph breaks from p or div inside a cell become spaces so the cell
                        // stays on one tabular row.
                        r.add(cell.toString().trim().replaceAll("\n\\s*\n", " "));
                    }
                rows.add(r);
            }
        int cols = 0;
        for (List<String> r : rows) cols = Math.max(cols, r.size());
        if (cols == 0) return "";
        // One left-aligned column per cell of the widest row; shorter rows are padded with empty
        // cells, e.g. rows of 2 and 3 cells give {|l|l|l|} and the first row gets one empty cell.
        StringBuilder sb = new StringBuilder("\n\\begin{tabular}{|" + "l|".repeat(cols) + "}\\hline\n");
        for (List<String> r : rows) {
            while (r.size() < cols) r.add("");
            sb.append(String.join(" & ", r)).append(" \\\\ \\hline\n");
        }
        return sb.append("\\end{tabular}\n").toString();
    }

    /** text with every {name} of a variable in vars replaced by its value, HTML-escaped */
    public static String replaceVarsXHTML(String text, VarHash vars) {
        // Null text or null vars give the text back unchanged.
        if (text == null || vars == null) return text;
        Matcher m = VAR.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A name not in vars keeps its {name} form; quoteReplacement makes '$' and '\' in a
            // value literal.
            String v = vars.containsKey(m.group(1)) ? HTMLParser.encodeEntities(vars.getString(m.group(1)), false) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return toHTML(false);
    }
}
