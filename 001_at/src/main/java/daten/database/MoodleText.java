/*
 * Holds one HTML text fragment of a question together with its attached files, stored as a JPA
 * entity. Images inside the text are written as placeholders "<IMGn>", where n is the file's index
 * in the files list. Text comes in through the constructors (Moodle XML import, LeTTo XML import,
 * plain strings) or through setText, which normalises it by parsing it into an HTMLmain tree and
 * caches that tree. Exports go through toXML, toLettoXML and toTEX; toXML and toTEX render a tree
 * with getLettoFiles so that placeholders resolve to files. Changes to the text or the files mark
 * the parent Question as changed, and the transient preview fields drive the freehand image dialog
 * in a PrimeFaces UI.
 */
package daten.database;

import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoSubQuestion;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLParser.HTMLPARSEMODE;
import at.letto.math.html.HTMLmain;
import at.letto.tools.Cmd;
import at.letto.tools.RegExp;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.tex.TexPrintContext;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.MatchResult;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.components.Msg;
import letto.xml.XMLnode.XMLMODE;

import org.apache.commons.lang.StringEscapeUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.SelectEvent;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static letto.xml.XMLnode.LettoImportCData;
import static letto.xml.XMLnode.NodeImportAttribut;
import static letto.xml.XMLnode.NodeImportMoodleFiles;
import static letto.xml.XMLnode.NodeImportText;
import static letto.xml.XMLnode.XMLCData;
import static letto.xml.XMLnode.XMLFiles;
import static letto.xml.XMLnode.XMLFilesSQL;
import static letto.xml.XMLnode.XMLXHTML;
import static letto.xml.XMLnode.tab;

@Entity
@Table(name = "moodleText")
@NamedQueries({@NamedQuery(name = "MoodleText.findAll", query = "SELECT t FROM MoodleText t")
        , @NamedQuery(name = "MoodleText.findNotEmpty", query = "SELECT t FROM MoodleText t where length(t.text) > 0")
})
public class MoodleText implements Serializable, Changeable {
    private static final long serialVersionUID = 1L;

    // Only stores the editor content in the transient questionText; setTextEditor reads it back
    // when this is the first text of a cloze question.
    public void initCKEditorValue(String questionText){this.questionText=questionText;}

    // ID
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private long id;


    // Saving a text cascades to its parent question as well; deleting a text does not.
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name = "idQuestion")
    @CascadeOnDelete
    private Question parent;

    // The list position of a file is the n of its "<IMGn>" placeholder, which is why the order is
    // persisted with an order column.
    @OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    @OrderColumn
    private List<MoodleFile> files = new Vector<>();

    // Set to "html" by every constructor that calls ini; toXML writes the format attribute only
    // when this is non-empty.
    @Column(length = 40)
    private String format = "";

    // Holds the normalised GUI-form HTML, with images as "<IMGn>" placeholders.
    @Lob
    private String text = "";

    @Transient
    private String questionText="";

    // Cached parse tree of text; null means getHTMLnode rebuilds it from text on the next access.
    @Transient
    private HTMLmain htmlnode = null;

    @Transient
    private Preview imgPrev;

    // Square-bracket tag such as "[IMG2]" of the image currently shown in the preview; isChanged
    // compares against it.
    @Transient
    private String imgKennung;

    // Resets through setText so that the empty text also passes through normalisation.
    private void ini() {
        format = "html";
        setText("");
    }

    public MoodleText() {
    }

    public MoodleText(Question parent) {
        this.parent = parent;
        this.ini();
    }

    public MoodleText(Question parent, String text) {
        this.parent = parent;
        this.ini();
        this.setText(text);
    }

    public MoodleText(Question parent, String format, String text) {
        this.parent = parent;
        this.ini();
        this.format = format;
        this.setText(text);
    }

    // Imports a Moodle XML text node: it reads the format attribute, joins the text children,
    // imports the file children, then replaces each plugin-file image tag with an "<IMGn>"
    // placeholder. Embedded base64 images are turned into new files, and the result is stored
    // through setHTMLnode.
    public MoodleText(Question parent, org.w3c.dom.Node n, XMLMODE XMLmode) {
        this.parent = parent;
        ini();
        String text = "";
        NamedNodeMap attr = n.getAttributes();
        for (int j = 0; j < attr.getLength(); j++) {
            this.format = NodeImportAttribut(format, attr.item(j), "format");
        }

        NodeList c = n.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            text = NodeImportText(text, c.item(i));
        }

        // Collects the referenced plugin-file names first so that NodeImportMoodleFiles receives
        // them along with the file nodes.
        Vector<String> srcFiles = new Vector<>();
        for(MatchResult r: RegExp.findMatches("\\<img[^\\>]+src\\=\"\\@\\@PLUGINFILE\\@\\@\\/([^\"]+)\"[^\\>]*\\>", text)) {
            srcFiles.add(r.group(1));
        }

        for (int i = 0; i < c.getLength(); i++) {
            Node quest = c.item(i);
            NodeImportMoodleFiles(this, files, quest, "file", XMLmode, files.size() + 1, srcFiles);
        }
        int pos = 0;
        String s = "";
        // Rebuilds the text piece by piece. For example, with files [x.png, "a b.png"], the tag
        // <img src="@@PLUGINFILE@@/a%20b.png"> becomes "<IMG1>" once the name is URL-decoded. If
        // several files share the name, each gets the tag and the last index wins.
        for(MatchResult r: RegExp.findMatches("\\<img[^\\>]+src\\=\"\\@\\@PLUGINFILE\\@\\@\\/([^\"]+)\"[^\\>]*\\>", text)) {
            s += text.substring(pos, r.start());
            String imgtag = r.group(0);
            String fn = r.group(1);
            fn = HTMLtool.URLtoString(fn);
            int i = -1;
            int inr = -1;
            for(MoodleFile f : files) {
                i++;
                if(fn.equals(f.getFilename())) {inr=i;f.setImgTag(imgtag);}
            }
            // An image whose name matches no file is left out of the text entirely, and only a
            // console message is printed.
            if(inr == -1) {
                System.out.println("Bild "+fn+" kann nicht geladen werden!");
            } else {
                s += "<IMG" + inr + ">";
            }
            pos = r.end();
        }
        s += text.substring(pos);
        text = s;

        // base64 Bilder suchen
        s="";
        pos=0;
        // Each inline data:image tag becomes a new file named from the current file count. For
        // example, with 2 files a PNG becomes "B2.png" and the text gets "<IMG2>"; the captured
        // data after ";base64" and the remaining attributes go to the MoodleFile.
        for(MatchResult r: RegExp.findMatches("\\<img[^\\>]+src\\=\"data\\:image\\/([^\\;]+)\\;base64([^\"]+)\"([^\\>]*)>", text)) {
            String extension = r.group(1);
            String base64=r.group(2);
            String tags = r.group(3);
            String filename="B"+files.size()+"."+extension;
            s += text.substring(pos, r.start());
            s += "<IMG" + files.size() + ">";
            files.add(new MoodleFile(this, filename, base64, tags, true)); // base64 kodiert!
            pos = r.end();
        }
        s += text.substring(pos);
        text = s;

        setHTMLnode(new HTMLmain(text, HTMLPARSEMODE.XML));
    }

    // The copy keeps the parent reference and gets id 0 from the constructor. Its text is passed
    // through setText again, and each file is cloned.
    @Override
    public MoodleText clone() {
        MoodleText ret = new MoodleText(parent);
        ret.format = format;
        ret.setText(getText());
        for (MoodleFile f : files) {
            ret.files.add(f.clone());
        }
        return ret;
    }

    // Unlike clone(), text is copied verbatim without re-normalising (its tree is parsed again when
    // needed), and the file copies are re-parented to the new text so that the JPA mapping holds.
    public MoodleText clone(Question parent, boolean cloneID) {
        MoodleText ret = new MoodleText(parent);
        ret.format = format;
        ret.text = text;
        ret.htmlnode = null;
        for (MoodleFile f : files) {
            MoodleFile nf = f.clone();
            ret.files.add(nf);
            nf.setParent(ret);
        }
        // Without cloneID the copy keeps the id 0 set by the constructor.
        if (cloneID) {
            ret.id = id;
        }
        return ret;
    }

    public MoodleText clone(Question parent) {
        return this.clone(parent, false);
    }

    // Reads the LeTTo XML form written by toLettoXML: it takes the id and format attributes and
    // ignores art. Every child is offered to LettoImportCData with the current text, and "file"
    // children become files. ini is not called, so format stays empty unless the attribute is
    // present.
    public MoodleText(Question parent, Node n) {
        this.parent = parent;
        NamedNodeMap attr_list = n.getAttributes();
        for (int i = 0; i < attr_list.getLength(); i++) {
            if (attr_list.item(i).getNodeType() == Node.ATTRIBUTE_NODE) {
                String name = attr_list.item(i).getNodeName();
                String value = attr_list.item(i).getNodeValue();
                switch (name) {
                    case "id":
                        this.id = Long.parseLong(value);
                        break;
                    case "format":
                        this.format = value;
                        break;
                    case "art":
                        break;
                }
            }
        }
        NodeList c = n.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node quest = c.item(i);
            setText(LettoImportCData(getText(), quest, "inhalt"));
            if (quest.getNodeName().equals("file") && n.getNodeType() == Node.ELEMENT_NODE) {
                files.add(new MoodleFile(this, quest));
            }
        }
    }

    // Writes the stored text verbatim as an "inhalt" CDATA block, followed by each file. The extra
    // line breaks and indentation appear only when there are files.
    public String toLettoXML(int tabs, String textart) {
        String ret = "";
        ret = tab(tabs) + "<text art=\"" + textart + "\" id=\"" + id + "\"" + " format=\"" + format + "\">";
        if (files.size() > 0) ret += "\n" + tab(tabs + 1);
        ret += XMLCData(tabs, "inhalt", getText());
        if (files.size() > 0) ret += "\n";
        for (MoodleFile f : files) {
            ret += f.toLettoXML(tabs + 1);
        }
        if (files.size() > 0) ret += tab(tabs);
        ret += "</text>\n";
        return ret;
    }

    public String toXML(int t, String name, List<SubQuestion> questions, XMLMODE XMLmode) {
        return this.toXML(t, name, questions, XMLmode, -1);
    }

    // Renders the text for the given export mode. datasetNr -1 means no dataset, which matters for
    // the moodle and standard modes.
    public String toXML(int t, String name, List<SubQuestion> questions, XMLMODE XMLmode, int datasetNr) {
        String ret = "";
        ret = ret + tab(t) + "<" + name;
        if (this.format.length() > 0) ret += " format=\"" + format + "\"";
        ret += ">" + "\n";

        // Works on clones so that export renaming does not touch the stored files. An empty name
        // becomes "bild<nr>." plus the file type. A name repeated from an earlier file gets a
        // prefix: a second "a.png" at index 1 becomes "bild1-a.png." plus the type.
        Vector<MoodleFile> moodlefiles = new Vector<>();
        int nr = 0;
        for (MoodleFile f : files) {
            f = f.clone();
            moodlefiles.add(f);
            boolean dop = false;
            for (int j = 0; j < nr; j++) {
                if (f.getFilename().equals(files.get(j).getFilename())) dop = true;
            }
            if (f.getFilename().length() < 1) {
                f.setFilename("bild" + nr + "." + f.getFileType());
            } else if (dop) {
                f.setFilename("bild" + nr + "-" + f.getFilename() + "." + f.getFileType());
            }
            nr++;
        }

        String s = "";
        // For the Moodle and standard formats, PDF copies are converted to SVG, falling back to a
        // JPG of the first page, and renamed with their own counter starting at 1, for example
        // "bild1.svg".
        if (XMLmode == XMLMODE.moodle || XMLmode == XMLMODE.standard) {
            nr = 0;
            for (MoodleFile f : moodlefiles) {
                if (f.getFileType().equals("pdf")) {
                    String bild = Cmd.convertPDFtoSVG(f.getImage().getInhaltImg());
                    if(bild == null) {
                        f.setFilename("bild" + (++nr) + ".jpg");
                        f.getImage().setInhaltImg(Cmd.pdftojpgB64(f.getImage().getInhaltImg(), 0), true);
                    } else {
                        f.setFilename("bild" + (++nr) + ".svg");
                        f.getImage().setInhaltImg(bild, true);
                    }
                }
            }
        }
        switch (XMLmode) {
            case letto:
            case sql:
                // bei einer Berechnungsfrage innerhalb einer Lückentextfrage wird ohne Frage exportiert
                if (parent.getQuestionType() == QuestionType.MoodleClozeCalc) {
                    s = getHTMLnode().toString(HTMLMODE.XML, getLettoFiles(), null, -1);
                } else {
                    s = getHTMLnode().toString(HTMLMODE.XML, getLettoFiles(), parent, -1);
                }
                // Empty output is written as a self-closing text element instead of an empty CDATA
                // block.
                if (s.length() < 1) ret += tab(t + 1) + "<" + "text/>" + "\n";
                else {
                    ret = ret + XMLCData(t + 1, "text", s);
                }
                break;
            case moodle:
                s = getHTMLnode().toString(HTMLMODE.XML, getLettoFiles(), parent, -1);
                // bei Berechnungsfragen innerhalb von Lückentextfragen werden die Variablen durch ihre Werte ersetzt
                if (parent.getQuestionType() == QuestionType.MoodleClozeCalc && datasetNr > -1) {
                    // Each {key} is replaced through replaceAll, so the variable value is used as
                    // a regex replacement string.
                    for (String key : parent.getVars().keySet()) {
                        s = s.replaceAll("\\{" + key + "\\}", parent.getVars().getString(key));
                    }
                }
                if (s.length() < 1) ret += tab(t + 1) + "<" + "text/>" + "\n";
                else {
                    ret += XMLCData(t + 1, "text", s);
                }
                break;
            case standard:
                s = getHTMLnode().toString(HTMLMODE.XHTML, getLettoFiles(), parent, datasetNr);
                ret += XMLXHTML(t + 1, "text", s);
                break;
        }
        // The Moodle and standard formats write only the renamed copies that the tree actually
        // references; sql and letto write all stored files.
        if (XMLmode == XMLMODE.moodle || XMLmode == XMLMODE.standard) {
            ret += XMLFiles(t + 1, getMoodleImages(moodlefiles), XMLmode);
        } else {
            if(XMLmode==XMLMODE.sql) ret += XMLFilesSQL(t +1, files);
            else ret += XMLFiles(t + 1, files, XMLmode);
        }
        ret += tab(t) + "</" + name + ">" + '\n';
        return ret;
    }

    // Renders with a fresh GUI-mode parse of the stored text. If this text has no files but the
    // parent's question text does, those files are borrowed for the duration of the call, so
    // placeholders resolve to the question's images. The field is then set back.
    public String toTEX(TexPrintContext context) {
        List<MoodleFile> sf = files;
        if (files.size() == 0 && parent.getQuestionText().getFiles().size() > 0) {
            files = parent.getQuestionText().getFiles();
        }
        // Lets each file prepare its image for the print context before rendering.
        for(MoodleFile file : files)
            file.tmpimg(context);
        HTMLmain n = new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI);
        HTMLMODE htmlMode = context.getMode().getPrintmode().getHTMLMODE();
        // The HTMLMODE obtained from the print mode is given the context here, before it is used.
        htmlMode.context = context;
        String ret = n.toString(htmlMode, getLettoFiles(), parent, parent.getMVars(), true);
        files = sf;
        return ret;
    }

    public String CheckQuestion(List<LettoSubQuestion> subquestions) {
        return getHTMLnode().CheckQuestion(subquestions);
    }

    // Appends the file and puts its placeholder at the start of the text. For example, with 3
    // files the new one gets index 3 and the text begins with "<IMG3><br>".
    public void addfilefirst(MoodleFile file) {
        files.add(file);
        setText("<IMG" + (files.size() - 1) + "><br>" + getText());
        parent.setChanged();
    }

    public void addfile(MoodleFile file) {
        files.add(file);
        parent.setChanged();
    }

    // Returns null for an index at or past the end; a negative index reaches List.get.
    public MoodleFile getfile(int nr) {
        return nr < files.size() ? files.get(nr) : null;
    }

    public int getFilesSize() {
        return files.size();
    }

    public void removeFile(MoodleFile f) {
        files.remove(f);
        parent.setChanged();
    }

    // Later files move down one index while the text is left as it is, so a higher "<IMGn>" now
    // resolves to the following file.
    public void removeFile(int nr) {
        files.remove(nr);
        parent.setChanged();
    }

    // Asks the tree which of the given files the text references and keeps only the MoodleFile
    // instances among them.
    private Vector<MoodleFile> getMoodleImages(Vector<MoodleFile> f) {
        Vector<LettoFile> fl = new Vector<>();
        for (MoodleFile mf : f) fl.add(mf);
        Vector<LettoFile> retl = new Vector<>();
        getHTMLnode().getImages(retl, fl);

        Vector<MoodleFile> ret = new Vector<>();
        for (LettoFile lf : retl) {
            if (lf instanceof MoodleFile) ret.add((MoodleFile) lf);
        }
        return ret;
    }

    public void getImages(List<Image> images) {
        for (MoodleFile f : files) {
            images.add(f.getImage());
        }
    }

    public String getText() {
        return text;
    }

    // Returns the text escaped for JavaScript. For the first text of a cloze question, the
    // parent's text with answers is used instead of the stored text.
    public String getTextEditor() {
        if (parent == null) return StringEscapeUtils.escapeJavaScript(text);
        else {
            String txt;
            if (parent.getQuestionType() == QuestionType.MoodleCloze && parent.getMoodleTexte().indexOf(this) == 0) {
                txt = parent.getTextWithAnswers();
            } else txt = text;
            return StringEscapeUtils.escapeJavaScript(txt);
        }
    }

    // For the first text of a cloze question, the argument is ignored: questionText is handed to
    // the parent, which rebuilds its subquestions and returns the text to store.
    public void setTextEditor(String txt) {
        if (parent.getQuestionType() == QuestionType.MoodleCloze && parent.getMoodleTexte().indexOf(this) == 0) {
            txt = questionText;
            String text = parent.setSubQuestionsFromText(txt);
            setText(text);
        } else {
            setText(txt);
        }
    }

    // Stores the string as it is, without normalisation, without a change mark and without
    // clearing htmlnode, so the cached tree may still belong to the earlier text.
    public void setText1(String text) {
        this.text = text;
    }

    // Trims the input, collapses runs of "$" to one ("a $$x$$ b" becomes "a $x$ b") and turns
    // "&deg;" into "°". It then parses the result and stores its GUI serialisation. The change
    // check compares the old stored text with this pre-parse string.
    public void setText(String text) {
        String oldtext = this.text;
        text = text.trim();
        if (text.length() >= 0) {
            text = text.replaceAll("\\$\\$*", "\\$");
            text = text.replaceAll("&deg;", "°");

            htmlnode = new HTMLmain(text, HTMLPARSEMODE.GUI);
            this.text = htmlnode.toString(HTMLMODE.GUI, null, null, -1);
        }
        if (oldtext == null) {
            parent.setChanged();
            return;
        }
        if (!oldtext.equals(text) && parent != null) parent.setChanged();
    }

    // Rebuilds the tree lazily, also rewriting text to its normalised form without marking a
    // change. It returns a clone, so rendering by callers never alters the cache.
    private HTMLmain getHTMLnode() {
        if (htmlnode == null) {
            htmlnode = new HTMLmain(text, HTMLPARSEMODE.GUI);
            text = htmlnode.toString(HTMLMODE.GUI, null, null, -1);
        }
        return htmlnode.clone();
    }

    // Stores a clone of the tree, derives text from it, and marks the parent changed only when the
    // text differs.
    private String setHTMLnode(HTMLmain h) {
        String oldtext = text;
        htmlnode = h.clone();
        text = htmlnode.toString(HTMLMODE.GUI, null, null, -1);
        if (!oldtext.equals(text) && parent != null) parent.setChanged();
        return getText();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
        if (id == 0) files.forEach(f -> f.setId(0)); // bei ID 0 auch die IDs der Dateien zurücksetzen
    }

    public List<MoodleFile> getFiles() {
        return files;
    }

    // Builds a new list typed as LettoFile that holds the same file objects, in the same order, as
    // required by the HTMLmain rendering calls.
    public List<LettoFile> getLettoFiles() {
        List<LettoFile> f = new ArrayList<>();
        for (MoodleFile m : this.getFiles())
            f.add(m);
        return f;
    }

    public void setFiles(List<MoodleFile> files) {
        this.files = files;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return "MoodleText[" +
                "text=" + getText() +
                ", files=" + Question.getListString(files) +
                ", format=" + format +
                ']';
    }

    // Delegates to the parent, so a text without a parent cannot record changes this way.
    @Override
    public void setChanged() {
        parent.setChanged();
    }

    // Result of an import: msg is a message for the user, and insGui is the placeholder text to
    // insert in the editor when a new image was appended.
    public class ImportInfo {
        private String msg = "";
        private String insGui = "";

        public ImportInfo() {
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getInsGui() {
            return insGui;
        }

        public void setInsGui(String insGui) {
            this.insGui = insGui;
        }
    }

    // Reads the file's bytes and decides whether it is an image from its extension; pdf counts as
    // an image here.
    public ImportInfo importFile(File importFile, int imgNr) {
        byte[] file = Cmd.LoadImageByte(importFile.getAbsolutePath());
        boolean isImage = Cmd.checkFileTyp(importFile, new String[]{"jpg", "pdf", "png", "svg", "gif", "bmp"});
        return importFile(file, imgNr, isImage, importFile.getName());
    }

    // A non-image is appended as a plain file and gets no placeholder. An image with imgNr below 0
    // is appended and its "[IMGn]" tag is returned; otherwise imgNr selects an existing file whose
    // name and content are replaced.
    public ImportInfo importFile(byte[] fileContent, int imgNr, boolean isImage, String name) {
        ImportInfo ret = new ImportInfo();
        if (!isImage) {
            int ImgNr = getFilesSize();
            addfile(new MoodleFile(this));
            getfile(ImgNr).setFilename(name);
            getfile(ImgNr).getImage().setInhaltImg(fileContent);
            ret.setMsg("Datei zu Letto-Files hinzugefügt");
        } else {
            if (imgNr < 0) {
                imgNr = getFilesSize();
                addfile(new MoodleFile(this));
                ret.setInsGui("[IMG" + imgNr + "]");
            }
            String typ = Cmd.getFileTyp(name);
            // PDFs are stored as SVG with ".svg" appended to the name, e.g. "a.pdf" becomes
            // "a.pdf.svg"; if the conversion fails, the PDF itself is stored.
            if (typ.toLowerCase().equals("pdf")) {
                byte[] svg = Cmd.convertPDFtoSVG(fileContent);
                if (svg == null) {
                    getfile(imgNr).setFilename(name);
                    getfile(imgNr).getImage().setInhaltImg(fileContent);
                    ret.setMsg("PDF konnte nicht in SVG umgewandelt werden");
                } else {
                    getfile(imgNr).getImage().setInhaltImg(svg);
                    getfile(imgNr).setFilename(name + ".svg");
                }
            } else {
                getfile(imgNr).setFilename(name);
                getfile(imgNr).getImage().setInhaltImg(fileContent);
            }
        }
        return ret;
    }

    // Previews file nr and records "[IMGnr]" as its tag.
    public void setPreview(int nr) {
        imgPrev = new Preview(this, nr);
        imgKennung = "[IMG" + nr + "]";
    }

    public void setPreview(MoodleFile img, String imgKennung) {
        imgPrev = new Preview(img);
        this.imgKennung = imgKennung;
    }

    public void setPreview(FileDTO fileDTO, String imgKennung) {
        imgPrev = new Preview(fileDTO);
        this.imgKennung = imgKennung;
    }

    public void clearPreview() {
        imgPrev = null;
        imgKennung = "";
    }

    // Returns false only when a preview exists and its tag equals the given one. For example, a
    // preview of "[IMG1]" asked about "[IMG2]" returns true.
    public boolean isChanged(String imgKennung) {
        if (imgPrev == null) return true;
        if (this.imgKennung != null && this.imgKennung.equals(imgKennung)) return false;
        return true;
    }

    // Returns true when the previewed image has non-empty JavaScript; a missing preview or any
    // exception along the chain returns false.
    public boolean isFreehand() {
        if(imgPrev==null) return false;
        try {
            return !imgPrev.getFile().getImage().getJavascript().isEmpty();
        } catch (Exception e) {
        }
        return false;
    }

    // Returns the file at the preview's selected index, or null when nothing is selected or the
    // index is out of range.
    public MoodleFile getFreihand() {
        int selImage = imgPrev != null ? imgPrev.getSelImage() : -1;
        try {
            return selImage >= 0 ? files.get(selImage) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Handles the result chosen in the freehand dialog: the returned file replaces the file at the
    // selected index, and the "preView" and "msg" components are refreshed. Any exception shows an
    // error message instead.
    public void getFreehandImage(SelectEvent event) {
        try {
            MoodleFile f = (MoodleFile) event.getObject();
            if (f == null) return;
            int selImage = imgPrev != null ? imgPrev.getSelImage() : -1;
            if (selImage >= 0) {
                files.set(selImage, f);
            }
            String[] upd = {"preView","msg"};
            PrimeFaces.current().ajax().update(Arrays.asList(upd));
        } catch (Exception e) {
            Msg.err("Fehler beim Speichern der Grafik", "");
        }
    }

    // Opens the modal 800×500 freehand dialog, but only when getFreihand finds a selected image.
    public void openFreehandDialog() {
        if(getFreihand()==null) {
            Msg.err("Kein Bild gesetzt!","Die Grafik kann nicht bearbeitet werden");
            return;
        }
        Map<String, Object> options = new HashMap<>();
        options.put("modal", true);
        options.put("width", 800);
        options.put("height", 500);
        options.put("contentWidth", "100%");
        options.put("contentHeight", "100%");
        options.put("headerElement", "customheader");
        PrimeFaces.current().dialog().openDynamic("/makeLetto/dialoge/freihandDialog", options, null);
    }

    public Question getParent() {
        return parent;
    }

    public void setParent(Question parent) {
        this.parent = parent;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public Preview getImgPrev() {
        return imgPrev;
    }

    public void setImgPrev(Preview imgPrev) {
        this.imgPrev = imgPrev;
    }

    public String getImgKennung() {
        return imgKennung;
    }

    public void setImgKennung(String imgKennung) {
        this.imgKennung = imgKennung;
    }
}
