/*
 * Session-scoped JSF bean that manages the files attached to a question's text. It selects the
 * first image for preview when a question is loaded, appends uploaded files, swaps the contents of
 * the selected file, and deletes files while renumbering the [IMGn] tags in the text. Upload and
 * change both go through loadFromUploadEvent, which reads the stream into a byte array and derives
 * the lower-cased extension from the filename. The fields question, selectedFile and img are
 * shared state, so load must run before the other methods. changeFile only works when selectedFile
 * is an element of the question text's file list.
 */
package melnoRa.dialoge;

import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.enums.Breite;

import daten.database.BildAngaben;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.file.UploadedFile;

/**
 * FilesBean
 * Verwaltet Question-Files und Bilder.
 */
@Named("files")
@SessionScoped
public class FilesBean implements Serializable {
    private static final long serialVersionUID = -1L;

    /**
     * Receives the edited question after changeFile has replaced a file.
     */
    @Inject
    private LettoWeb moodleWeb;

    //Connection with Database
    @PersistenceContext
    private EntityManager em;
    /**
     * Brackets the merge of a newly uploaded file in uploadFile.
     */
    @Resource
    private UserTransaction utx;

    //Question
    private Question question;
    /**
     * Markup built by getImageWeb at 100 percent width for the image currently shown; empty string
     * when no image is shown.
     */
    private String img = "";

    //Text in Question
    private String text;

    /**
     * File that changeFile replaces and deleteFile re-points after a removal; null when nothing is
     * selected.
     */
    private MoodleFile selectedFile;

    @PostConstruct
    public void init() {
    }

    /**
     * Initialisiere Daten zum Verwalten und Übernehme Daten aus der übergebenen Question
     * @param q - Question aus der Datenbank
     */
    public void load(Question q) {
        setQuestion(q);
        // Reset first so the preview and selection of a previously loaded question do not carry
        // over.
        img = "";
        selectedFile = null;
        // Only the first attached file is checked; if it is not an image type, img stays empty and
        // nothing is selected, even when later files are images.
        if (q.getQuestionText().getFiles().size() > 0) {
            if (checkImg(q.getQuestionText().getFiles().get(0))) {
                img = q.getQuestionText().getFiles().get(0).getImageWeb(new BildAngaben(100.0, Breite.Prozent),true);
                selectedFile = q.getQuestionText().getFiles().get(0);
            }
        }
    }

    /**
     * Shows a preview in the parent text of the clicked row's file.
     */
    public void onRowSelect(SelectEvent event) {
        MoodleFile f = (MoodleFile) event.getObject();
        // The if below is the body of this one, so the file needs an image object and also a
        // filename ending in one of the seven listed types; otherwise the selection does nothing
        // here.
        if(f.getImage() != null)
        if (Cmd.checkFileTyp(new File(f.getFilename()),
                new String[]{"jpeg", "jpg", "pdf", "png", "svg", "gif", "bmp"})) {
            f.getParent().setPreview(f, f.getFilename());
        }
    }

    /**
     * Datei aus der Liste entfernen, Tag entfernen und in späteren Files die Tag-Nummer neu setzen
     * @param f - zu löschende MoodleFile
     */
    public void deleteFile(MoodleFile f) {
        MoodleText moodleText = f.getParent();
        List<MoodleFile> files = f.getParent().getFiles();
        // The list index doubles as the number in the file's [IMGx] tag in the text.
        int x = files.indexOf(f);
        // Brackets are escaped because replaceAll takes a regular expression.
        String imgStr = "\\[IMG"+x+"\\]";
        text = question.getQuestionText().getText();
        text = text.replaceAll(imgStr,"");
        // Renumbers in ascending order. For example, deleting index 1 of four files turns [IMG2]
        // into [IMG1] and then [IMG3] into [IMG2]. In descending order, the [IMG2] just created
        // from [IMG3] would be renamed again.
        for(int i = x+1; i<files.size(); i++) {
            text = text.replaceAll("\\[IMG"+i+"\\]", "[IMG" + (i-1) + "]");
        }
        // Removal comes after the loop because the loop bound files.size() must still count the
        // deleted file, so that the last tag is renumbered too.
        f.getParent().getFiles().remove(f);
        question.getQuestionText().setText(text);
        int anz = question.getQuestionText().getFiles().size();
        // Selects the file that moved into the freed slot, or the new last file. Deleting index 2
        // of three files gives anz=2, so x becomes 1; deleting the only file gives x=-1, which
        // clears the preview.
        if(x >= anz) x = anz-1;
        if(x>=0) {
            selectedFile = question.getQuestionText().getFiles().get(x);
            moodleText.setPreview(selectedFile, selectedFile.getFilename());
        } else {
            selectedFile = null;
            moodleText.clearPreview();
        }
        question.setChanged();
        // Runs the client-side delImageTag script after the server-side list and text are updated.
        PrimeFaces.current().executeScript("delImageTag();");
    }

    /**
     * Erstelle MoodleFile mit Daten des übergebenen InputStreams
     * @param input - InputStream mit Daten des gewünschtem MoodleFiles
     * @param size - Dateigröße, ermöglicht das Erstellen eines byte[] zum Speichern der ausgelesenen Daten
     * @param fileName - Dateiname, aus dem die Dateiendung bestimmt wird
     * @return - Neu entstandenes MoodleFile mit übergebenen Daten
     */
    private MoodleFile loadFromUploadEvent(InputStream input, long size, String fileName) {
        //Einlesen der Daten aus dem Stream
        try {
            // The buffer is sized from the declared upload size, cast to int.
            byte[] fileContent = new byte[(int) size];
            int read = 0;
            // Loops because one read call may return fewer bytes than requested; at end of stream
            // (n<0) it stops early, and the remaining bytes stay zero.
            while (read < fileContent.length) {
                int n = input.read(fileContent, read, fileContent.length - read);
                if (n < 0) break;
                read += n;
            }
            System.out.println(Datum.formatSimple(new Date()) + " - Bytestream gelesen");
            String ext = "";
            // The greedy .* makes the group the text after the last dot. For example,
            // "Bild.final.PNG" gives "png"; a name without a dot leaves ext empty.
            Pattern p = Pattern.compile(".*\\.([^\\.]+)$");
            Matcher m = p.matcher(fileName);
            if(m.find()) ext = m.toMatchResult().group(1).toLowerCase();
            MoodleFile f = new MoodleFile(null);
            f.setFilename(fileName);
            f.getImage().setInhaltImg(fileContent);
            f.setFileExtention(ext);
            System.out.println(Datum.formatSimple(new Date()) + " - MoodleFile mit Image");
            return f;
        } catch (IOException e) {
            System.out.println(Datum.formatSimple(new Date()) + " - FEHLER: Z.175");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ändere ausgewählte Datei
     * @param event - FileUploadEvent aus der View
     */
    public void changeFile(FileUploadEvent event) {
        MoodleFile f;
        //Getten der Daten und tausche diese in der ausgewählten Datei aus
        UploadedFile file = event.getFile();
        try {
            // A null result and an exception from opening the stream both end with the same error
            // message, and no file is changed.
            f = loadFromUploadEvent(file.getInputStream(), file.getSize(), file.getFileName());
            if(f==null) {
                System.out.println(Datum.formatSimple(new Date()) + " - Fehler beim Hochladen der Datei");
                Msg.err("Fehler beim Hochladen der Datei!", "");
                return;
            }
        } catch (IOException e1) {
            System.out.println(Datum.formatSimple(new Date()) + " - Fehler beim Hochladen der Datei");
            e1.printStackTrace();
            Msg.err("Fehler beim Hochladen der Datei!", "");
            return;
        }

        MoodleText moodleText = question.getQuestionText();
        question.setChanged(true);
        // Returns -1 when selectedFile is null or no longer in the list.
        int pos = moodleText.getFiles().indexOf(selectedFile);
        if(pos<0) {
            Msg.err("Datei wurde nicht gefunden","Abbruch");
            return;
        }
        System.out.println(Datum.formatSimple(new Date()) + " - MoodleFile anpassen");
        // The new file takes the old one's position, so its [IMGn] tag in the text still points to
        // it. The old file's width, alt, height, style, title and tag width are copied over so the
        // tag renders as before.
        MoodleFile old = moodleText.getFiles().remove(pos);
        f.setBreite(old.getBreite());
        f.setTagAlt(old.getTagAlt());
        f.setTagHeight(old.getTagHeight());
        f.setTagStyle(old.getTagStyle());
        f.setTagTitle(old.getTagTitle());
        f.setTagWidth(old.getTagWidth());
        moodleText.getFiles().add(pos,f);
        f.setParent(moodleText);
        System.out.println(Datum.formatSimple(new Date()) + " - " + moodleText.getFiles().size() + " Files an Frage angeschlossen");
        moodleText.setPreview(f, f.getFilename());
        moodleWeb.setQ(question);
    }

    /**
     * Füge die hochgeladene Datei zum Fragetext hinzu und speichere sie in der Datenbank
     * @param event - FileUploadEvent aus der View
     */
    public void uploadFile(FileUploadEvent event) {
        System.out.println(Datum.formatSimple(new Date()) + " - Start Bild hochladen");
        MoodleFile f;
        //Getten der Daten aus dem Upload
        UploadedFile file = event.getFile();
        try {
            f = loadFromUploadEvent(file.getInputStream(), file.getSize(),file.getFileName());
            if(f==null) {
                Msg.err("Fehler beim Hochladen der Datei!", "");
                return;
            }
        } catch (IOException e1) {
            Msg.err("Fehler beim Hochladen der Datei!", "");
            return;
        }
        //Datei an den Fragetext anhängen
        MoodleText moodleText = question.getQuestionText();
        // addfile appends the file, so it gets the next free index.
        f.setParent(moodleText);
        moodleText.addfile(f);
        selectedFile = f;
        Vector<String> fileTypes;
        fileTypes = new Vector<>(Arrays.asList("jpeg", "jpg", "pdf", "png", "svg", "gif", "bmp"));
        // Non-image files are still attached, but the preview is cleared and img is emptied.
        if(fileTypes.contains(f.getFileExtention())) {
            moodleText.setPreview(selectedFile, selectedFile.getFilename());
            Msg.info("Info","Image hinzugefügt");
        } else {
            img = "";
            moodleText.clearPreview();
            Msg.info("Info","Datei zu Letto-Files hinzugefügt");
        }
        try {
            // After the commit, question is re-read through f's parent chain and img is rebuilt
            // from the stored file.
            utx.begin();
            //Merge und Commit um Daten zu Objekten in der Datenbank anzuhängen
            em.merge(f);
            utx.commit();
            selectedFile = f;
            this.question = f.getParent().getParent();
            img = f.getImageWeb(new BildAngaben(100.0,Breite.Prozent),true);
        } catch (Exception ex) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e) {
            }
            Msg.err("Fehler beim Trennen von der Fragensammlung", "");
            ex.printStackTrace();
        }
    }

    /**
     * Prüfe ob eines der MoodleFile Bilder oder Vektorbilder enthält
     * @param f - Zu prüfendes MoodleFile
     * @return - False wenn keine Bild-Datei enthalten ist
     */
    public static boolean checkImg(MoodleFile f) {
        Vector<String> fileTypes;
        fileTypes = new Vector<>(Arrays.asList("jpeg", "jpg", "pdf", "png", "svg", "gif", "bmp"));
        return fileTypes.contains(f.getFileType());
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public MoodleFile getSelectedFile() {
        return selectedFile;
    }

    public void setSelectedFile(MoodleFile selectedFile) {
        this.selectedFile = selectedFile;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
