/*
 * Session-scoped JSF backing bean behind the main teaching pages. It turns a clicked navigation
 * TreeLink into the page to show and loads the class, subject or folder behind it. Users with
 * rights on a subject can add, rename, hide, move and delete links, folders and uploaded documents
 * in that subject's catalogue. Page changes go through setViewName, which normalizes the view path
 * and, when a bean name is given, pushes the previous ViewHistory onto viewStack; backToOldView,
 * reloadView and navigateForce later call callMethod on a recorded entry. Shared fields such as
 * klasse, folder, lk, courseName and individualBeurteilungen are filled by navigateTo and the
 * select methods and then read by the pages, so a selection must run before the page that shows
 * it. Most writes run between begin and commit on utx and roll back on any exception; running
 * tests and results go through the injected TestRunningHandler, and other beans are looked up by
 * name through CDI or EL.
 */
package letto;

import at.letto.beurteilung.service.BeurteilungConfigServiceDatabase;
import at.letto.beurteilung.service.BeurteilungService;
import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.testquestion.handler.SHOWMODE;
import at.letto.testquestion.handler.TestRunningHandler;
import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.Semestrierung;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityMember;
import daten.database.ActivityType;
import daten.database.Beurteilung;
import daten.database.BeurteilungsartGlobal;
import daten.database.Dokument;
import daten.database.InetLink;
import daten.database.Klasse;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestVersuch;
import daten.database.User;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.components.Navigation;
import letto.components.TreeLink;
import letto.components.ViewHistory;
import letto.config.BewertungsConfigHandler;
import letto.config.KlassenConf;
import letto.config.SchuleConf;
import letto.config.UserBean;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.login.UserImport;
import letto.service.ErgebisAnonym;

import melnoRa.dialoge.ConfigBean;
import melnoRa.dialoge.CreateTest;
import melnoRa.neu.TestTree;
import melnoRa.neu.TestTreeNode;
import melnoRa.neu.TreeBean;

import org.primefaces.PrimeFaces;
import org.primefaces.event.DragDropEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.file.UploadedFile;

@Named("moodle")
@SessionScoped
public class moodle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * JPA context for every query and merge in this bean; queries here run without begin/commit,
     * while writes are wrapped in a transaction on utx.
     */
    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    /**
     * Injected Login; its getUser() decides the rights checks, the student and teacher branches,
     * and the user parameter of the grade and attempt queries.
     */
    @Inject
    private Login l;

    /**
     * Holds the loaded test and the current attempt; navigateTo checks it before every navigation
     * so that an unfinished attempt is saved or confirmed first.
     */
    @Inject
    private TestRunningHandler trApi;

    /**
     * Read by key for image, maximaPath, moodle.mac and angezeigteBeurteilungen.
     */
    @Inject
    private ConfigBean conf;

    @Inject
    private ConfigApplication confApplication;

    @Inject
    private KlassenConf klassenConf;

    /**
     * HTML img tag with the configured image embedded as a base64 data URI; built in init and
     * refreshImage.
     */
    private String serverIcon="";

    /**
     * Navigation tree of the logged-in user, created in init only when the user has an id above 0,
     * and again in refreshNavigation; getPath and getActivityPath calls need it to exist.
     */
    private Navigation nav;
    /**
     * Link shown as selected in the navigation; it is changed through setCurrentTreeLink, except
     * in the makeletto cases of navigateTo, which assign it directly.
     */
    private TreeLink currentTreeLink;
    private TreeLink oldTreeLink;

    /**
     * Heading text of the page, e.g. Klasse K, subject G and school year S give "K -- G( S  )".
     */
    private String courseName;
    /**
     * While true, the class overview built in navigateTo keeps only subject entries the user owns,
     * is an accepted foreign teacher in, or has grades in.
     */
    private boolean editCourse=false;
    /**
     * Set only when the last results page was for an anonymous test, null otherwise;
     * downloadAnonymeBefragung needs it to be non-null.
     */
    private ErgebisAnonym erg=null;
    private boolean fullScreen=false;
    private boolean edit=false;
    //--------------------- Klasse --------------------------
    private Klasse klasse;
    /**
     * Container whose children the folder page lists: either a LehrerKlasse at the top of a
     * subject catalogue or an Activity folder; create, import and drop actions add into it.
     */
    private Activities folder;
    /**
     * Subject entry whose statistics showKompetenz and showErgebnisse compute; set by
     * showErgebnisse(LehrerKlasse) and selectGegenstand.
     */
    private LehrerKlasse lk;
    //--------------------- Dialoge Strings ---------------------
    private String string1;      // TextBox in Dialogen
    private String string2;      // TextBox in Dialogen
    /**
     * Cleared at the start of importDocument and set there when an upload is too large.
     */
    private String error="";     // Fehlermeldung

    /**
     * Activity chosen for the rename dialog through setActivityName or for selectAct;
     * changeActivityName writes string1 into it.
     */
    private Activity activity;

    /**
     * Maps a LehrerKlasse id to the activities the current student has grades for, from individual
     * and class grades; built only for students by selectGegenstand and selectKlasse.
     */
    private HashMap<Integer,List<Activity>> individualBeurteilungen = new HashMap<>();

    /**
     * Link held back while the abort question for a running test is shown; navigateForce follows
     * it.
     */
    private TreeLink followLink;

    /**
     * Subject entries of the class overview, padded with empty LehrerKlasse objects; an index in
     * this list is the lk number inside the client ids that importDocument and onActivityDrop
     * parse.
     */
    private List<LehrerKlasse> gegenstandsModel;

    //------------------------ Statistik ---------------------
    private StatistikInfo statistik = new StatistikInfo();

    /**
     * Maps a test activity id to the user's attempt for it; filled only for school years marked
     * isImmerGueltig when a folder or subject entry is opened.
     */
    private HashMap<Integer,TestVersuch> versucheInFolder;

    /**
     * Path of the page to include, in the normalized form that setViewName produces, such as
     * letto/views/uebersicht.xhtml.
     */
    private String viewName = "letto/views/uebersicht.xhtml";
    /**
     * When true and the user is not a student, the class overview drops subject entries that do
     * not belong to the user; changeOwnDataMode toggles it and rebuilds the page.
     */
    private boolean ownData = true;

    /**
     * History entry for the page now shown; setViewName pushes it onto viewStack before replacing
     * it, unless the bean name is empty.
     */
    private ViewHistory currentView = null;
    private Stack<ViewHistory> viewStack;

    private StudentDto schuelerErgebnisse;

    // Klassenname als key der Map
    private Map<String, List<LehrerKlasse>> beurteilungenFaecher;

    /**
     * Maps a LehrerKlasse id to a tree of all its nested activities; rebuilt each time a Klasse
     * link is opened.
     */
    private HashMap<Integer,TestTreeNode> onlineTests;

    private TestTreeNode selectedTestNode;




    /**
     * i is never changed, so the loop condition stays true, this call never returns, and it keeps
     * the calling thread busy.
     */
    public void  endlos() {
        int i=2;
        double x=3.24512313;

        // startet einen Spin als Endlosschleife
        while (i>0) {
            x=x*Math.PI;
        }
    }

    /**
     * Action for navigation links; the empty outcome keeps JSF on the same page while navigateTo
     * swaps the included view.
     */
    public String followLink(TreeLink l) {
        navigateTo(l, false);
        return "";
    }


    /**
     * Builds the competency report text for lk from the options in statistik and shows it on the
     * statistik page; lk must be set first, e.g. by showErgebnisse(LehrerKlasse).
     */
    public String showKompetenz() {
        statistik.ergText = (new CalcErgebnisse(lk,em)).showKompetenzen(statistik.komp,statistik.mode,statistik.sel,statistik.sort).txt;
        setViewName("statistik", "moodle", "showKompetenz", (Object[]) null);
        return "";
    }


    /**
     * When sel is set, CalcErgebnisse gets null instead of statistik.mode; otherwise it gets the
     * chosen mode.
     */
    public String showErgebnisse() {
        BeurteilungsartGlobal mode = statistik.sel?null:statistik.mode;
        statistik.ergText = (new CalcErgebnisse(lk,em)).showErgebnisse(mode).txt;
        setViewName("noten", "moodle", "showErgebnisse", (Object[]) null);
        return "";
    }

    /**
     * Dialog action that needs both string1 (name) and string2 (address) to be non-empty; it
     * clears both afterwards so the dialog opens empty next time.
     */
    public String newLink() throws Exception {
        if (string1.length()==0||string2.length()==0) return "";
        createLink(string1, string2);
        string1=""; string2="";
        return "";
    }


    /**
     * Creates a folder named string1 in the current container; an empty name does nothing, and the
     * field is cleared after creation.
     */
    public String newFolder() throws Exception {
        if (string1.length()==0) return "";
        createFolder(string1);
        string1="";
        return "";
    }

    public void changeFullScreen() {
        fullScreen=!fullScreen;
    }

    public void changeEditMode() {
        this.editCourse = !this.editCourse;
    }

    public String getEditMode() {
        return editCourse?"Bearbeiten ausschalten":"Bearbeiten einschalten";
    }

    // ob der Benutzer im Gegenstand der Aktivitäten Rechte hat (Lehrer oder eingetragener Fremdlehrer)
    public boolean hatRechte(Activities f) {
        // Needs a non-null container that has a LehrerKlasse; any result of checkRechte other than
        // keineRechte counts as allowed.
        return f!=null && f.getLehrerKlasse()!=null && f.getLehrerKlasse().checkRechte(l.getUser())!=LehrerKlasse.KatalogRechte.keineRechte;
    }

    // ob der Benutzer in einem der Gegenstände der Klassenübersicht Rechte hat
    public boolean isRechteInKlasse() {
        // False while no class overview has been built (gegenstandsModel is null); otherwise true
        // as soon as one entry passes hatRechte.
        return gegenstandsModel!=null && gegenstandsModel.stream().anyMatch(this::hatRechte);
    }


    // Entfernt die Activity aus dem ActivityMember und löscht ihn, wenn er leer ist
    public void delActivityMember(ActivityMember t, Activity a, EntityManager em) {
        // Does not begin or commit a transaction, so the caller must have one open on the em it
        // passes; the member is removed once its last activity is gone.
        t.getActivities().remove(a);
        if (t.getActivities().size()==0)
            em.remove(t);
        else
            em.merge(t);
    }

    /**
     * Deletes an activity that has no children, after a rights check on its own subject entry;
     * missing rights or remaining children are reported through Msg.err.
     */
    public String deleteActivity(Activity a) {
        LehrerKlasse lk = a.getLehrerKlasse();
        LehrerKlasse.KatalogRechte r = lk.checkRechte(l.getUser());
        if (r==LehrerKlasse.KatalogRechte.keineRechte) {
            Msg.err("Sie haben keine Rechte zum Löschen dieses Tests!","");
            return "";
        }

        // Children are checked before the transaction starts, so a non-empty folder is refused
        // without touching the database.
        if (a.getActivities().size()>0) {
            Msg.err("Dieser Ordner enthält noch Daten und kann somit nicht gelöscht werden!", "Entfernen Sie vor dem Löschen alle Einträge.");
            return""; // Ordner darf nicht gelöscht werden
        }

        try {
            utx.begin();

            if (a.isFolder()&&a.getActivities().size()>0) {
                return "";
            }
            // A document activity is also removed from the Dokument's own activity list, because
            // importDocument lets several activities share one Dokument through its MD5 lookup.
            if (a.isDokument()) {
                Dokument d=a.getDokument();
                d.getActivities().remove(a);
                if (d.getActivities().size()==0) {
                }
            }
            // The parent's list is updated first, so the parent no longer refers to the row
            // removed next.
            a.getParent().getActivities().remove(a);
            // em.remove accepts only a managed entity, so the possibly detached activity is merged
            // first and the copy returned by merge is removed.
            a = em.merge(a);
            em.remove(a);

            // abspeichern
            utx.commit();

            // After commit, klasse and folder are fetched again by id so the pages show the list
            // without the deleted entry.
            klasse= reload(klasse);
            if (folder!=null) folder = reload(folder);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {}
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Adds an InetLink activity to folder, which must be a LehrerKlasse or an Activity folder on
     * which the user has rights; without rights nothing happens.
     */
    public void createLink(String name, String link) throws Exception {
        if (!hatRechte(folder)) return;
        if (link.startsWith("http")==false) link = "http://"+link;

        try {
            utx.begin();

            InetLink l = new InetLink();
            l.setLink(link);


            Activity a = new Activity();
            // getSingleResult throws unless exactly one ActivityType has this name; that exception
            // lands in the catch and rolls back.
            ActivityType type = (ActivityType)em.createNamedQuery("ActivityType.find").setParameter("name", "InetLink").getSingleResult();
            a.setActivityType(type);
            a.setName(name);
            a.setVisible(true);
            // Only the back reference that matches the container's kind is set here: parent folder
            // for an Activity, LehrerKlasse for a subject entry.
            if (folder instanceof Activity)
                a.setParentFolder((Activity)folder);
            else
            if (folder instanceof LehrerKlasse)
                a.setLehrerKlasse((LehrerKlasse)folder);

            // Link and activity refer to each other, so both sides are set before the merge.
            l.setActivity(a);
            a.setLinks(l);
            // die gespeicherte Activity (mit Id) in die Liste, die auch die Klassenübersicht zeigt
            folder.getActivities().add(em.merge(a));
            // The field is replaced by the copy that merge returns.
            folder = em.merge(folder);

            // klasse is fetched again inside the transaction so the class overview sees the new
            // entry.
            klasse= Klasse.find(klasse.getId(), em);

            // abspeichern
            utx.commit();

        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {}
            e.printStackTrace();
        }
    }

    /**
     * Same steps as createLink, with the Folder type and no InetLink.
     */
    public void createFolder(String name) throws Exception {
        if (!hatRechte(folder)) return;
        try {
            utx.begin();

            Activity a = new Activity();
            ActivityType type = (ActivityType)em.createNamedQuery("ActivityType.find").setParameter("name", "Folder").getSingleResult();
            a.setActivityType(type);
            a.setName(name);
            a.setVisible(true);
            if (folder instanceof Activity)
                a.setParentFolder((Activity)folder);
            else
            if (folder instanceof LehrerKlasse)
                a.setLehrerKlasse((LehrerKlasse)folder);

            // die gespeicherte Activity (mit Id) in die Liste, die auch die Klassenübersicht zeigt
            folder.getActivities().add(em.merge(a));
            folder = em.merge(folder);


            // Klasse neu aktualisieren ...
            klasse= Klasse.find(klasse.getId(), em);


            // abspeichern
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {}
            e.printStackTrace();
        }
    }


    /**
     * Stores an uploaded file as a Dokument activity; the target is folder, or on the class
     * overview the subject entry at the lk index found in the upload component's client id.
     */
    public void importDocument(FileUploadEvent event) throws Exception {
        error="";
        Activities imp=folder;
        // auf der Klassenübersicht gilt der Gegenstand, unter dem hochgeladen wurde (Index in gegenstandsModel)
        Pattern p = Pattern.compile("(?<view>\\w+):(lk:(?<lk>\\d+):)?(act_List:(?<line>\\d+):)?(?<art>\\w+)");
        // Example: the client id form_uebersicht:lk:2:act_List:5:upload gives lk 2, so the file
        // goes to gegenstandsModel.get(2); an id without an lk part keeps folder as the target.
        String x = event.getComponent().getClientId();
        Matcher m1 = p.matcher(x);
        if (m1.matches() && m1.group("lk")!=null)
            imp = gegenstandsModel.get(Integer.parseInt(m1.group("lk")));
        if (!hatRechte(imp)) return;

        // The limit is 50,000,000 bytes: a file of exactly that size is accepted, while one byte
        // more sets error and stops before any transaction.
        if (event.getFile().getSize()>50*1000*1000) {		// (size is in byte
            error="Die Größe der Datei überschreitet 50MB. Sie können nur Dateien bis 50MB hochladen! Verwenden Sie stattdessen einen Link auf eine Datei in der Cloud (zB. Dropbox,...)";
            return;
        }

        try {
            // abspeichern
            utx.begin();
            UploadedFile file = event.getFile();

            Dokument d = new Dokument();
            d.setInhalt(file);

            // bei gleichem Dokument (gleiche MD5-Summe) muss kein doppelter Eintrag in Dokumente
            // gemacht werden
            Dokument d1 = Dokument.findMD5(d.getMd5(), em);
            // If a Dokument with the same MD5 exists, that one is used, so the content is stored
            // once and several activities can point to it.
            d = (d1!=null)?d1:d;


            Activity a = new Activity();
            ActivityType type = (ActivityType)em.createNamedQuery("ActivityType.find").setParameter("name", "Dokument").getSingleResult();
            a.setActivityType(type);
            a.setName(event.getFile().getFileName());
            a.setVisible(true);
            if (imp instanceof Activity)
                a.setParentFolder((Activity)imp);
            else
            if (imp instanceof LehrerKlasse)
                a.setLehrerKlasse((LehrerKlasse)imp);

            a.setDokument(d);
            // die gespeicherte Activity (mit Id) in die Liste, die auch die Klassenübersicht zeigt
            imp.getActivities().add(em.merge(a));
            imp = em.merge(imp);

            // abspeichern

            utx.commit();

            // Both cached objects are fetched again after commit so the pages list the new
            // document.
            klasse= reload(klasse);
            if (folder!=null) folder = reload(folder);

        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {}
            e.printStackTrace();
            // After a failed upload the whole bean state is reset by init, which also empties the
            // view history.
            init();
        }
    }

    /**
     * Renames activity to string1, the text prepared by setActivityName and edited in the dialog;
     * the rights check uses the activity's own LehrerKlasse.
     */
    public String changeActivityName() {
        LehrerKlasse lk = activity.getLehrerKlasse();
        LehrerKlasse.KatalogRechte r = lk.checkRechte(l.getUser());
        if (r==LehrerKlasse.KatalogRechte.keineRechte) {
            Msg.err("Sie haben keine Rechte zum Löschen dieses Tests!","");
            return "";
        }

        activity.setName(string1);
        try {
            utx.begin();
            em.merge(activity);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {}
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Looks the activity up by id and toggles its visibility; returns the visibility after the
     * toggle.
     */
    public boolean changeVisibilityById(int idActivity) {
        Activity act = Activity.find(idActivity, em);
        return changeVisibility(act);
    }

    public boolean changeVisibility(Activity a) {
        // The passed object is replaced by a fresh copy from em, so the toggle starts from the
        // stored value.
        a = Activity.find(a.getId(), em);
        try {
            utx.begin();
            a.setVisible(!a.isVisible());
            em.merge(a);
            utx.commit();
            // folder becomes the toggled entry's parent, so the page afterwards works on the
            // container that holds it.
            folder = a.getParent();

            // Überblick soll immer neu geladen werden ...
            if (folder instanceof LehrerKlasse) {
                // For a top-level entry the Klasse is selected again, which rebuilds courseName
                // and, for students, individualBeurteilungen.
                klasse = a.getLehrerKlasse().getKlasse();
                selectKlasse(klasse);
            }

        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {}
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
        return a.isVisible();
    }


    /**
     * Opens a subject catalogue: it sets the tree link, folder and lk to the entry and shows the
     * folder page; for students it then fills individualBeurteilungen from four queries.
     */
    public String selectGegenstand(LehrerKlasse lk) {
        setCurrentTreeLink(nav.getPath(lk));
        folder=lk;
        this.lk=lk;
        courseName=lk.getKlasse().getName()+" -- "+lk.getGegenstand().getName()+"( "+lk.getKlasse().getSchuljahr().getName()+"  )";
        setViewName("folder", "moodle", "selectGegenstand", param(lk));

        if (l.isSchueler()) {
            // Beurteilungen holen
            // lk, user und activity nicht null()
            List<Beurteilung> beurt = em.createQuery("select b from Beurteilung b join b.lehrerKlasse lk where lk = :lk and b.user = :user and b.activity is not null", Beurteilung.class).setParameter("lk",lk).setParameter("user",l.getUser()).getResultList();
            // This call starts a new map and the three later queries only add to it, so the map
            // ends up holding the union of all four results for this subject.
            setIndividualBeurteilungen(beurt);

            // Beurteilungen für Parent holen
            // par.lehrerKlasse = lk and b.activity is not null and par.user = :user)
            beurt = em.createQuery("select b from Beurteilung b join b.parent par join par.lehrerKlasse lk where lk = :lk and par.user = :user and b.activity is not null", Beurteilung.class).setParameter("lk",lk).setParameter("user",l.getUser()).getResultList();
            // Grades whose parent grade belongs to this user in this subject are added under their
            // own LehrerKlasse id.
            addIndividualBeurteilungen(beurt);

            // Class grades of this subject that have an activity are added without any user
            // filter, so every student sees those activities.
            String sql =  "select b from KlassenBeurteilung b join b.lehrerKlasse lk where lk = :lk and b.activity is not null";
            List<KlassenBeurteilung> kbeurt = em.createQuery(sql, KlassenBeurteilung.class).setParameter("lk",lk).getResultList();
            addKlassenBeurteilungen(kbeurt);

            sql =  "select b from KlassenBeurteilung b join b.parent par join par.lehrerKlasse lk where lk = :lk and b.activity is not null";
            kbeurt = em.createQuery(sql, KlassenBeurteilung.class).setParameter("lk",lk).getResultList();
            addKlassenBeurteilungen(kbeurt);
            }
        return "";
    }

    /**
     * Wraps its arguments into an array for history entries; a single Object[] argument comes back
     * as that same array, not wrapped, e.g. param(new Object[]{null}) gives {null}.
     */
    public static Object[] param(Object... par) {
        return par;
    }

    /**
     * Sets klasse and the heading; for students it rebuilds individualBeurteilungen across every
     * subject of the class, which is why navigateTo calls it before filtering the overview.
     */
    public String selectKlasse(Klasse k) {
        this.klasse=k;
        courseName=k.getName()+"( "+k.getSchuljahr().getName()+"  )";

        if (l.isSchueler()) {
            // Beurteilungen holen
            // lk, user und activity nicht null()
            String sql = "select b from Beurteilung b join b.lehrerKlasse lk " +
                         "where lk.klasse = :klasse and b.user = :user and b.activity is not null";
            List<Beurteilung> beurt = em.createQuery(sql, Beurteilung.class).
                                         setParameter("klasse",k).
                                         setParameter("user",l.getUser()).
                                         getResultList();
            setIndividualBeurteilungen(beurt);

            // Parent Beurteilungen aber keine KlassenBeurteilungen holen
            // par.lehrerKlasse = lk and b.activity is not null and par.user = :user)
            beurt = em.createQuery("select b from Beurteilung b join b.parent par join par.lehrerKlasse lk where lk.klasse = :klasse and par.user = :user and b.activity is not null and par.klassenBeurteilung is null", Beurteilung.class).setParameter("klasse",k).setParameter("user",l.getUser()).getResultList();
            // Unlike selectGegenstand, this query leaves out parent grades that belong to a class
            // grade (par.klassenBeurteilung set); class grades come from the two queries below.
            addIndividualBeurteilungen(beurt);

            // Klassenbeurteilungen
            sql =  "select b from KlassenBeurteilung b join b.lehrerKlasse lk where lk.klasse = :klasse and b.activity is not null";
            List<KlassenBeurteilung> kbeurt = em.createQuery(sql, KlassenBeurteilung.class).setParameter("klasse",k).getResultList();
            addKlassenBeurteilungen(kbeurt);

            // Parent Klassenbeurteilungen
            sql =  "select b from KlassenBeurteilung b join b.parent par join par.lehrerKlasse lk where lk.klasse = :klasse and b.activity is not null";
            kbeurt = em.createQuery(sql, KlassenBeurteilung.class).setParameter("klasse",k).getResultList();
            addKlassenBeurteilungen(kbeurt);

        }




        return "";
    }

    /**
     * Stores lk for the statistics actions and shows the selection page; the history entry keeps
     * lk, so going back reopens the page for the same entry.
     */
    public String showErgebnisse(LehrerKlasse lk) {
        this.lk=lk;
        setViewName("statistikSelect", "moodle", "showErgebnisse", param(lk));
        return "";
    }


    /**
     * A new map is started, so entries from a class or subject opened earlier do not remain.
     */
    public void setIndividualBeurteilungen(List<Beurteilung> beurt) {
        individualBeurteilungen = new HashMap<>();
        addIndividualBeurteilungen(beurt);
    }

    public void addIndividualBeurteilungen(List<Beurteilung> beurt) {
        // Id der LehrerKlasse als key (nur 1 key pro Fach),
        // als value findet man die Activities der Beurteilungen als List

            for (Beurteilung b : beurt) {
                // The key is the grade's LehrerKlasse id; the first grade for an id creates its
                // list and later ones append. E.g. two grades in subject 7 give key 7 with two
                // activities, and duplicates are kept.
                if (individualBeurteilungen.containsKey(b.getLehrerKlasse().getId())) {
                    List<Activity> act = individualBeurteilungen.get(b.getLehrerKlasse().getId());
                    act.add(b.getActivity());                               //fügt zum Schlüssel als value in hash hinzu
                } else {
                    List<Activity> act = new ArrayList<Activity>();
                    act.add(b.getActivity());
                    individualBeurteilungen.put(b.getLehrerKlasse().getId(),act);
                }
            }
    }

    /**
     * Same grouping for class grades, merged into the same map as the individual grades.
     */
    public void addKlassenBeurteilungen(List<KlassenBeurteilung> beurt) {

        for (KlassenBeurteilung b : beurt) {
            if (individualBeurteilungen.containsKey(b.getLehrerKlasse().getId())) {
                List<Activity> act = individualBeurteilungen.get(b.getLehrerKlasse().getId());
                act.add(b.getActivity());                               //fügt zum Schlüssel als value in hash hinzu
            } else {
                List<Activity> act = new ArrayList<Activity>();
                act.add(b.getActivity());
                individualBeurteilungen.put(b.getLehrerKlasse().getId(),act);
                System.out.println(b.getLehrerKlasse().getId());
            }
        }
    }




    /**
     * For a LehrerKlasse this returns its list, or null when the student has no graded activity
     * there; the overview filter in navigateTo relies on that null. Any other container gets a new
     * empty list.
     */
    public List<Activity> getIndividualBeurteilungen(Activities x) {
        if (x instanceof LehrerKlasse) {
            LehrerKlasse lk = (LehrerKlasse)x;
                return individualBeurteilungen.get(lk.getId());
        }
        return new ArrayList<Activity>();
    }

    /**
     * InetLink activities open in a new browser window; other activities get no target.
     */
    public String getTarget(Activity a) {
        return a.getActivityType().getDescription().equals("InetLink")?"_blank":"";
    }



    /**
     * Handles drag and drop on the class overview and on the folder page; both ids follow
     * view:[lk:n:][act_List:n:]art, e.g. form_folder:act_List:3:move.
     */
    public void onActivityDrop(DragDropEvent ddEvent) {
        Pattern p = Pattern.compile("(?<view>\\w+):(lk:(?<lk>\\d+):)?(act_List:(?<line>\\d+):)?(?<art>\\w+)");

        Matcher m1 = p.matcher(ddEvent.getDragId());
        Matcher m2 = p.matcher(ddEvent.getDropId());
        if (m1.matches()) {
            // The drag id must contain an act_List part, because its line number is parsed before
            // any other check.
            int lineDrag = Integer.parseInt(m1.group("line"));
            switch (m1.group("view")) {
                case "form_uebersicht" :
                    if (!m2.matches()) return;
                    int lkDrag = Integer.parseInt(m1.group("lk"));
                    int lkDrop = Integer.parseInt(m2.group("lk"));
                    if (lkDrag!=lkDrop) return; // nur innerhalb derselben Lehrerklasse (Katalog) verschieben
                    // A drop id without a line gives -1, which moveActivity turns into position 0,
                    // the front of the list.
                    int lineDrop = m2.group("line")!=null?Integer.parseInt(m2.group("line")):-1;
                    LehrerKlasse lk = gegenstandsModel.get(lkDrag);
                    // changePos reorders entries within lk; move takes the dropped entry as the
                    // target container and puts the dragged entry into it.
                    switch (m2.group("art")) {
                        case "changePos":
                            moveActivity(lk, lineDrag, lineDrop);
                            // The Klasse is fetched again so the overview shows the stored result.
                            klasse = reload(klasse);
                            return;
                        case "move": {
                            Activity droped = lk.getActivities().get(lineDrop);
                            Activity draged = lk.getActivities().get(lineDrag);
                            moveActivity(lk, droped, draged);
                            klasse = reload(klasse);
                            return;
                        }
                    }
                    break;
                // Drops on the folder page leave the switch and are handled below; any other view
                // is ignored.
                case "form_folder"       : break;
                default: return;
            }

            // Dropping on dropParent moves the entry one level up, into the parent folder or, at
            // the top, into the subject entry.
            if (ddEvent.getDropId().equals("form_folder:dropParent")) {
                // verschiebe nach oben
                if (!(folder instanceof Activity)) return;
                Activity f = (Activity) folder;
                Activities parent = f.getParentFolder()!=null?f.getParentFolder():f.getLehrerKlasse();
                Activity dragged = f.getActivities().get(lineDrag);
                moveActivity(folder, parent, dragged);

            } else {
                // verschiebe ein Geschwister
                if (!m2.matches()) return;
                int lineDrop = m2.group("line")!=null?Integer.parseInt(m2.group("line")):-1;
                List<Activity> activities = folder.getActivities();

                switch (m2.group("art")) {
                    case "changePos":
                        moveActivity(folder, lineDrag, lineDrop);
                        break;
                    case "move": {
                        Activity dropped = activities.get(lineDrop);
                        Activity dragged = folder.getActivities().get(lineDrag);
                        moveActivity(folder, dropped, dragged);
                        break;
                    }
                }

                // folder is fetched again so the page lists the stored order.
                folder = reload(folder);
            }
        }
    }

    /**
     * Reorders entries within one container: the entry at oldPos is removed and inserted right
     * after the entry that was at newPos. With A,B,C,D, oldPos 3 and newPos 0 give A,D,B,C; oldPos
     * 0 and newPos 2 give B,C,A,D.
     */
    private void moveActivity(Activities folder, int oldPos, int newPos) {
        Activity dragged = folder.getActivities().remove(oldPos);
        // When moving up, the index is raised by one so the entry lands behind the drop target;
        // when moving down, the removal has already shifted the target one place left, so no
        // change is needed.
        if (oldPos>newPos) newPos++;
        folder.getActivities().add(newPos, dragged);
        try {
            utx.begin();
            // The reordered list is saved by merging the whole container.
            em.merge(folder);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {}
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Moves a into another container; nothing happens unless from holds a.
     */
    private void moveActivity(Activities from, Activities to, Activity a) {
        // Katalog enthält Activity
        if (!from.getActivities().contains(a)) return;

        from.getActivities().remove(a);
        // The entry goes to the end of the target list.
        to.getActivities().add(a);

        // A subject entry as target makes a top-level entry with no parent folder; a folder as
        // target clears the LehrerKlasse link, so afterwards exactly one of the two references is
        // set.
        if (to instanceof LehrerKlasse) {
            a.setParentFolder(null);
            a.setLehrerKlasse((LehrerKlasse) to);
        }
        else {
            a.setParentFolder((Activity) to);
            a.setLehrerKlasse(null);
        }
        try {
            utx.begin();
            // Only the moved activity is merged here.
            a = em.merge(a);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }

    }


    /**
     * Action that opens the Activity kept in the activity field.
     */
    public String selectAct() {
        selectActivity(activity);
        return "";
    }


    public String selectActivity(Activity a) {
        return selectActivity(a, false);
    }

    public String selectActivityById(int idActivity) {
        return selectActivity(Activity.find(idActivity,em), false);
    }

    /**
     * A test shows as closed only when its stop flag is set and its stop time is already past; a
     * missing or future time gives the normal icon, and non-tests give an empty name.
     */
    public String getTesResultIcon(Activity a) {
        if (a!=null&&a.getTest()!=null) {
            Test t = a.getTest();
            return t.isStop() && t.getTestStop() != null && t.getTestStop().before(new Date()) ? "testclosed.jpg" : "test.jpg";
        }
        return "";
    }

    public String selectActivityById(Integer idActivity, Boolean showResults) {
        Activity act = Activity.find(idActivity,em);
        return selectActivity(act, showResults);
    }

    /**
     * Opens an activity by its type: documents are downloaded, links redirected, tests prepared by
     * createTestDto and folders shown; any other type leads to the overview.
     */
    public String selectActivity(int idActivity, boolean showResults) {
        Activity a = Activity.find(idActivity, em);
        // Results can only be requested for tests; for other kinds the flag is dropped.
        if (!a.isActivityTest()) showResults=false;

        // A missing navigation path does not stop the selection, so errors while setting it are
        // ignored.
        try {
            setCurrentTreeLink(nav.getActivityPath(a));
        } catch (Exception e) { }

        if (a.getActivityType().getDescription().equals("Dokument")) {
            Dokument d = a.getDokument();
            // A document activity without a Dokument does nothing.
            if (d==null) return "";
            Tools.download(d.getContent(), d.getTyp(), d.getFilename());
            return "";
        }
        if (a.getActivityType().getDescription().equals("InetLink")) {
            InetLink link = a.getLinks();
            if (link==null) return "";
            String l = link.getLink();
            if (!l.startsWith("http"))
                l = "http://"+l;
            FacesContext fc=FacesContext.getCurrentInstance();
            ExternalContext ec=fc.getExternalContext();
            try {
                // The browser is sent to the link and no view is set.
                ec.redirect(l);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        switch(a.getActivityType().getDescription()) {
            case "Test"		:

                createTestDto(a,showResults);

                break;
            case "Folder" 	:
                // Opening a folder makes it the container for create, import and drop actions.
                folder = a;
                klasse = getKlasse(a);
                setViewName("folder", "moodle", "selectActivity", param(a));
                courseName=klasse.getName()+" -- "+a.getName();
                // The heading is rebuilt by walking up until an entry with a LehrerKlasse is
                // found, putting " > " and each name in front; e.g. folder a inside folder P of
                // class K gives "K > P > a".
                Activity parent=a.getActivity();
                String title = " > "+a.getName();
                // The chain of parent folders must end at an entry with a LehrerKlasse; an entry
                // with neither reference stops the walk with an exception.
                while (parent.getLehrerKlasse()==null) {
                    parent=parent.getParentFolder().getActivity();
                    title = " > "+parent.getName()+title;
                }
                Klasse k = parent.getLehrerKlasse().getKlasse();
                courseName=k.getName()+title;

                // Attempts are kept only for school years marked isImmerGueltig; each test
                // activity id maps to one attempt, and when there are several, the last one in the
                // query result wins.
                if (klasse.getSchuljahr().isImmerGueltig()) {
                    //im Ordner nach allen Tests suchen und Testversuch bereithalten (gilt nur für Beispielsammlungen)
                    List<TestVersuch> versuche = em.createQuery("select v from TestVersuch v join v.test t join t.activity a where a.parentFolder = :act and v.user = :u",
                            TestVersuch.class).setParameter("act", a).setParameter("u",l.getUser()).getResultList();
                    versucheInFolder = new HashMap<>();
                    for (TestVersuch v : versuche)
                        versucheInFolder.put(v.getTest().getActivity().getId(), v);
                }
                break;
            default:
                setViewName("uebersicht", "moodle", "selectActivity", param(a));
        }

        return "";
    }

    /**
     * Entry point from the pages: on a licence error it shows the licence page and records
     * selectActivityById with the id and flag, so the same selection can be replayed from the
     * history.
     */
    public String selectActivity(Activity a, boolean showResults) {

        if (l.isLicenceError()) {
            setViewName("testsDto/lizenzError", "moodle", "selectActivityById", a.getId(), showResults);
            return  "";
        }

        if (a == null)
            return "";   // keine Activity vorhanden

        return selectActivity(a.getId(), showResults);
    }

    /**
     * Edit controls are offered only on the overview and folder pages, found by a substring check
     * on the view path.
     */
    public boolean isShowEditMode() {
        if (viewName.contains("uebersicht")) return true;
        if (viewName.contains("folder")) return true;
        return false;
    }
    /**
     * Toggles ownData and replays the current view, so the overview is rebuilt with the new
     * filter.
     */
    public void changeOwnDataMode() {
        ownData = !ownData;
        reloadView();
    }


    @PostConstruct
    public void init() {
        // The history starts empty on each init, so a following backToOldView redirects to
        // main.jsf.
        viewStack = new Stack<>();
        // External users start on fragenAbos.xhtml and all others on showSchuljahr.xhtml; without
        // a user the field keeps its default.
        if (getUser()!=null)
            viewName = getUser().isExtern()?"letto/views/fragenAbos.xhtml":"letto/views/showSchuljahr.xhtml";
        // Navigation needs a stored user with an id above 0; the selected link is then followed
        // with force set to true.
        if (l.getUser()!=null && l.getUser().getId()>0) {
            nav = new Navigation(em, l, this);
            setCurrentTreeLink(nav.getSelectedLink());
            navigateTo(nav.getSelectedLink(),true);
        }

        // The configured value is inserted as base64 data into an img tag, so it is expected to
        // hold base64 text.
        String img = (String)conf.get("image");
        serverIcon = "<img alt='Embedded Image' width='100%' src='data:image/jpg+xml;charset=utf-8;base64,"+img+"'>";

    }

    public void refreshImage() {
        String img = (String)conf.get("image");
        serverIcon = "<img alt='Embedded Image' width='100%' src='data:image/jpg+xml;charset=utf-8;base64,"+img+"'>";
        // Also sets the licence school of l to l.getSchule().
        l.setLicenceSchule(l.getSchule());
    }

    /**
     * Builds a new Navigation from the current em and login.
     */
    public void refreshNavigation() {
        nav = new Navigation(em, l, this);
    }


    /**
     * Returns a script tag that loads MathJax; backToOldView and reloadView queue a typeset call
     * for it.
     */
    public String getMathJax() {
        String head = "<script type='text/javascript' src='http://cdn.mathjax.org/mathjax/latest/MathJax.js?config=TeX-AMS-MML_HTMLorMML'></script>";
        return head;
    }

    /**
     * Fetches the container again by id according to its runtime type; null or any other type
     * gives null.
     */
    public Activities reload(Activities f) {
        if (f instanceof LehrerKlasse) return reload((LehrerKlasse)f);
        if (f instanceof Activity) return reload((Activity)f);
        return null;
    }

    /**
     * Each reload returns the copy that em finds by id; the passed object itself is left
     * unchanged.
     */
    public Activity reload(Activity a) {
        a = Activity.find(a.getId(), em);
        return a;
    }
    public Klasse reload(Klasse k) {
        k = Klasse.find(k.getId(), em);
        return k;
    }
    public LehrerKlasse reload(LehrerKlasse lk) {
        lk = LehrerKlasse.find(lk.getId(), em);
        return lk;
    }

    /**
     * Prepares a test for the current user: the school year of the subject decides whether trApi
     * runs it as SHOWMODE.TEST or SHOWMODE.BEISPIELSAMMLUNG.
     */
    public void createTestDto(Activity a, Boolean showResults) {
        // A test attached to a class grade takes its subject entry from that grade; all others
        // take it from the activity.
        LehrerKlasse lk = a.getKlassenBeurteilung()!=null?a.getKlassenBeurteilung().getLehrerKlasse():a.getLehrerKlasse();
        SHOWMODE showmode = lk.getKlasse().getSchuljahr().isImmerGueltig()?SHOWMODE.BEISPIELSAMMLUNG:SHOWMODE.TEST;
        trApi.setShowMode(showmode);
        if (showmode==SHOWMODE.TEST) {
            // Results are shown only to teachers; a user who is both teacher and student gets
            // nothing, and everyone else gets the start page of the test.
            if (showResults && l.getUser().getIsTeacher()) {
                if (l.getUser().getIsStudent()) return;
                // All students are listed only when the licence does not use automatic billing.
                this.trApi.setShowAllStudents(!l.getLicence().isAutomaticBill());
                trApi.showResults(a.getTest().getId(), false);
                LettoConfigDto lettoConfigDto = new LettoConfigDto(l.getLicence(), (String) conf.get("maximaPath"), (String) conf.get("moodle.mac"));
                // Anonymous tests get an ErgebisAnonym for the download; for all other tests erg
                // is cleared.
                erg = a.getTest().getMode().isAnonym() ? new ErgebisAnonym(a.getTest().getId(), em, lettoConfigDto, true) : null;
                setViewName("testsDto/testresults", "moodle", "createTestDto", a, showResults);
            } else {
                this.trApi.loadTest(a.getTest().getId());
                setViewName("testsDto/testStart", "moodle", "createTestDto", a, showResults);
            }
        } else {
            // In BEISPIELSAMMLUNG mode the test is loaded and started at once, with no start page
            // or view change here.
            trApi.loadAndStartTest(a.getTest().getId());
        }
    }

    /**
     * Finds the first activity of the test and opens its results; an unknown id does nothing.
     */
    public void  showTestResultsFromTest(int idTest) {
        em.createQuery("select a from Activity a join a.test t where t.id = :idTest", Activity.class).
                setParameter("idTest", idTest).getResultStream().findFirst().ifPresent(a -> {
                    createTestDto(a, true);
                    showTestResults(a, false);
                });
    }
    /**
     * Same as above, starting from an attempt id; the attempt's test leads to the activity.
     */
    public void  showTestResultsFromTestVersuch(int idTestVersuch) {
        em.createQuery("select a from Activity a join a.test t join t.testVersuche v where v.id = :idTestVersuch", Activity.class).
                setParameter("idTestVersuch", idTestVersuch).getResultStream().findFirst().ifPresent(a -> {
                    showTestResults(a, false);
        });
    }


    public void showTestResultsTest(int idTest) {
        Test t = Test.find(idTest,em);
        Activity a = t.getActivity();
        showTestResults(a, false);
    }


    /**
     * Looks the activity up in the tests repository; an unknown id does nothing.
     */
    public void showTestResults(Integer idActivity) {
        ConfigApplication.repos.testsRepository.findActivity(idActivity).ifPresent(a -> {
            showTestResults(a);
        });
    }
    public void showTestResults(Activity a) {
        showTestResults(a, false);
    }

    /**
     * Sets the tree link to the activity's path before handing over to the id-based results page.
     */
    public void showTestResults(Activity a, boolean polling) {
        setCurrentTreeLink(nav.getActivityPath(a));
        showTestResultsDto(a.getTest().getId(), polling);
    }

    /**
     * Students are turned away before anything is loaded; for everyone else trApi loads the
     * results, and erg is set for anonymous tests as in createTestDto.
     */
    public void showTestResultsDto(Integer idTest, Boolean polling) {
        if (l.getUser().getIsStudent()) return;
        TestRunningHandler testResults = findBean("trApi");
        trApi.showResults(idTest, polling);
        LettoConfigDto lettoConfigDto = new LettoConfigDto(l.getLicence(), (String) conf.get("maximaPath"), (String) conf.get("moodle.mac"));
        erg = trApi.getTest().getTestEigenschaften().isAnonym() ? new ErgebisAnonym(trApi.getTest().getId(), em, lettoConfigDto, true) : null;
        setViewName("testsDto/testresults", "moodle", "showTestResultsDto", idTest, polling);
    }

    /**
     * Needs erg, so it works only after the results of an anonymous test have been opened.
     */
    public void downloadAnonymeBefragung() {
        Tools.downloadString(erg.getVersuchsInfo().getVersuche(),"befragung.csv", Tools.ExportTyp.txt);
    }


    /**
     * Walks the parent chain as the folder heading in selectActivity does, and returns the Klasse
     * of the subject entry at the top.
     */
    public static Klasse getKlasse(Activity a) {
        Activity parent=a;
        while (parent.getLehrerKlasse()==null)
            parent=parent.getParentFolder().getActivity();
        return parent.getLehrerKlasse().getKlasse();
    }

    // lädt die aktuelle Seite neu
    public void reloadPage() {
        try {
            ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
            // Redirects to the request URI, which does not include the query string.
            ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
        } catch (IOException e) { e.printStackTrace(); }
    }

    public void sessionExpired() {
        Login.redirect("login.jsf");
    }


    public void userActive() {
    }

    public void followTestLink(TreeLink l) {
        navigateTo(l, false);
    }

    /**
     * The data of the clicked tree node must be a TreeLink; it is followed without force.
     */
    public void onTestSelect(NodeSelectEvent event) {
        TreeLink l = ((TreeLink)(event.getTreeNode().getData()));
        followTestLink(l);
    }

    public String navig(TreeLink l) {
        navigateTo(l, false);
        return "";
    }

    /**
     * Central navigation: it first protects a running test attempt, then dispatches on the link
     * name for test pages and fixed pages, and finally on the type of the link's object (Activity,
     * Klasse, SchuelerKlasse, LehrerKlasse, Schuljahr); anything else shows showLinks.
     */
    public void navigateTo(TreeLink l, Boolean force) {
        try {
            // An attempt counts as running while a test and an attempt are loaded and the attempt
            // is not finished; its answers are saved before leaving.
            boolean runningTest = trApi.getTest() != null && trApi.getTestVersuch() != null && !trApi.getTestVersuch().isFinished();
            if (runningTest)
                trApi.storeAnswerWeb();
            if (!force && runningTest) {
            }
            // In TEST mode only Testeinstellungen may be reached; any other link shows the abort
            // question and is kept in followLink. navigateForce clears the attempt before
            // following it, so the second pass is not stopped here.
            if (runningTest && trApi.getShowMode() == SHOWMODE.TEST && (!l.getName().equals("Testeinstellungen"))) {
                // Nachfrage ob abbrechen
                setViewName("testsDto/testAbortMsg", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                followLink = l;
                return;
            }
            // status ausschalten
            trApi.clearTestVersuch();
        } catch (Exception e) {  }

        // A null link returns here, however the block above ended.
        if (l==null) return;

        switch (l.getName()) {
            // Zum Test resumes the attempt at the current question, or at the first one (0, 0)
            // when none is selected; without an attempt the start page is shown.
            case "Zum Test"		: 		if (trApi.getTestVersuch()!=null) {
                try {
                    // wenn question null, dann Start und erste Frage, sonst aktuelle Frage
                    if (trApi.getInputQuestion() == null)
                        trApi.selQuestionBereich(0, 0);
                    setViewName("testsDto/testfrage", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                }
                catch (Exception e) {
                    setViewName("testsDto/testQuestionError", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                }
            }
            else
                setViewName("testsDto/testStart", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
            return;

            // Opens the question editor for the loaded test after clearing the question selection
            // of the tree bean.
            case "Fragen bearbeiten"		:		TreeBean tree = findBean("tree"); tree.setSelectedQuestions(null);
                TestTree testTree = findBean("testtree");
                TestInhaltDto t = this.trApi.getTest();
                testTree.workWith(t.getIdTest(), true);
                return;

            case "Teststatistik" 								:	this.trApi.showStatistik();
                return;

            // für Testeigenschaften auswählen
            case "Testeinstellungen" :				CreateTest create = findBean("createtest");
                if (create != null)
                    ConfigApplication.repos.testsRepository.findActivityByTestId(trApi.getTest().getId()).ifPresent(a -> create.changeActivity(a, true));
                return;

            case "Test Beenden" :
                setViewName("testsDto/testEnd", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                trApi.setScoreNotStartedTests(false);
                return;

            case "Ergebnisse":
                showTestResultsDto(this.trApi.getTest().getIdTest(),false);
                return;

            default 				:
                // Any other link ends the test context; failures while clearing are ignored.
                try {
                    trApi.clearTest();
                } catch (Exception e) {}


                // A SchuelerKlasse link that has a Kurskennung does not become the current tree
                // link; every other link does.
                boolean frei=true;
                if (l.getO() instanceof SchuelerKlasse) {
                    SchuelerKlasse sk = (SchuelerKlasse)l.getO();
                    frei=Cmd.isEmpty(sk.getKurskennung());
                }
                if (frei) {
                    setCurrentTreeLink(l);
                }
        }

        // Links whose name starts with Beurteilungen only change the tree link and refresh the
        // breadcrumbs; the page is not changed here.
        if (l.getName().startsWith("Beurteilungen")) {
            setCurrentTreeLink(l);
            PrimeFaces.current().ajax().update("form_breadcrumbs");
            return;
        }
        // Fixed pages chosen by link name; each case records navigateTo with the link and force,
        // so going back replays this method.
        switch(l.getName()) {
            case "Startseite"		:		setViewName("startPage", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "Klassenzuordnung"		:
                getUserBean().init();
                setViewName("config/userKlassenzuordnung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "Beurteilung":
                // The bewert bean is taken from CDI by name and initialised before its page shows;
                // iterator().next() throws if no bean has that name.
                BeanManager bm = CDI.current().getBeanManager();
                Bean<?> bean = bm.getBeans("bewert").iterator().next();
                CreationalContext<?> ctx = bm.createCreationalContext(bean);

                BewertungsConfigHandler bh =
                        (BewertungsConfigHandler) bm.getReference(
                                bean, BewertungsConfigHandler.class, ctx);
                bh.init();
                setViewName("config/beurteilungsart", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "Database-Test":
                setViewName("config/databaseTest", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "Mail-Konfiguration":
                setViewName("config/mailConfig", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;


            case "Pluginverwaltung":
                setViewName("config/pluginverwaltung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "Lizenzverwaltung"		:
                setViewName("config/lizenzverwaltung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "Themen-Abos":
                setViewName("config/abos", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;



            case "Profil anzeigen"		:		setViewName("config/userProfile", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Mein Profil"			:		setViewName("config/userProfile", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "Dashboard"    :
                //Dashboard verwalten
                bm = CDI.current().getBeanManager();
                bean = bm.getBeans("dashboard").iterator().next();
                ctx = bm.createCreationalContext(bean);
                Dashboard dashboard = (Dashboard) bm.getReference(
                        bean, Dashboard.class, ctx);
                dashboard.init();


                setViewName("dashboard", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "Statistik"                :       setViewName("config/statistik","form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Klasse"                :         setViewName("klassen","form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                // The class page and the subject page both reload the class data held by
                // klassenConf.
                klassenConf.loadKlassen();

                return;
            case "Gegenstände"    :
                setViewName("config/gegenstand", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                klassenConf.loadKlassen();

                return;
            // Dorreza leaves by redirect and records no history.
            case "Dorreza"         :    Login.redirect("dorreza/index.jsf");   return;


            // Beispielsammlung records a history entry for the beispiele bean, redirects to the
            // makeLetto page and rebuilds both trees with edit turned off.
            case "Beispielsammlung"			:		this.setViewName("makelettoShow", "", "beispiele", "", param(new Object[]{null}));
                Login.redirect("makeLetto/main.jsf");
                edit = false; initTestTree(); // tree in allen Fällen NEU generieren
                // The default branch above made l current and moved the earlier link into
                // oldTreeLink; this assignment makes the earlier link current again.
                currentTreeLink = oldTreeLink; // currentTreeLink bleibt in makeletto immer Beispielsammlung
                return;

            case "Beispiele editieren"		:		this.setViewName("makelettoEdit", "", "beispiele", "", new Object[]{"", param(new Object[]{null})});
                edit = true; initTestTree(); // tree in allen Fällen NEU  generieren
                currentTreeLink = oldTreeLink; // currentTreeLink bleibt in makeletto immer Beispielsammlung
                Login.redirect("makeLetto/edit.jsf");
                return;

            case "User-Konfiguration"   : setViewName("config/userconf", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Benutzer"   : getUserBean().init();
                setViewName("config/usersAdmin", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Daten-Import UNTIS"   : setViewName("config/config", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Import ohne UNTIS"   : setViewName("config/importSimple", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Lehrer"   :	bm = CDI.current().getBeanManager();
                bean = bm.getBeans("userimport").iterator().next();
                ctx = bm.createCreationalContext(bean);

                UserImport imp =
                        (UserImport) bm.getReference(
                                bean, UserImport.class, ctx);
                imp.init();
                setViewName("config/lehrer", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "Kursverwaltung" : setViewName("config/kursverwaltung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Schule" : getSchuleConfBean().init(); setViewName("config/schule", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Organisation" : getSchuleConfBean().init(); setViewName("config/organisation", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Abteilung" : getSchuleConfBean().init(); setViewName("config/abteilung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Kategorie-Zuteilung-Abteilung" : setViewName("config/categoriezuteilung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Fachzuteilung-Abteilung"  : setViewName("config/fachzuteilung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Kategorien" : setViewName("config/kategorien", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Gegenstand-Dorreza"  : setViewName("config/gegenstandDorreza", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Schultyp" : setViewName("config/schultypen", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            // Schuljahr and Studienjahr show the same page.
            case "Schuljahr"         :
            case "Studienjahr"         :

                setViewName("config/schuljahre", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force); return;
            case "AD-Check"   :	setViewName("config/adCheck", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);  return;


            case "Database-Dump" : setViewName("config/dumpDatabase", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Update Letto" : setViewName("config/updateLetto", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Globale Konfiguration"  : setViewName("config/globalConfSchule", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "IP-Konfiguration"        : setViewName("config/ipConf", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "LTI-Konfiguration" : setViewName("config/ltiGlobalConfig", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "LTI-Konfiguration Organisation" : setViewName("config/ltiSchuleConfig", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "LTI-Konfiguration Schule" : setViewName("config/ltiSchuleConfig", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            case "ADMIN Globale Konfiguration"  : setViewName("config/globalconf", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;
            case "Konfigurations-Check" : setViewName("config/checkConfig", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                return;

            // These two pages pass a null bean name, so no history entry is pushed.
            case "Schul-Konfigurationen" : setViewName("config/schulen", "form_breadcrumbs,navigation_test", null, null, l, force);
                return;

            case "Status der Fragesammlungen" : setViewName("fragenAbos", "form_breadcrumbs,navigation_test", null, null, l, force);
                return;

        }

        // ab hier werden die TreeLinks verwendet ...
        Object obj = l.getObject();
        // An Activity behind the link is opened through selectActivity, which also runs the
        // licence check.
        if (obj instanceof Activity) {
            this.selectActivity((Activity)obj);
            return;
        }
        else if (obj instanceof Klasse) {
            // The Klasse is fetched again so that its subject entries and their activities are
            // current.
            klasse = (Klasse)obj;
            klasse= reload(klasse);

            courseName=klasse.getName()+"( "+klasse.getSchuljahr().getName()+"  )";

            onlineTests = new HashMap<>();
            // Trees are built only for subject entries of this user, ordered by subject name, and
            // each tree holds all nested activities.
            for (LehrerKlasse lk : em.createQuery("select lk from LehrerKlasse lk where lk.klasse =:k and lk.user =:user order by lk.gegenstand.name", LehrerKlasse.class).
                    setParameter("k",klasse).
                    setParameter("user",this.l.getUser()).
                    getResultList()) {
                TestTreeNode n = new TestTreeNode(lk);
                onlineTests.put(lk.getId(), n);
                addChildren(n, lk);		// bringt alle activities
            }




            // selectKlasse runs before the filter below, because the filter reads
            // individualBeurteilungen and selectKlasse rebuilds it for students.
            selectKlasse(klasse);

            gegenstandsModel = new Vector<LehrerKlasse>();

            // Auflösung der Gegenstände einer Klasse

            for (LehrerKlasse lk : klasse.getLehrerKlasses()) {
                // An entry is skipped only if the user neither owns it, nor is an accepted foreign
                // teacher in it, nor has grades in it, and one of these holds: own-data mode for a
                // non-student, edit mode, no activities and no grades, or no activities while
                // grades are hidden from students. E.g. a student keeps another teacher's subject
                // that has three activities.
                if (((isOwnData() && !this.l.getUser().getIsStudent()) || isEditCourse() || (lk.getActivities().size()<=0 && lk.getBeurteilungen().size()<=0) || (lk.getActivities().size()<=0 && !showStudentResults(lk))) && lk.getUser().getId()!=this.l.getUser().getId() && !lk.isFremdLehrerOK(this.l.getUser()) && getIndividualBeurteilungen(lk)==null) continue;
                gegenstandsModel.add(lk);
            }

            // Pads with empty LehrerKlasse objects until the size is a multiple of both 2 and 3,
            // i.e. of 6: 4 entries become 6, 7 become 12, and 0 stays 0.
            while (gegenstandsModel.size()%2!=0 || gegenstandsModel.size()%3!=0) {
                gegenstandsModel.add(new LehrerKlasse());
            }

            setViewName("uebersicht", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
            return;
        } else if (obj instanceof SchuelerKlasse) {
            SchuelerKlasse sk = (SchuelerKlasse)obj;
            try {
                // The SchuelerKlasse is read again by id; if none is found, get throws and the
                // user is logged out.
                sk = em.createQuery("select sk from SchuelerKlasse sk where sk.id = :id", SchuelerKlasse.class).setParameter("id", sk.getId()).getResultStream().findFirst().get();
            } catch (Exception e) {
                this.l.logout();
            }

            // Schuljahr eingelesen ...
            if (Cmd.isEmpty(sk.getKurskennung())) {
                init();
            }
            return;
        } else if (obj instanceof LehrerKlasse) {
            LehrerKlasse lk = (LehrerKlasse)obj;
            // The subject entry is fetched again and becomes folder, so create, import and drop
            // act on its top level.
            lk = reload(lk);
            klasse = lk.getKlasse();
            folder = lk;

            // As for folders in selectActivity, attempts are collected for school years marked
            // isImmerGueltig, here for tests placed directly under the subject entry.
            if (klasse.getSchuljahr().isImmerGueltig()) {
                //im Ordner nach allen Tests suchen und Testversuch bereithalten (gilt nur für Beispielsammlungen)
                List<TestVersuch> versuche = em.createQuery("select v from TestVersuch v join v.test t join t.activity a where a.lehrerKlasse = :act and v.user = :u",
                        TestVersuch.class).setParameter("act", lk).setParameter("u",this.l.getUser()).getResultList();
                versucheInFolder = new HashMap<>();
                for (TestVersuch v : versuche)
                    versucheInFolder.put(v.getTest().getActivity().getId(), v);
            }

            courseName=lk.getKlasse().getName()+" -- "+lk.getGegenstand().getName()+"( "+lk.getKlasse().getSchuljahr().getName()+"  )";
            setViewName("folder","form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
            return;
        }

        else if (obj instanceof Schuljahr) {
            // A Schuljahr link shows the grade overview built by showSchuljahr.
            showSchuljahr(l);
            return;
        }

        // Links with any other object, or with none, fall back to the showLinks page.
        setViewName("showLinks", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
    }


    /**
     * Opens the school settings and records navigateTo with a null argument array; the update list
     * also refreshes main.
     */
    public void schulConfig() {
        getSchuleConfBean().init();
        setViewName("config/schule","form_breadcrumbs,navigation_test,main", "moodle", "navigateTo", null);
    }

    /**
     * Variant for an Activity: it picks the show mode from the school year as createTestDto does,
     * loads the test and sets erg for anonymous tests; students get nothing.
     */
    public void showTestResultsDto(Activity a, boolean polling) {
        if (l.getUser().getIsStudent()) return;
        if (a.getLehrerKlasse().getKlasse().getSchuljahr().isImmerGueltig()) {
            this.trApi.setShowMode(SHOWMODE.BEISPIELSAMMLUNG);
        } else
            this.trApi.setShowMode(SHOWMODE.TEST);

        this.trApi.setShowAllStudents(!l.getLicence().isAutomaticBill());
        this.trApi.loadTest(a.getTest().getId());
        LettoConfigDto lettoConfigDto = new LettoConfigDto(l.getLicence(), (String) conf.get("maximaPath"), (String) conf.get("moodle.mac"));
        erg = trApi.getTest().getTestEigenschaften().isAnonym() ? new ErgebisAnonym(trApi.getTest().getId(), em, lettoConfigDto, true) : null;
        setViewName("testsDto/testResults", "moodle", "showTestResultsDto", a);
    }
    /**
     * Opens the settings of a test activity if the createtest bean can be found.
     */
    public void changeTestEinstellungen(Activity a) {
        CreateTest create = findBean("createtest");
        if (create!=null)
            create.changeActivity(a, true);
    }



    /**
     * Builds the tree depth-first: each activity becomes a child node with its parent set, then
     * its own activities are added below it; nodes are marked as fetched even when they are empty.
     */
    private void addChildren(TestTreeNode n, Activities lk) {
        n.setChildrenFetched(true);
        if (lk.getActivities().size()==0) return;
        for (Activity a: lk.getActivities()) {
            TestTreeNode ch=new TestTreeNode(a);
            n.getChildren().add(ch);
            ch.setParent(n);
            addChildren(ch, a);
        }
    }



    /**
     * Resets the testtree bean and the tree bean, both looked up by name through CDI, so the
     * makeLetto pages start with new trees.
     */
    private void initTestTree() {
        BeanManager bm = CDI.current().getBeanManager();
        Bean<?> bean = bm.getBeans("testtree").iterator().next();
        CreationalContext<?> ctx = bm.createCreationalContext(bean);
        TestTree testtree = (TestTree) bm.getReference(bean, TestTree.class, ctx);
        testtree.initTestTree();

        //and tree to nullify
        bm = CDI.current().getBeanManager();
        bean = bm.getBeans("tree").iterator().next();
        ctx = bm.createCreationalContext(bean);
        TreeBean tree = (TreeBean) bm.getReference(bean, TreeBean.class, ctx);
        tree.initTree();
    }

    /**
     * Looks up the users bean by name through CDI; next() throws if no such bean exists.
     */
    private UserBean getUserBean() {
        BeanManager bm = CDI.current().getBeanManager();
        Bean<?> bean = bm.getBeans("users").iterator().next();
        CreationalContext<?> ctx = bm.createCreationalContext(bean);

        UserBean ub = (UserBean) bm.getReference(
                bean, UserBean.class, ctx);
        return ub;
    }

    /**
     * Same lookup for the schuleConf bean.
     */
    public SchuleConf getSchuleConfBean() {
        BeanManager bm = CDI.current().getBeanManager();
        Bean<?> bean = bm.getBeans("schuleConf").iterator().next();
        CreationalContext<?> ctx = bm.createCreationalContext(bean);

        SchuleConf ub = (SchuleConf) bm.getReference(
                bean, SchuleConf.class, ctx);
        return ub;
    }

    /**
     * Loads the grading schema of the subject entry and returns its flag for showing grades to
     * students; the overview filter uses it for entries without activities.
     */
    public boolean showStudentResults(LehrerKlasse lk) {
        BeurteilungConfigServiceDatabase beurteilungsConfigService = new BeurteilungConfigServiceDatabase(this.em, this.utx);
        BeurteilungsconfigDTO beurteilungsConfigDTO = beurteilungsConfigService.loadSchemaByLehrerKlasse(lk.getId());
        return beurteilungsConfigDTO.isSchowNotenSchueler();
    }

    /**
     * Loads all grades of the subject for the semester, using the configured grade kinds and the
     * schema, recalculates the sums, and keeps this student's record in schuelerErgebnisse.
     */
    public void schuelerBeurteilungen(LehrerKlasse lk, User schueler, Semestrierung sem)  {
        BeurteilungService beurteilungsService = new BeurteilungService(this.em, this.utx);
        BeurteilungsconfigDTO schema = new BeurteilungConfigServiceDatabase(this.em, this.utx).loadSchemaByLehrerKlasse(lk.getId());
        AlleBeurteilungenDTO alleBeurteilungen = beurteilungsService.loadBeurteilungen(lk.getId(), false, sem, (String) conf.get("angezeigteBeurteilungen"), schema);
        alleBeurteilungen.recalcSum();
        this.schuelerErgebnisse = alleBeurteilungen.getStudentsHash().get(schueler.getId());
    }



    /**
     * Builds beurteilungenFaecher for a school year from the subject entries, with enabled
     * catalogue, that the user teaches or is a foreign teacher in; they are merged, deduplicated,
     * sorted and grouped by class name.
     */
    public void showSchuljahr(TreeLink link) {
        Schuljahr sj = (Schuljahr)link.getObject();
        Vector<LehrerKlasse> faecher = new Vector<LehrerKlasse>();
        em.createQuery("select distinct lk from LehrerKlasse lk where lk.disableKatalog = false and lk.user = :u and lk.klasse.schuljahr = :sj", LehrerKlasse.class).setParameter("u", l.getUser()).setParameter("sj", sj).getResultStream().forEach(lk -> faecher.add(lk));
        em.createQuery("select distinct lk from LehrerKlasse lk join lk.fremdLehrer fl where lk.disableKatalog = false and fl.user = :u and lk.klasse.schuljahr = :sj", LehrerKlasse.class).setParameter("u", l.getUser()).setParameter("sj", sj).getResultStream().forEach(lk -> faecher.add(lk));
        // distinct drops entries found by both queries, as far as equals of LehrerKlasse matches
        // them.
        beurteilungenFaecher = faecher.stream().
                distinct().
                sorted(new Comparator<LehrerKlasse>() {
                    public int compare(LehrerKlasse o1,LehrerKlasse o2) {
                        try {
                            // The sort key is the class name followed by the subject Kuerzel, e.g.
                            // 2A with M gives 2AM, which sorts after 2AD and before 2BD; an error
                            // while building a key gives -1.
                            String x1 = o1.getKlasse().getName()+o1.getGegenstand().getKuerzel();
                            String x2 = o2.getKlasse().getName()+o2.getGegenstand().getKuerzel();
                            return x1.compareTo(x2);
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                }).
                collect(Collectors.groupingBy(lk -> lk.getKlasse().getName(), LinkedHashMap::new, Collectors.toList()));
        setViewName("showSchuljahr", "moodle", "showSchuljahr", param(link));
        setCurrentTreeLink(link);
    }

    /**
     * Resolves #{beanName} through JSF EL in the current request; the result is cast unchecked to
     * whatever the caller expects, so a wrong type fails at the caller's assignment.
     */
    public static <T> T findBean(String beanName) {
        FacesContext context = FacesContext.getCurrentInstance();
        return (T) context.getApplication().evaluateExpressionGet(context, "#{" + beanName + "}", Object.class);
    }

    /**
     * Saves the user of the session by merge and shows an info message; on failure it rolls back
     * and reports the error.
     */
    public void saveUser() {
        try {
            utx.begin();
            em.merge(getUser());
            utx.commit();
            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Meldung", "Profil wurde gespeichert!");
            FacesContext.getCurrentInstance().addMessage(null, message);
        } catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException
                | HeuristicMixedException | HeuristicRollbackException e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {}
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Called from the abort question: the attempt is cleared so navigateTo does not ask again.
     * Without a held link, the newest history entry is dropped and the one below it is shown; an
     * empty stack makes pop throw.
     */
    public void navigateForce() {
        trApi.clearTestVersuch();
        if (followLink!=null)
            navigateTo(followLink,true);
        else {
            viewStack.pop();
            backToOldView();
        }
    }

    /**
     * Replays the current view: it is pushed, and backToOldView pops it again and calls it.
     */
    public void reloadFromStack() {
        viewStack.push(currentView);
        backToOldView();
    }

    public User getLoggedUser() {
        return l.getLoggedUser();
    }
    public User getUser() {
        return l.getUser();
    }

    /**
     * Reading the view name runs init when the name is empty or a makeletto view, so while a
     * makeletto view is set, each read resets the history and navigates to the selected link.
     */
    public String getViewName() {
        if (viewName==null||viewName.isEmpty())
            init();
        if (viewName.equals("makelettoEdit") || viewName.equals("makelettoShow")) {
            init();
        }
        return viewName;
    }

    /**
     * Short form that passes an empty update list.
     */
    public ViewHistory setViewName(String viewName, String beanName, String methodName, Object...params) {
        return setViewName(viewName, "", beanName, methodName, params);
    }

    /**
     * Normalizes the name before storing it: /x/y.xhtml becomes x/y.xhtml, names starting with
     * makeletto stay as they are, folder becomes letto/views/folder.xhtml, and an empty name stays
     * empty.
     */
    public ViewHistory setViewName(String viewName, String update, String beanName, String methodName, Object...params) {
        if (viewName==null) viewName="";
        if (!viewName.isEmpty()) {
            if (viewName.startsWith("/")) viewName=viewName.substring(1);
            else
            if (viewName.startsWith("makeletto")==false) viewName = "letto/views/"+viewName+".xhtml";
        }
        // With a bean name, the previous entry is pushed and a new one records how to rebuild this
        // page; with an empty or null bean name, the history is left alone and only viewName
        // changes.
        if (beanName!=null&&!beanName.isEmpty())
            if (currentView!=null) {
                viewStack.push(currentView);
                currentView = new ViewHistory(viewName, beanName, methodName, params);
                currentView.setUpdate(update);
            }
        // The first call creates the entry even without a bean name, so currentView is not null
        // after this method.
        if (currentView==null) {
            currentView = new ViewHistory(viewName, beanName, methodName, params);
            currentView.setUpdate(update);
        }


        this.viewName = viewName;
        return currentView;
    }

    /**
     * Changes the page without pushing history, because the bean name is empty.
     */
    public void setViewNameNoStack(String viewName) {
        setViewName(viewName, "", "", (Object[]) null);
    }

    /**
     * Drops the current entry by making the top of the stack current again, then changes the page
     * without pushing; on an empty stack only the page changes.
     */
    public void setViewNameNoStackBack(String viewName)
    {
        if(!viewStack.isEmpty())
        {
        ViewHistory viewHistory = viewStack.pop();
            currentView = viewHistory;
        }
        setViewName(viewName, "", "", (Object[]) null);
    }

    /**
     * Replaces the entry for the shown page without touching the stack or viewName; the view name
     * is stored as given, not normalized.
     */
    public void changeCurrentView(String viewName, String update, String beanName, String methodName, Object...params) {
        currentView = new ViewHistory(viewName, beanName, methodName, params);
        currentView.setUpdate(update);

    }


    /**
     * Changes the page without history; unlike setViewName, makeletto names also get the
     * letto/views/ prefix.
     */
    public void setViewName1(String viewName) {
        if (viewName.startsWith("/")) viewName=viewName.substring(1);
        else viewName = "letto/views/"+viewName+".xhtml";
        this.viewName = viewName;
    }
    public void backToOldView() {
        backToOldView(true);
    }

    /**
     * Pops the newest entry, makes it current and calls it to rebuild the page; passing update as
     * false skips the ajax refresh, and an empty stack redirects to main.jsf.
     */
    public void backToOldView(boolean update) {
        if(!viewStack.isEmpty()) {
            ViewHistory viewHistory = viewStack.pop();
            currentView = viewHistory;
            // The stack size after the pop is noted, so entries pushed while the entry is replayed
            // are popped again below and going back does not grow the history.
            int anz = viewStack.size();
        // makeletto entries are shown by redirecting to their own pages.
        if (viewHistory.getView().equals("makelettoShow")) l.redirect("makeLetto/main.jsf");
        if (viewHistory.getView().equals("makelettoEdit")) l.redirect("makeLetto/edit.jsf");

            try {
                ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();

                // When the request came from a makeLetto page, the browser is sent back to
                // main.jsf.
                if (((HttpServletRequest)ec.getRequest()).getRequestURI().contains("makeLetto")) l.redirect("main.jsf");
            } catch (Exception e) { e.printStackTrace(); }
            try {
                // A failed replay falls back to main.jsf.
                viewHistory.callMethod();
            } catch (Exception e) { l.redirect("main.jsf"); }

            // The update list is comma separated, e.g. form_breadcrumbs,navigation_test refreshes
            // two components.
            if(!viewHistory.getUpdate().isEmpty() && update){
                String[] upd = viewHistory.getUpdate().split(",");
                PrimeFaces.current().ajax().update(Arrays.asList(upd));
            }

            while (viewStack.size()>anz) viewStack.pop();

            // If the replay left no view name, init starts over.
            if (viewName==null||viewName.isEmpty())
                init();

            //aktualisiere MathJax
            PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
        }
        else
        {
            l.redirect("main.jsf");
        }
    }


    /**
     * Rebuilds the page from the current entry and refreshes its update list; nothing happens when
     * there is no entry or when the call fails.
     */
    public void reloadView() {
        if (currentView==null) return;
        try {
            currentView.callMethod();
        } catch (Exception e) { return; }

        String[] upd = currentView.getUpdate().split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));

        PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    /**
     * Like reloadView, but refreshes only during ajax requests and afterwards takes viewName from
     * the entry.
     */
    public void loadCurrentView() {
        try {
            currentView.callMethod();
        } catch (Exception e) { return; }

        String[] upd = currentView.getUpdate().split(",");

        if(PrimeFaces.current().isAjaxRequest()){
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        }
        viewName = currentView.getView();
    }

    public EntityManager em() {
        return em;
    }

    public UserTransaction utx() {
        return utx;
    }


    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public boolean isEditCourse() {
        return editCourse;
    }

    public void setEditCourse(boolean editCourse) {
        this.editCourse = editCourse;
    }

    public Activities getFolder() {
        return folder;
    }

    public void setFolder(Activities folder) {
        this.folder = folder;
    }

    public Klasse getKlasse() {
        return klasse;
    }

    public void setKlasse(Klasse klasse) {
        this.klasse = klasse;
    }

    public String getString1() {
        return string1;
    }

    public void setString1(String string1) {
        this.string1 = string1;
    }

    public String getString2() {
        return string2;
    }

    public void setString2(String string2) {
        this.string2 = string2;
    }

    /**
     * Prepares the two-line text for an LTI link to a test, e.g. activity id 42 gives
     * kursname=test:42, then a line with linktext= followed by getNameDate().
     */
    public void setLtiActivity(Activity a) {
        string1="kursname=test:"+a.getId()+"\nlinktext="+a.getNameDate();
    }
    /**
     * Same for a class link with kursname=kurs:<id>; links to other objects leave string1
     * unchanged.
     */
    public void setLtiKurs(TreeLink l) {
        if (l.getObject() instanceof Klasse) {
            Klasse k = (Klasse)l.getObject();
            string1="kursname=kurs:"+k.getId()+"\nlinktext="+k.getName();
        }
    }


    public Activity getActivity() {
        return activity;
    }
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    /**
     * Prepares the rename dialog: its text starts as the current name, and changeActivityName
     * later writes it back.
     */
    public void setActivityName(Activity activity) {
        this.activity = activity;
        this.string1=activity.getName();
    }
    public String getError() {
        return error;
    }
    public void setError(String error) {
        this.error = error;
    }
    /**
     * Clears error; the empty outcome keeps the page.
     */
    public String resetError() {
        this.error = "";
        return "";
    }


    public LehrerKlasse getLk() {
        return lk;
    }

    public void setLk(LehrerKlasse lk) {
        this.lk = lk;
    }

    /**
     * Options and output of the statistics pages: mode is the chosen grade kind, sel makes
     * showErgebnisse pass null instead, komp and sort go to showKompetenzen, and ergText holds the
     * text produced by CalcErgebnisse.
     */
    public class StatistikInfo {
        private BeurteilungsartGlobal mode;
        private boolean sel;
        private boolean komp;
        private boolean sort;
        private String ergText;


        public BeurteilungsartGlobal getMode() {
            return mode;
        }
        public boolean isSel() {
            return sel;
        }
        public boolean isKomp() {
            return komp;
        }
        public boolean isSort() {
            return sort;
        }
        public String getErgText() {
            return ergText;
        }
        public void setMode(BeurteilungsartGlobal mode) {
            this.mode = mode;
        }
        public void setSel(boolean sel) {
            this.sel = sel;
        }
        public void setKomp(boolean komp) {
            this.komp = komp;
        }
        public void setSort(boolean sort) {
            this.sort = sort;
        }
        public void setErgText(String ergText) {
            this.ergText = ergText;
        }


    }
    /**
     * @return the statistik
     */
    public StatistikInfo getStatistik() {
        return statistik;
    }
    /**
     * @param statistik the statistik to set
     */
    public void setStatistik(StatistikInfo statistik) {
        this.statistik = statistik;
    }

    public Navigation getNav() {
        return nav;
    }

    public void setNav(Navigation nav) {
        this.nav = nav;
    }

    public TreeLink getCurrentTreeLink() {
        return currentTreeLink;
    }

    public TreeLink getOldTreeLink() {
        return oldTreeLink;
    }

    /**
     * Follows the previous tree link with force and returns the tree link that is current
     * afterwards; without a previous link nothing happens and the current one is returned.
     */
    public TreeLink navToOldTreeLink() {
        if (oldTreeLink!=null)
            navigateTo(oldTreeLink, true);
        return currentTreeLink;
    }

    /**
     * Opens a grade page below a navigation path: an existing child named beurt is used, otherwise
     * a new TreeLink is created with "beurt:"+idLk, e.g. idLk 7 passes beurt:7; an unknown path
     * does nothing.
     */
    public void setCurrentTreeLinkBeurteilung(String path, String beurt, int idLk) {
        TreeLink link = nav.getPath(path);
        if (link!=null) {
            Optional<TreeLink> opt = link.getChildren().stream().filter(c -> c.getName().equals(beurt)).findFirst();
            if (opt.isPresent())
                link = opt.get();
            else
                link = new TreeLink(beurt, link, "beurt:"+idLk);
            if (link!=null) {
                navigateTo(link, true);
            }
        }
    }




    /**
     * Keeps one step of history: the link being replaced becomes oldTreeLink.
     */
    public void setCurrentTreeLink(TreeLink currentTreeLink) {
        this.oldTreeLink = this.currentTreeLink;
        this.currentTreeLink = currentTreeLink;
    }


    public boolean isOwnData() {
        return ownData;
    }

    public void setOwnData(boolean ownData) {
        this.ownData = ownData;
    }



    public String getServerIcon() {
        return serverIcon;
    }


    public void setServerIcon(String serverIcon) {
        this.serverIcon = serverIcon;
    }

    public Map<String, List<LehrerKlasse>> getBeurteilungenFaecher() {
        return beurteilungenFaecher;
    }

    public void setBeurteilungenFaecher(Map<String, List<LehrerKlasse>> beurteilungenFaecher) {
        this.beurteilungenFaecher = beurteilungenFaecher;
    }


    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public TestRunningHandler getTrApi() {
        return trApi;
    }

    public ConfigBean getConf() {
        return conf;
    }

    public ConfigApplication getConfApplication() {
        return confApplication;
    }

    public KlassenConf getKlassenConf() {
        return klassenConf;
    }

    /**
     * Returns the map itself, so changes made by callers affect later lookups.
     */
    public HashMap<Integer, List<Activity>> getIndividualBeurteilungen() {
        return individualBeurteilungen;
    }

    public TreeLink getFollowLink() {
        return followLink;
    }

    public List<LehrerKlasse> getGegenstandsModel() {
        return gegenstandsModel;
    }



    public ViewHistory getCurrentView() {
        return currentView;
    }

    public Stack<ViewHistory> getViewStack() {
        return viewStack;
    }

    public StudentDto getSchuelerErgebnisse() {
        return schuelerErgebnisse;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setL(Login l) {
        this.l = l;
    }

    public void setTrApi(TestRunningHandler trApi) {
        this.trApi = trApi;
    }

    public void setConf(ConfigBean conf) {
        this.conf = conf;
    }

    public void setConfApplication(ConfigApplication confApplication) {
        this.confApplication = confApplication;
    }

    public void setKlassenConf(KlassenConf klassenConf) {
        this.klassenConf = klassenConf;
    }

    public void setOldTreeLink(TreeLink oldTreeLink) {
        this.oldTreeLink = oldTreeLink;
    }

    public void setFollowLink(TreeLink followLink) {
        this.followLink = followLink;
    }

    public void setGegenstandsModel(List<LehrerKlasse> gegenstandsModel) {
        this.gegenstandsModel = gegenstandsModel;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public void setCurrentView(ViewHistory currentView) {
        this.currentView = currentView;
    }

    public void setViewStack(Stack<ViewHistory> viewStack) {
        this.viewStack = viewStack;
    }

    public void setSchuelerErgebnisse(StudentDto schuelerErgebnisse) {
        this.schuelerErgebnisse = schuelerErgebnisse;
    }

    public Login getL() { return l; }


    public ErgebisAnonym getErg(){
        return erg;
    }
    public void setErg(ErgebisAnonym erg){
        this.erg = erg;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public HashMap<Integer, TestVersuch> getVersucheInFolder() {
        return versucheInFolder;
    }

    public void setVersucheInFolder(HashMap<Integer, TestVersuch> versucheInFolder) {
        this.versucheInFolder = versucheInFolder;
    }

    public HashMap<Integer, TestTreeNode> getOnlineTests() {
        return onlineTests;
    }

    public void setOnlineTests(HashMap<Integer, TestTreeNode> onlineTests) {
        this.onlineTests = onlineTests;
    }


    public TestTreeNode getSelectedTestNode() {
        return selectedTestNode;
    }

    public void setSelectedTestNode(TestTreeNode selectedTestNode) {
        this.selectedTestNode = selectedTestNode;
    }
}
