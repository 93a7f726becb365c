/*
 * Session-scoped JSF bean behind the grading pages for one teacher-class pair, identified by idLk.
 * setLehrerKlasse loads that pair's grading schema, class info, all assessments (into
 * alleBeurteilungen) and competence list, and showBeurteilungen wraps this with a semester choice
 * and view navigation. Most other actions read or change the cached alleBeurteilungen and the edit
 * state (beurteilung, klassenBeurteilung, selBeurteilungsart, selBewertung). Editing follows an
 * open, change, save order: an open method fills the edit state, change listeners adjust it, and a
 * save method persists it through the services and writes the returned DTO back into the cache.
 * init must run before any action, and nearly every action also needs a prior setLehrerKlasse,
 * because it dereferences alleBeurteilungen and beurteilungsConfigDTO.
 */
package jsf.beurteilung.jsfApi;

import at.letto.LeTToLogger;
import at.letto.beurteilung.service.BeurteilungConfigServiceDatabase;
import at.letto.beurteilung.service.BeurteilungService;
import at.letto.beurteilung.service.BeurteilungServiceDatabase;
import at.letto.data.dto.beurteilung.ActivityBeurteilungDTO;
import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beurteilung.KompetenzBeurteilungsDTO;
import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.SubBeurteilung;
import at.letto.data.dto.beurteilung.TestDTO;
import at.letto.data.dto.beurteilung.TestversuchDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.beuteilungsschema.BewertungDTO;
import at.letto.data.dto.tests.SelectEmptyTestsDTO;
import at.letto.kompetenzen.service.KompetenzenService;
import at.letto.kompetenzen.service.KompetenzenServiceDatabase;
import at.letto.dorreza.dto.kompetenz.DeskriptorDTO;
import at.letto.dorreza.dto.kompetenz.KompetenzDTO;
import at.letto.testquestion.handler.SHOWMODE;
import at.letto.testquestion.handler.TestRunningHandler;
import at.letto.testquestion.service.TestsService;
import at.letto.testquestion.service.TestsServiceDatabase;
import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.Semestrierung;

import daten.database.BeurteilungsartGlobal;
import daten.database.LehrerKlasse;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.login.UserAgentProcessor;
import letto.moodle;
import letto.xml.XMLconfig;
import letto.xml.XMLfile;

import melnoRa.dialoge.ConfigBean;
import melnoRa.dialoge.CreateTest;

import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * Session scope keeps the loaded catalog and the half-edited dialogs alive across requests of one
 * user; CDI's passivating session scope is why the bean implements Serializable.
 */
@Named(value = "beurteilung")
@SessionScoped
public class BeurteilungsHandler implements Serializable {

    /**
     * These four services are not injected but built in init from em and utx, so they exist only
     * after the container has called init; the setters further down can replace them.
     */
    private BeurteilungService beurteilungsService;
    private TestsServiceDatabase testsServiceDatabase;
    private TestsService testsService;
    private BeurteilungConfigServiceDatabase beurteilungsConfigService;

    private static final long serialVersionUID = -1444874597706660327L;

    /**
     * Container-managed persistence context, handed together with utx to every service this bean
     * creates, including the short-lived ones built inside single actions.
     */
    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    /**
     * Two ConfigBean injections are in use: conf supplies the displayed-assessment setting and the
     * photo setting in setLehrerKlasse, while config supplies the Maxima path and the Moodle
     * setting for printKatalog.
     */
    @Inject
    private ConfigBean conf;

    @Inject
    private ConfigApplication confApplication;

    @Inject
    private moodle m;

    @Inject
    private Login login;

    @Inject
    private ConfigBean config;

    @Inject
    private TestRunningHandler testHandler;

    @Inject
    private UserAgentProcessor ua;

    @Inject
    private ConfigApplication configApplication;

    /**
     * Null until setLehrerKlasse runs. Holds the students, tests, class assessments and display
     * config for the current idLk and semester; getSelectedUser, save, getTypes and most actions
     * dereference it without a null check.
     */
    private AlleBeurteilungenDTO alleBeurteilungen = null;

    private StudentDto userSum;

    /**
     * Semester currently shown. setLehrerKlasse adjusts it to the class via adaptSemestrierung,
     * and save uses it to decide whether a date fits.
     */
    private Semestrierung selSemester;
    private int idLk;
    /**
     * User id of the class's main teacher, taken from the first unterrichtendeLehrer entry whose
     * teacher equals the class teacher; if no entry matches, it keeps its previous value. Rights
     * checks and setFremdlehrer calls compare against it.
     */
    private int idKlassenLehrer;

    /**
     * The single assessment being edited in a dialog. Save, delete and abort methods reset it to
     * null, so a new edit must always start with one of the open methods.
     */
    private BeurteilungDTO beurteilung;
    /**
     * Rebuilt on every setLehrerKlasse by flattening descriptors into their teaching contents and
     * then their competences; a competence listed under several contents appears several times.
     */
    private List<KompetenzDTO> kompetenzen = new ArrayList<>();
    private BeurteilungsartDTO selBeurteilungsart;
    private BewertungDTO selBewertung;
    /**
     * Stays null until addBeurteilungIndivid or showBeurteilungIndivid sets it, and
     * saveBeurtIndivid iterates it, so it must be set before a save.
     */
    private List<KompetenzDTO> selectedKompetenzen;
    private Level selectedLevel;
    private int idSelectedUser;

    private boolean mobile;

    private BeurteilungsconfigDTO beurteilungsConfigDTO;
    private boolean showGroups;
    private boolean groupEdit;
    /**
     * Toggled by toggleGewichtungsInput; only exposed through its getter and setter.
     */
    private boolean gewichtungsInput=false;

    private KlassenBeurteilungDTO klassenBeurteilung;
    private List<BewertungDTO> userdefinedBewertungen;

    /**
     * Date passed to the last setLehrerKlasse call; the test-attempt actions reuse it when they
     * reload the catalog.
     */
    private Date datum;

    private Date searchStart = new Date();
    private Date searchEnd = new Date();
    /**
     * Attempt ids found by searchTests between searchStart and searchEnd; getSearchedClass checks
     * table rows against this list.
     */
    private List<Integer> foundTestVersuchIDs = new ArrayList<Integer>();

    private String groupSelection = "";
    /**
     * Comma-separated client ids that the save methods re-render. It is set by ajaxListener and
     * may carry a second id for the row's sum cell.
     */
    private String updTableElement = "";
    /**
     * Boxed flag, null until the first showBeurteilungen or setLehrerKlasse. showBeurteilungen and
     * saveKlassenBeurteilung unbox it, so it must be set before they run.
     */
    private Boolean global;
    HashMap<Integer,String> testNoten = new HashMap<Integer,String>();

    /**
     * Shared formatter that prints at most one decimal place, for example 72.46 as "72.5" and 50.0
     * as "50"; htmlBalken uses it for the bar label.
     */
    private static DecimalFormat df = new DecimalFormat("#.#");

    private StreamedContent userImage;
    private StreamedContent userImage1;

    /**
     * Filled by either selectTestsWithEmptyVersuchen or selectCloseVersuche, which overwrite each
     * other's list. insertNotwendigeSchuelerVersuche or closeTests then uses the rows the user
     * left selected.
     */
    private List<SelectEmptyTestsDTO> createEmptyVersuche;

    /**
     * Computed once per session, on first use, from the online-test kinds whose
     * isTestversuchAnlegen is true; both selection dialogs reuse the cached list.
     */
    private List<BeurteilungsartGlobal> searchModes;

    /**
     * Looks up idSelectedUser in the cached student map and returns null when that id is not
     * present.
     */
    public StudentDto getSelectedUser() {
        return alleBeurteilungen.getStudentsHash().get(idSelectedUser);
    }

    /**
     * Runs once after injection, which is why em and utx are already set when the services are
     * built here.
     */
    @PostConstruct
    public void init() {
        mobile = ua.isMobile();

        beurteilungsService = new BeurteilungService(em,utx);
        beurteilungsConfigService =new BeurteilungConfigServiceDatabase(em,utx);
        testsServiceDatabase = new TestsServiceDatabase(em, utx);
        testsService = new TestsService(em, utx);
    }


    /**
     * Calls markTestVersuch with false for every student and every test in every test list of the
     * cache; for example, 25 students and 4 tests give 100 calls. The catalog is then reloaded
     * through showBerteilungen, which always switches to the non-global view.
     */
    public void reloadTestsInKatalog() {
        alleBeurteilungen.getStudentsHash().keySet().forEach(idUser ->
            alleBeurteilungen.getTests().values().stream()
                    .flatMap(x -> x.stream())
                    .forEach(t -> testsServiceDatabase.markTestVersuch(t.getIdTest(),idUser,false))
        );
        showBerteilungen(idLk, selSemester);
    }

    /**
     * Order matters here: the schema is loaded first because loadBeurteilungen takes it, and the
     * class info is loaded before the semester is adapted and the data loaded. After the load, the
     * student photos, the class teacher id and the competence list are derived from the result.
     */
    public void setLehrerKlasse(int idLk, Date datum, boolean global) {

            LeTToLogger.logBeurteilungsLogger("setLehrerKlasse START;lk="+idLk+";u="+login.getIdUser()+";");
            Tools.logTimeDiff("Start Katalog: ",false);
            this.idLk = idLk;
            beurteilungsConfigDTO = beurteilungsConfigService.loadSchemaByLehrerKlasse(idLk);
            showGroups = beurteilungsConfigDTO.isGruppierung();

            KlassenInfoDTO klassenInfo=beurteilungsService.findKlassenInfo(idLk);

        // Replaces the requested semester with one that fits the class, so that the assessments
        // loaded next match it.
        selSemester = BeurteilungService.adaptSemestrierung(selSemester,klassenInfo);

            alleBeurteilungen = beurteilungsService.loadBeurteilungen(idLk, global, selSemester, (String) conf.get("angezeigteBeurteilungen"),beurteilungsConfigDTO,klassenInfo);
            groupSelection = alleBeurteilungen.getGroupSelection();
            alleBeurteilungen.setSchuelerFotos(ConfigApplication.leTToProperties.propertyString("pathUserPhotos"),(String) conf.get("schuelerPhoto"));
            // Overrides the flag taken from the schema a few lines above with the value from the
            // loaded data; the loaded data wins.
            showGroups = alleBeurteilungen.showGruppe();

            KlassenInfoDTO k = alleBeurteilungen.getKlassenInfoDTO();
            k.getUnterrichtendeLehrer().stream().filter(l -> l.getLehrer().equals(k.getLehrer()))
                    .map(l -> l.getIduser())
                    .findFirst().ifPresent(id -> idKlassenLehrer = id);
            this.datum = datum;
            this.global = global;
            Tools.logTimeDiff("AlleBeurteilungen laden Start: ",false);

            kompetenzen = new ArrayList<KompetenzDTO>();
            KompetenzenService kompetenzenService = new KompetenzenService(em,utx);
            // Descriptors are loaded for the class's own semestrierung, not for selSemester, so
            // the competence list does not change when only the semester view changes.
            List<DeskriptorDTO> deskriptoren = kompetenzenService.loadDorrezaDeskriptoren(idLk, klassenInfo.getSemestrierung());
            deskriptoren.forEach(d -> d.getLehrinhalte().forEach(l -> kompetenzen.addAll(l.getKompetenzen())));
            // Sorts the students of the freshly loaded cache; the competence list is left in load
            // order.
            sort("Name");
            LeTToLogger.logBeurteilungsLogger(("setLehrerKlasse END;lk="+idLk+";u="+login.getIdUser()+";"));

    }

    /**
     * Applies the group selection to the display config in memory only; saveConfig is what
     * persists it.
     */
    public void changeGroupSelection() {
        alleBeurteilungen.setAnzeigeConfigGroups(groupSelection);
    }

    /**
     * Flips between the two semesters: only Wintersemester leads to Sommersemester, and any other
     * value, including GanzesJahr, leads to Wintersemester. A null selSemester throws here.
     */
    public void changeSemester()
    {
        showBeurteilungen(idLk,selSemester.equals(Semestrierung.Wintersemester)?Semestrierung.Sommersemester:Semestrierung.Wintersemester,global);
    }

    public void changeGanzesJahr() {
        showBeurteilungen(idLk,Semestrierung.GanzesJahr,global);
    }

    public void setSemesterAnzeige(Semestrierung semester) {
        showBeurteilungen(idLk,semester,global);
    }

    /**
     * Starts a new individual assessment for student u with these defaults: today's date, 0
     * percent, an empty note, weight 1.0 and the first schema type, if there is one. beurteilung
     * must be assigned before selBeurteilungsArt is called, because that method writes into it.
     */
    public void addBeurteilungIndivid(StudentDto u)
    {
        beurteilung = new BeurteilungDTO();
        if (beurteilungsConfigDTO.getBeurteilungsarten().size()>0)
            selBeurteilungsArt(beurteilungsConfigDTO.getBeurteilungsarten().get(0));
        this.selectedLevel = Level.Grundlagen;
        if (this.selectedKompetenzen == null)
            this.selectedKompetenzen = new ArrayList<KompetenzDTO>();
        selectedKompetenzen.clear();
        beurteilung.setIdUser(u.getId());
        beurteilung.setIdLk(idLk);
        beurteilung.setDatum(new Date());
        beurteilung.setProzent(0.0);
        beurteilung.setNote("");
        beurteilung.setGewicht(1.0);
        alleBeurteilungen.getKlassenInfoDTO().getIdLk();
        beurteilung.setFremdlehrer(login.getUser().getId(),idKlassenLehrer, login.getUser().getFullName());
        // Both selections are cleared after the type name was written, so the dialog opens with
        // nothing selected even though the DTO already carries the first type.
        selBewertung = null;
        selBeurteilungsart = null;
        m.setViewName("beurteilung/neueBeurteilung", "beurteilung", "addBeurteilungIndivid", u);
    }

    /**
     * Delegates to the service with the class teacher id and the logged-in user, so the answer
     * depends on setLehrerKlasse having set idKlassenLehrer.
     */
    private boolean checkRights(BeurteilungDTO b)
    {
        return beurteilungsService.checkRights(b,idKlassenLehrer,login.getIdUser());
    }

    /**
     * Opens an existing assessment for editing after the rights check. The matching grade comes
     * from the stored note, and the selected competences are those whose id appears among the
     * assessment's links.
     */
    public void showBeurteilungIndivid(BeurteilungDTO b) {
        if(!checkRights(b))
        {
            Msg.err("Sie haben hier keine Rechte zum Ändern der Beurteilung eines Kollegen", "");
            return;
        }

        selBeurteilungsart = this.getBeurteilungsConfigDTO().getBeurteilungsart(b);
        selBewertung = selBeurteilungsart.getBewertung(b.getNote());
        selectedKompetenzen = kompetenzen.stream()
                .filter(k -> b.getKompetenzen().stream()
                        .anyMatch(ko -> ko.getIdKompetenz()==k.getIdThema()))
                .collect(Collectors.toList());
        // Each link overwrites the level, so the dialog shows the level of the last linked
        // competence; with no links, the previous selectedLevel remains.
        b.getKompetenzen().forEach(kl -> selectedLevel = kl.getLevel());

        userdefinedBewertungen = selBeurteilungsart.getBewertungen();
        beurteilung = b;
        m.setViewName("beurteilung/neueBeurteilung", "beurteilung", "showBeurteilungIndivid", b);
    }

    /**
     * Records which table cell to re-render after a save. For example, with calcNote on, the
     * parent id "form:tab:2:col:cell" loses its last three parts and yields
     * "form:tab:2:col:cell,form:tab:ergSumme". The client id needs at least three colon-separated
     * parts for the removal.
     */
    public void ajaxListener(AjaxBehaviorEvent event) {
        updTableElement = event.getComponent().getParent().getClientId();

        // with calculated grades the sum cell of the row has to be updated as well
        if (beurteilungsConfigDTO.isCalcNote()) {
            List<String>x=new Vector<String>(Arrays.asList(updTableElement.split(":")));
            for (int i=0;i<3;i++) x.remove(x.size()-1);
            StringJoiner sj = new StringJoiner(":");
            for(String s:x) sj.add(s);
            updTableElement = updTableElement+","+sj.toString()+":ergSumme";
        }
    }

    /**
     * Convenience overload that always opens the addBeurt dialog.
     */
    public void addKlassenbeurteilung(KlassenBeurteilungDTO kbDto,StudentDto uDto,BeurteilungDTO bDto)
    {
        addKlassenbeurteilung(kbDto,uDto,bDto,true);
    }

    public void addKlassenbeurteilung(KlassenBeurteilungDTO kb,StudentDto u,BeurteilungDTO b,boolean showDialog)
    {
        try
        {
            // Rights are checked first; a user without rights may still continue when recorded as
            // the external teacher of this assessment. Any exception in this method is passed on
            // to the caller.
            if(!checkRights(b))
                if(b.getFremdLehrer()==null || !b.getFremdLehrer().equals(login.getUser()))
                {
                    Msg.err("Sie haben hier keine Rechte zum Ändern der Beurteilung eines Kollegen", "");
                    return;
                }

            // Calls the BeurteilungService version, which takes the whole schema, not the static
            // method of the same name in this class, which takes a single type.
            b = BeurteilungService.createKlassenbeurteilung(kb,u.getId(),b,this.beurteilungsConfigDTO);
            idSelectedUser = u.getId();
            beurteilung = b;
            klassenBeurteilung = kb;
            // Records the current user as the editing teacher on every open, even when the
            // assessment already existed.
            beurteilung.setFremdlehrer(login.getIdUser(), idKlassenLehrer, login.getNameUser());
            selBewertung = null;

            selBeurteilungsart = beurteilungsConfigDTO.getBeurteilungsart(kb);
            if (selBeurteilungsart != null)
            {
                userdefinedBewertungen = selBeurteilungsart.getBewertungen();
                // The first grade whose symbol equals the stored note becomes the selection. If
                // none matches, selBewertung stays null and saveBeurteilungButtonInput refuses to
                // save.
                for (BewertungDTO bew : userdefinedBewertungen)
                    if (bew.getSymbol().equals(b.getNote())) {
                        selBewertung = bew;
                        break;
                    }
                b.setBeurteilungsart(selBeurteilungsart);
            }
            else userdefinedBewertungen = new ArrayList<>();

            if (showDialog)
                PrimeFaces.current().executeScript("openDialog('addBeurt');");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds or updates one student's assessment from a class assessment kb and type ba. Each
     * entry of ba's sub-assessment text, separated by ';' or ',', maps by position to an existing
     * sub-assessment or a newly appended one. Surplus old subs without a note are then dropped,
     * and the competence links are replaced by at most one link taken from kb. ba must not be
     * null.
     */
    public static BeurteilungDTO createKlassenbeurteilung(KlassenBeurteilungDTO kb, int idUser, BeurteilungDTO b,BeurteilungsartDTO ba)
    {
        if (b == null)
            b = new BeurteilungDTO();

        b.setIdKlassenbeurteilung(kb.getId());
        b.setIdLk(kb.getIdLk());
        b.setIdUser(idUser);
        b.setDatum(new Date());

        int i = 0;
        int anzSub=0;
        if (ba.getSubBeurteilungen() != null && !ba.getSubBeurteilungen().isEmpty())
        {
            // Semicolons are normalised to commas so that both separators work; only the whole
            // string is trimmed, and each entry goes untrimmed to SubBeurteilung.
            String subText = ba.getSubBeurteilungen().replaceAll(";", ",").trim();
            String[] det = subText.split(",");
            anzSub=det.length;
            for (String sub : det)
            {
                SubBeurteilung s = new SubBeurteilung(sub);
                BeurteilungDTO subBeurt;

                if (b.getSubBeurteilungen().size()>i)
                    subBeurt = b.getSubBeurteilungen().get(i);
                else
                {
                    subBeurt = new BeurteilungDTO();
                    subBeurt.setIdKlassenbeurteilung(0);
                    subBeurt.setParent(b);
                    b.getSubBeurteilungen().add(subBeurt);
                }
                subBeurt.setBeurteilungsart(ba);
                // One decimal place in the default locale, for example name "Praxis" with factor
                // 2.0 giving "Praxis (2.0)"; the factor also becomes the sub's weight.
                subBeurt.setFragetext(String.format("%s (%2.1f)", s.getName(), s.getFaktor()));
                subBeurt.setGewicht(s.getFaktor());
                // The activity comes from kb's sub class assessment at the same index. If that sub
                // is absent or fails, the exception is swallowed and the sub keeps whatever
                // activity it had.
                try {
                    subBeurt.setIdActivity(kb.getSubKlassenbeurteilungen().get(i).getIdActivity());
                    subBeurt.setActivityName(kb.getSubKlassenbeurteilungen().get(i).getActivityName());
                }catch(Exception ignore){}
                i++;
            }
        }
        // Subs at positions beyond the new count are removed only when they have no note. For
        // example, with 2 entries and 4 old subs where sub 3 has note "2" and sub 4 is empty, only
        // sub 4 is removed.
        Iterator<BeurteilungDTO> iter = b.getSubBeurteilungen().iterator();
        i=0;
        while (iter.hasNext()) {
            BeurteilungDTO s = iter.next();
            if (i >= anzSub) {
                if (s.getNote()==null || s.getNote().isEmpty()) {
                    iter.remove();
                }
            }
            i++;
        }
        b.getKompetenzen().clear();
        // Only a positive competence id creates a link; it uses b's id, which is still 0 on a
        // fresh DTO if the DTO defaults its id to 0.
        if (kb.getIdKompetenz() > 0)
        {
            KompetenzBeurteilungsDTO link = new KompetenzBeurteilungsDTO(b.getId(),kb.getIdKompetenz(),kb.getKompetenzen(),kb.getLevel());
            b.getKompetenzen().add(link);
        }
        return b;
    }



    /**
     * Resolves the type for b from the schema and lets the service turn the raw input text into
     * the assessment's values.
     */
    public void changeBeurt(BeurteilungDTO b, String inp)
    {
        BeurteilungsartDTO ba = beurteilungsConfigDTO.getBeurteilungsart(b);
        beurteilungsService.changeBeurt(b,inp,ba);
    }

    /**
     * Save path of the grade buttons. The chosen grade's symbol goes into note and input and its
     * percent into the percent field. After saving, every id in updTableElement is re-rendered and
     * the addBeurt dialog is hidden.
     */
    public void saveBeurteilungButtonInput()
    {
        BeurteilungDTO b = beurteilung;
        if (this.selBewertung == null) {
            Msg.err("Keine Bewertung gesetzt!", "Speichern der Beurteilung nicht möglich");
            return;
        }
        b.setNote(this.selBewertung.getSymbol());
        b.setProzent(this.selBewertung.getProzent());
        b.setInput(this.selBewertung.getSymbol());

        save(b,this.beurteilungsConfigDTO);

        String[] upd = updTableElement.split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        PrimeFaces.current().executeScript("PF('addBeurt').hide();");
    }

    /**
     * A null note is replaced by "..." with -1 percent before persisting; negative percentages are
     * what erg and htmlBalken render as " --- ". The returned DTO is marked against the schema,
     * flagged by whether the original date fits selSemester, and written into the cache.
     */
    private void save(BeurteilungDTO b, BeurteilungsconfigDTO schema)
    {
        if (b.getNote()==null) {
            b.setProzent(-1.0);
            b.setNote("...");
        }

        BeurteilungDTO bRet = beurteilungsService.save(b,schema);
        if (bRet != null)
            bRet.mark(schema);

        boolean dateOK = alleBeurteilungen.getKlassenInfoDTO().fitsDate(b.getDatum(),selSemester);
        bRet.setDateOK(dateOK);
        alleBeurteilungen.setBeurteilung(bRet);


    }

    /**
     * Same save and refresh as the button path, but with the values already in b, without copying
     * from selBewertung.
     */
    public void saveBeurteilungKB(BeurteilungDTO b)
    {
        save(b,beurteilungsConfigDTO);
        String[] upd = updTableElement.split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        PrimeFaces.current().executeScript("PF('addBeurt').hide();");
    }

    /**
     * Validates in order: the date lies inside the class period; for a whole-year class it also
     * fits that semestrierung; a type is set; and a missing note with a positive percent gets a
     * note derived from the percent. An empty note with 0 percent passes as an empty string,
     * because save only replaces null notes.
     */
    public String saveBeurtIndivid()
    {
        if (!this.alleBeurteilungen.getKlassenInfoDTO().fitsDate(beurteilung.getDatum())) {
            Msg.warn("Beurteilungsdatum liegt nicht im Gültigkeitsbereich dieser Klasse", "Achtung: Abbruch");
            return "";
        }

        Semestrierung sem = this.alleBeurteilungen.getKlassenInfoDTO().getSemestrierung();
        if (sem!= null && sem.equals(Semestrierung.GanzesJahr))
        {
            if (!this.alleBeurteilungen.getKlassenInfoDTO().fitsDate(beurteilung.getDatum(),sem))
            {
                Msg.warn("Beurteilungsdatum liegt nicht im Gültigkeitsbereich dieses Semesters", "Achtung: Abbruch");
                return "";
            }
        }

        if (beurteilung.getBeurteilungsart() == null || beurteilung.getBeurteilungsart().isEmpty())
        {
            Msg.warn("Art der Beurteilung muss gesetzt sein!", "Achtung: Abbruch");
            return "";
        }

        if ( (beurteilung.getNote()==null || beurteilung.getNote().isEmpty())
                && beurteilung.getProzent()>0)
        {
            // Maps the percentage to a grade of the assessment's type; for example, 73.0 yields
            // whichever grade covers 73 in that type's table. If no grade covers the value, the
            // save is aborted.
            BewertungDTO bew=beurteilungsConfigDTO.getBeurteilungsart(beurteilung).getBewertung(beurteilung.getProzent().doubleValue());
            if (bew!=null)
                beurteilung.setNote(bew.getSymbol());
            else
            {
                Msg.warn("Note konnte nicht aus den Prozentwerten ermittelt werden!", "Achtung: Abbruch");
                return "";
            }
        }


        // All existing competence links are replaced by the current selection, and every new link
        // gets the same selectedLevel.
        beurteilung.getKompetenzen().clear();
        for (KompetenzDTO k:this.selectedKompetenzen)
        {
            KompetenzBeurteilungsDTO link = new KompetenzBeurteilungsDTO(beurteilung.getId(),k.getIdThema(),k.getThema(),selectedLevel);
            beurteilung.getKompetenzen().add(link);
        }

        save(beurteilung,this.beurteilungsConfigDTO);
        m.setViewNameNoStackBack("beurteilung/beurteilungen");
        beurteilung= null;
        return "";
    }

    /**
     * Deletes the edited assessment in the database and in the cache, then leaves the dialog view;
     * afterwards beurteilung is null.
     */
    public String deleteBeurtIndivid()
    {
        beurteilungsService.delBeurteilung(beurteilung);
        alleBeurteilungen.remove(beurteilung);
        beurteilung= null;
        m.setViewNameNoStackBack("beurteilung/beurteilungen");
        return "";
    }

    /**
     * Class-assessment variant of deletion: the cache entry is removed through removeKB instead of
     * remove. beurteilung is kept and no navigation happens.
     */
    public void delBeurt(){
        BeurteilungDTO bDto = beurteilung;
        beurteilungsService.delBeurteilung(bDto);
        alleBeurteilungen.removeKB(bDto);
    }

    public String abbruchBeurtIndivid(){
        beurteilung= null;
        m.setViewNameNoStackBack("beurteilung/beurteilungen");
        return "";
    }

    /**
     * Starts a new class assessment dated today for the current idLk. The type selection is
     * cleared so the user must pick one before saving.
     */
    public void neueKlassenbeurteilung() {
        klassenBeurteilung = new KlassenBeurteilungDTO();
        klassenBeurteilung.setDatum(new Date());
        klassenBeurteilung.setIdLk(idLk);
        klassenBeurteilung.setFremdlehrer(login.getUser().getId(), idKlassenLehrer);
        selBeurteilungsart = null;
        m.setViewName("beurteilung/klassenbeurteilung", "form_breadcrumbs,navigation_test", "NONE-beurteilung",
                "neueKlassenbeurteilung", null);
    }

    /**
     * Saves the class assessment and updates the cache, then recalculates every per-student note
     * from its percent with the saved type. It then recomputes sums as configured and finally
     * applies any imported notes. A whitespace-only name is rejected, and klassenBeurteilung and
     * global must be non-null.
     */
    public void saveKlassenBeurteilung() {
        if (klassenBeurteilung.getName() == null || klassenBeurteilung.getName().trim().isEmpty())
        {
            Msg.warn("Ein Name für die klassenweise Beurteilung ist notwendig!", "");
            return;
        }
        // Read before the save because klassenBeurteilung is replaced by the service's returned
        // DTO; the import string must not be null.
        String importNoten = klassenBeurteilung.getImportNoten();
        // Applies the chosen type without showing a message; an incompatible choice is silently
        // left as it was.
        this.setBeurteilungsartKlassenBeurteilung(selBeurteilungsart,false);
        klassenBeurteilung = beurteilungsService.save(klassenBeurteilung,beurteilungsConfigDTO);
        alleBeurteilungen.addKlassenbeurteilung(klassenBeurteilung);

        BeurteilungsartDTO ba = beurteilungsConfigService.getBeurteilungsart(beurteilungsConfigDTO, klassenBeurteilung);
        klassenBeurteilung.getBeurteilungen().forEach(b -> {
            b.setBeurteilungsart(klassenBeurteilung.getBeurteilungsart());
            b.setBezeichnerBeurteilungsart(klassenBeurteilung.getBezeichnerBeurteilungsart());
            b.setNote(ba.getSymbol(b.getProzent()));
        });

        if (beurteilungsConfigDTO.isCalcNote())
            alleBeurteilungen.recalcSum();
        Tools.logTimeDiff("Noten / Prozente berechnet: ");
        // Sum mode is recalculated only in the global view when the schema sums per teacher;
        // global is unboxed here.
        if (global && beurteilungsConfigDTO.isSummeLehrer()) {
            beurteilungsService.calcSummenModus(alleBeurteilungen);
        }
        // Notes are assigned to students in the iteration order of the student map's values, after
        // ';' and whitespace are turned into commas. For example, "1;2 3" gives tokens 1, 2 and 3
        // for the first three students, while "1, 2" gives "1", "", "2", so the second student
        // receives an empty input. Tokens beyond the class size are ignored.
        if (!importNoten.isEmpty()) {
            List<StudentDto> schueler = new ArrayList<StudentDto>(alleBeurteilungen.getStudentsHash().values());
            int i = 0;
            for (String n : importNoten.replaceAll(";", ",").replaceAll("\\s", ",").split(",")) {
                if (schueler.size() > i) {
                    // Opens the student's assessment without a dialog, which sets beurteilung, and
                    // then converts and saves the token into it.
                    addKlassenbeurteilung(klassenBeurteilung, schueler.get(i), null, false);
                    changeBeurt(beurteilung, n);
                    save(beurteilung, beurteilungsConfigDTO);
                }
                i++;
            }
        }
        beurteilung = null;
        m.backToOldView(true);
    }


    public void changeGewichtungLehrer(int idLk, double gewicht) {
        beurteilungsService.changeLehrerGewicht(idLk,gewicht,alleBeurteilungen);
    }

    /**
     * In global sum mode the weight belongs to the whole teacher column, given by kbDto's idLk;
     * otherwise it belongs to this class assessment, and the service is called with true, while
     * changeGewichtungOnlyKB passes false.
     */
    public void changeGewichtungKB(KlassenBeurteilungDTO kbDto) {
        if (alleBeurteilungen.isGlobalSummeMode()) {
            beurteilungsService.changeLehrerGewicht(kbDto.getIdLk(), kbDto.getGewichtung(), alleBeurteilungen);
        } else {
            beurteilungsService.changeKlassenbeurteilungsGewicht(kbDto, alleBeurteilungen, true);
        }
    }

    public void changeGewichtungOnlyKB(KlassenBeurteilungDTO kbDto) {
        beurteilungsService.changeKlassenbeurteilungsGewicht(kbDto,alleBeurteilungen,false);
    }


    /**
     * The table is re-rendered only when the service reports a change; the Only variant passes
     * false instead of true.
     */
    public void changeGewichtungTest(TestDTO t) {
        if (testsService.changeGewichtungTest(t, alleBeurteilungen,true))
            PrimeFaces.current().ajax().update("beurteilungTable");
    }

    public void changeGewichtungTestOnly(TestDTO t) {
        if (testsService.changeGewichtungTest(t, alleBeurteilungen,false))
            PrimeFaces.current().ajax().update("beurteilungTable");
    }

    /**
     * An empty message from the rights check means deletion is allowed. An assessment that was
     * never saved (id 0 or less) is not touched in the database and the view is simply left.
     */
    public void delKlassenBeurteilung() {
        String msg = beurteilungsService.checkRightsDelete(klassenBeurteilung, idKlassenLehrer, login.getIdUser());
        if (!msg.isEmpty()) {
            Msg.warn(msg, "");
            return;
        }

        if (klassenBeurteilung.getId() > 0) {
            beurteilungsService.delKlassenBeurteilung(klassenBeurteilung);
            alleBeurteilungen.remove(klassenBeurteilung);
        }
        m.backToOldView();
    }

    public NoteDTO saveNote(NoteDTO n) {
        return saveNote(n,false);
    }

    /**
     * For any grade other than "5", all negative-descriptor, visibility and negative-content flags
     * of the student are reset to false in place before the flags are sent with the note. Only a
     * "5" with showDeskriptoren loads the student's test data and opens the negativeLehrinhalte
     * dialog. The student must be in the cache and the note non-null.
     */
    public NoteDTO saveNote(NoteDTO n, boolean showDeskriptoren) {
        StudentDto s = alleBeurteilungen.getStudentsHash().get(n.getIdUser());
        if (!n.getNote().equals("5")) {
            s.getNegativeDeskriptoren().keySet().forEach(dId ->
                    s.getNegativeDeskriptoren().put(dId, false));
            s.getDeskriptorVisible().keySet().forEach(dId ->
                    s.getDeskriptorVisible().put(dId,false));
            s.getNegativeLehrinhalte().keySet().forEach(dId ->
                    s.getNegativeLehrinhalte().put(dId,false));
        }
        n.setNegativeDeskriptoren(s.getNegativeDeskriptoren());
        n.setNegativeLehrinhalte(s.getNegativeLehrinhalte());
        n = beurteilungsService.saveNote(n);
        alleBeurteilungen.setNote(n);
        if (showDeskriptoren && n.getNote().equals("5")) {
            showKompetenzenUserDetail(n.getIdUser());
            idSelectedUser = n.getIdUser();
            PrimeFaces.current().ajax().update("negativeLehrinhalte");
            PrimeFaces.current().executeScript("openDialog('negativeLehrinhalte');");
        }
        return n;
    }

    /**
     * Persists the student's group name for the cached class's idLk.
     */
    public void saveSchuelerGruppe(StudentDto beurt) {
        beurteilungsService.setUserGruppe(beurt, alleBeurteilungen.getKlassenInfoDTO().getIdLk(), beurt.getGruppenName());
    }

    /**
     * Persists the display config, including the current group selection, through the
     * application-wide service and reloads the view.
     */
    public void saveConfig() {
        alleBeurteilungen.setAnzeigeConfigGroups(groupSelection);
        ConfigApplication.services.beurteilungService.updateConfig(alleBeurteilungen.getAnzeigeConfig(),idLk);
        m.reloadView();
    }

    /**
     * Only "Name" and "Gruppe" sort; any other criterion leaves the order unchanged.
     */
    public void sort(String criteria) {
            switch(criteria) {
                case "Name": alleBeurteilungen.sortByName(); break;
                case "Gruppe": alleBeurteilungen.sortByGroup(); break;
            }
    }


    public void searchTests() {
        foundTestVersuchIDs = testsServiceDatabase.findTestVersucheInTimePeriod(searchStart,searchEnd,idLk);
    }

    /**
     * Returns the CSS class "searchFound" for rows whose attempt was found by the last search, and
     * "" otherwise. For example, with found ids [12, 15], id 15 gives "searchFound" and id 13 or 0
     * gives "".
     */
    public String getSearchedClass (int idTestversuch) {
        if (foundTestVersuchIDs != null && idTestversuch > 0) {
            if (foundTestVersuchIDs.contains(idTestversuch)) return "searchFound";
            else return "";
        }
        else return "";
    }

    public void setBeurteilungsartKlassenBeurteilung(BeurteilungsartDTO ba) {
        setBeurteilungsartKlassenBeurteilung(ba,true);
    }


    /**
     * No-op when there is no class assessment or type. The message returned by the DTO is shown
     * only when sendMsg is true, so save paths apply the type quietly.
     */
    public void setBeurteilungsartKlassenBeurteilung(BeurteilungsartDTO ba, boolean sendMsg) {
        String msg;
        if (klassenBeurteilung == null || ba == null) return;
        msg = klassenBeurteilung.setBeurteilungsart(ba);
        if (!msg.isEmpty() && sendMsg) {
            Msg.err(msg, "");
            return;
        }
    }

    public void calcSummenModus() {
        beurteilungsService.calcSummenModus(alleBeurteilungen);
    }

    public void deactivateSummenModus() {
        beurteilungsService.deactivateSummenModus(alleBeurteilungen);
    }

    /**
     * Attaches the first competence from the loaded list whose id matches the class assessment's,
     * applies its type quietly, and opens the class-assessment view with kbDto as the argument.
     */
    public void loadKlassenBeurteilung(KlassenBeurteilungDTO kbDto) {

            if (kbDto.getIdKompetenz() > 0)
                kompetenzen.stream().filter(k -> k.getIdThema() == kbDto.getIdKompetenz()).findFirst()
                        .ifPresent(komp -> kbDto.setKompetenzDTO(komp));
            klassenBeurteilung = kbDto;
            setBeurteilungsartKlassenBeurteilung(this.beurteilungsConfigDTO.getBeurteilungsart(kbDto),false);
            selBeurteilungsart = beurteilungsConfigDTO.getBeurteilungsart(kbDto);
        m.setViewName("beurteilung/klassenbeurteilung", "form_breadcrumbs,navigation_test", "beurteilung",
                        "loadKlassenBeurteilung", new Object[] { kbDto });
    }

    /**
     * Always opens the non-global view.
     */
    public String showBerteilungen(int idLk, Semestrierung semester) {
        return showBeurteilungen(idLk, semester, false);
    }

    /**
     * Clears the activity and the test handler's current test and attempt, stores the semester,
     * and reloads the catalog before navigating. The tree link path has the form
     * "Schuljahre;<year>;<class>;". global is unboxed, so it must not be null.
     */
    public String showBeurteilungen(Integer idLk,Semestrierung semester,Boolean global) {
        this.global = global;
        m.setActivity(null);
        testHandler.clearTest();
        testHandler.clearTestVersuch();

        selSemester = semester;
        setLehrerKlasse(idLk,new Date(),global);
        if (global) {
            m.setViewName("beurteilung/beurteilungen", "navigation_test, main", "beurteilung",
                    "showBeurteilungen", new Object[]{idLk,selSemester,global});

        }
        else {
            m.setViewName("beurteilung/beurteilungen", "navigation_test, main", "beurteilung",
                    "showBeurteilungen", new Object[] { idLk,selSemester,global });
        }

        KlassenInfoDTO k = alleBeurteilungen.getKlassenInfoDTO();
        String path="Schuljahre;"+k.getSchuljahr()+";"+k.getKlasse()+";";
        m.setCurrentTreeLinkBeurteilung(path,"Beurteilungen "+k.getGegenstand(),idLk);
        return "";
    }

    public String addQuestion() {
        return "";
    }

    /**
     * Toggles the test handler between preview and result; any mode other than PREVIEW switches to
     * PREVIEW.
     */
    public void switchShowMode() {
        if (testHandler.getShowMode() == SHOWMODE.PREVIEW)
            testHandler.setShowMode(SHOWMODE.RESULT);
        else
            testHandler.setShowMode(SHOWMODE.PREVIEW);
    }


    /**
     * Shows results only when the edited assessment has a linked activity (id above 0).
     */
    public String showResults()
    {
        if (beurteilung.getIdActivity()>0)
            m.showTestResults(beurteilung.getIdActivity());
        return "";
    }

    public void showErgebnisseTest(TestversuchDTO v) {
        if (v == null) return;
        m.showTestResultsFromTest(v.getIdTest());
    }

    public void showErgebnisseTest(int idTest) {
        m.showTestResultsFromTest(idTest);
    }


    /**
     * Switches the edited assessment to selBeurteilungsart and rebuilds its sub-assessments to
     * match. The change is refused, and the selection reset to the stored type, when any sub has
     * an online activity. A type whose sub text is null leaves the subs untouched, and an empty
     * sub text removes all of them.
     */
    public void changeArt() {
        boolean online = false;
        for (BeurteilungDTO sub:this.beurteilung.getSubBeurteilungen())
            if (sub.getIdActivity()>0)
            {
                online = true;
                break;
            }
        if (online) {
            Msg.err("Für eine Teilbeurteilung ist ein Online-Test definiert.","Um die Beurteilungsart zu ändern, müssen Sie zuerst diesen Online-Test löschen");
            selBeurteilungsart = this.beurteilungsConfigDTO.getBeurteilungsart(beurteilung);
            return;
        }

        if (this.selBeurteilungsart == null) return;
        String msg = this.beurteilung.setBeurteilungsart(selBeurteilungsart);
        if (!Cmd.isEmpty(msg)) Msg.err(msg,"");

        // The grade selection is re-derived from the existing note under the new type, which may
        // give null if that symbol does not exist there.
        selBewertung = selBeurteilungsart.getBewertung(beurteilung.getNote());

        if (selBeurteilungsart.getSubBeurteilungen()==null) return;
        int anzSub=0;
        if (selBeurteilungsart.getSubBeurteilungen().isEmpty())
            beurteilung.getSubBeurteilungen().clear();
        else
        {
            int i = 0;
            String subText = selBeurteilungsart.getSubBeurteilungen().replaceAll(";", ",").trim();
            String[] det = subText.split(",");
            anzSub=det.length;
            for (String sub : det) {
                SubBeurteilung s = new SubBeurteilung(sub);
                BeurteilungDTO subBeurt;
                if (beurteilung.getSubBeurteilungen().size() > i)
                    subBeurt = beurteilung.getSubBeurteilungen().get(i);
                else {
                    // Only newly appended subs take their label and test permission from the
                    // entry: a '*' anywhere marks tests as allowed and is stripped from the label,
                    // so "Muendlich*" becomes label "Muendlich" with testAllowed true.
                    // SubBeurteilung still receives the unstripped entry.
                    boolean testsOK=sub.contains("*");
                    sub = sub.replaceAll("\\*","");
                    subBeurt = new BeurteilungDTO();
                    subBeurt.setIdKlassenbeurteilung(0);
                    subBeurt.setParent(beurteilung);
                    subBeurt.setBezeichnerBeurteilungsart(sub);
                    subBeurt.setTestAllowed(testsOK);
                    beurteilung.getSubBeurteilungen().add(subBeurt);
                }
                subBeurt.setBeurteilungsart(selBeurteilungsart);
                subBeurt.setFragetext(String.format("%s (%2.1f)", s.getName(), s.getFaktor()));
                subBeurt.setGewicht(s.getFaktor());
                i++;
            }
        }
        // Same trimming rule as createKlassenbeurteilung: subs beyond the new count are dropped
        // only when they carry no note.
        Iterator<BeurteilungDTO> iter = beurteilung.getSubBeurteilungen().iterator();
        int i=0;
        while (iter.hasNext()) {
            BeurteilungDTO s = iter.next();
            if (i >= anzSub) {
                if (s.getNote()==null || s.getNote().isEmpty()) {
                    iter.remove();
                }
            }
            i++;
        }
    }

    public void changeDatum() {
    }

    /**
     * Copies percent, symbol and type of the chosen grade into the edited assessment; a null
     * selection changes nothing.
     */
    public void changeBewertung() {
        if (this.selBewertung==null) return;
        beurteilung.setProzent(selBewertung.getProzent());
        beurteilung.setNote(selBewertung.getSymbol());
        beurteilung.setBeurteilungsart(this.selBewertung.getBeurteilungsart());
    }

    /**
     * Only prints the current selection; the selection itself reaches selectedKompetenzen through
     * its setter.
     */
    public void changeKompetenz() {
        System.out.println(selectedKompetenzen.toString());
    }

    public void showKompetenzenUser(int idUser) {
        showKompetenzenUserDetail(idUser);
        m.setViewName("beurteilung/beurteilungenUser", "beurteilung",
                "showKompetenzenUser", idUser);
    }

    /**
     * Records the user as selected and loads that user's test results into the cached data with a
     * fresh service instance.
     */
    public void showKompetenzenUserDetail(int idUser) {
        idSelectedUser = idUser;
        KompetenzenService kompetenzService = new KompetenzenService(em,utx);
        kompetenzService.loadLettoTests(alleBeurteilungen, idUser);
    }

    /**
     * Passing null loads test results for all students of the cache.
     */
    public void showKompetenzenAllUsers(){
        KompetenzenService kompetenzService = new KompetenzenService(em,utx);
        kompetenzService.loadLettoTests(alleBeurteilungen, null);
        m.setViewName("beurteilung/beurteilungenAllUsers", "beurteilung",
                "showKompetenzenAllUsers", (Object[]) null);
    }

    public void showTestErg(int idTestversuch) {
        m.showTestResultsFromTestVersuch(idTestversuch);

    }

    /**
     * Result cell by percentage: below 0 gives " --- ", above 85 a green double check, above 65 a
     * yellow single check, and anything else the red cell. The bounds are strict, so exactly 85 is
     * yellow and exactly 65 is red.
     */
    public String erg(double proz) {
        if (proz<0)
        return  " --- " ;
        if (proz>85)
            return "<table width='100%' height='25pt' border='0'><tr><td style='border: 0px;text-align:center;background-color:lightgreen;' width='100%' > <b>&check; &check;</b>  </td></tr></table>";
        if (proz>65)
            return "<table width='100%' height='25pt' border='0'><tr><td style='border: 0px;text-align:center;background-color:lightyellow;' width='100%' > <b>&check;</b> </td></tr></table>";
        return "<table width='100%' height='25pt' border='0'><tr><td style='border: 0px;text-align:center;background-color:#FFDDDD;' width='100%' > <b>&yen;</b> </td></tr></table>";
    }

    public String balken(double proz) {
        return htmlBalken(proz);
    }

    /**
     * Both thresholds are 50, so the yellow band is empty: above 50 is green, and 0 to 50 is red.
     */
    public static String htmlBalken(double proz ) {
        return htmlBalken(proz,50,50);
    }

    /**
     * Colour bands: at or below grenze1 is red, above grenze1 is yellow, and above grenze2 is
     * green. For example, 72.46 with (50, 80) gives a yellow bar of width "72.46%" labelled
     * "72.5%". The bar width uses the raw double, while the label uses the one-decimal formatter.
     */
    public static String htmlBalken(double proz,double grenze1,double grenze2) {
        if (proz<0)
            return  " --- " ;
        String col = (proz>grenze1)?"yellow":"#EEAAAA";
        if (proz>grenze2)
            col = "lightgreen";
        String html="<table width='100px' class='balken'><tr><td style='width:100%;'>"
                +"<div style='padding-top:5px;height:25px;width:"+proz+"%;background-color: "+col+"'>"
                +"<span style='margin-left:6px;'>"+df.format(proz)+"%</span></div></td></tr></table>";
        return html;
    }

    /**
     * Writes the type's name and label into beurteilung, which therefore must already be set.
     */
    public void selBeurteilungsArt(BeurteilungsartDTO ba) {

        beurteilung.setBeurteilungsart(ba.getName());
        beurteilung.setBezeichnerBeurteilungsart(ba.getBezeichnung());
    }

    public Level[] getLevels() {
        return Level.values();
    }

    public void switchGoupEdit() {
        groupEdit = !groupEdit;
    }

    public AlleBeurteilungenDTO getAlleBeurteilungen() {
        return alleBeurteilungen;
    }

    public boolean isShowGroups() {
        return showGroups;
    }

    public boolean isGroupEdit() {
        return groupEdit;
    }

    /**
     * True when no type is selected. False when the selection is not among the schema's types,
     * judged by the DTO's equals, or when the check throws, for example while no schema is loaded.
     */
    public boolean isBeurteilungsartAvailable() {
        if (selBeurteilungsart == null) return true;
        try {
            if (!beurteilungsConfigDTO.getBeurteilungsarten().contains(selBeurteilungsart)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public KlassenBeurteilungDTO getKlassenBeurteilung() {
        return klassenBeurteilung;
    }


    /**
     * The content type is fixed to JPEG, matching the ".jpg" name built by getImage. On
     * IOException the stack trace is printed and userImage keeps its previous value.
     */
    public void loadUserImage(StudentDto u) {
        try {
            Path p = getImage(u);
            // The stream is left open so the content object can read it when the image is rendered.
            InputStream dbStream = Files.newInputStream(p);
            setUserImage(new DefaultStreamedContent(dbStream, "image/jpeg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean hasPhoto(StudentDto u) {
        return (getImage(u) != null);
    }

    /**
     * Builds the photo path from the configured directory, adding a missing trailing slash, plus
     * the student's Sokrates id and ".jpg". For example, "/photos" with id 12345 gives
     * "/photos/12345.jpg". Returns null when the file does not exist.
     */
    public Path getImage(StudentDto u) {
        String photoPath = ConfigApplication.leTToProperties.propertyString("pathUserPhotos");
        if (!photoPath.endsWith("/")) photoPath = photoPath + "/";
        File f = new File(photoPath+u.getSokratesID()+".jpg");
        return (f.exists()) ? f.toPath() : null;
    }

    public void toggleGewichtungsInput() {
        gewichtungsInput = !gewichtungsInput;
    }

    /**
     * Null while no schema has been loaded.
     */
    public List<BeurteilungsartDTO> getBeurteilungsarten() {
        return beurteilungsConfigDTO!= null ? beurteilungsConfigDTO.getBeurteilungsarten() : null;
    }

    public Semestrierung getSelSemester() {
        return selSemester;
    }

    public int getIdLk() {
        return idLk;
    }

    public String getGroupSelection() {
        return groupSelection;
    }

    public String getUpdTableElement() {
        return updTableElement;
    }

    public BewertungDTO getSelBewertung() {
        return selBewertung;
    }

    public List<KompetenzDTO> getKompetenzen() {
        return kompetenzen;
    }

    public List<KompetenzDTO> getSelectedKompetenzen() {
        return selectedKompetenzen;
    }

    public boolean isGewichtungsInput() {
        return gewichtungsInput;
    }

    public Level getSelectedLevel() {
        return selectedLevel;
    }

    public int getIdSelectedUser() {
        return idSelectedUser;
    }

    public List<BewertungDTO> getUserdefinedBewertungen() {
        return userdefinedBewertungen;
    }

    /**
     * Bridges the enum display mode to a string for the view; setAnzeige throws for names that are
     * not DisplayMode constants.
     */
    public String getAnzeige() {
        return alleBeurteilungen.getAnzeige() == null ? null : alleBeurteilungen.getAnzeige().name();
    }

    public void setAnzeige(String status) {
        alleBeurteilungen.setAnzeige(AlleBeurteilungenDTO.DisplayMode.valueOf(status));
    }

    /**
     * Lists online type names from the schema first, then test modes from the cache that are not
     * already in the list. Only the appended test modes are checked for duplicates.
     */
    public List<String> getTypes() {
        List<String> erg = this.beurteilungsConfigDTO.getBeurteilungsartHash().values().stream().filter(ba -> ba.getBeurteilungsart() != null && ba.getBeurteilungsart().isOnline())
                .map(ba -> ba.getBeurteilungsart().getName()).collect(Collectors.toList());
        alleBeurteilungen.getTestModes().forEach(ba -> {
            if (!erg.contains(ba)) erg.add(ba);
        });
        return erg;
    }

    public AlleBeurteilungenDTO.DisplayMode[] getDisplayModes() {
        return AlleBeurteilungenDTO.DisplayMode.values();
    }

    /**
     * Layout column count: 1 on mobile devices, 2 otherwise.
     */
    public int getSpalten() {
        return mobile ? 1 : 2;
    }

    public StudentDto getUserSum() {
        return userSum;
    }

    public int getIdKlassenLehrer() {
        return idKlassenLehrer;
    }
    public BeurteilungsconfigDTO getBeurteilungsConfigDTO() {
        return beurteilungsConfigDTO;
    }

    public BeurteilungDTO getBeurteilung() {
        return beurteilung;
    }

    public BeurteilungsartDTO getSelBeurteilungsart() {
        return selBeurteilungsart;
    }

    public TestRunningHandler getTestHandler() {
        return testHandler;
    }

    public void setShowGroups(boolean showGroups) {
        this.showGroups = showGroups;
    }

    /**
     * Resolves the edited assessment's type through the schema each time it is called.
     */
    public BeurteilungsartDTO getBeurteilungsart() {
        return this.beurteilungsConfigDTO.getBeurteilungsart(this.beurteilung);
    }

    public Date getDatum() {
        return datum;
    }


    public Date getSearchStart() {
        return searchStart;
    }

    public void setSearchStart(Date searchStart) {
        this.searchStart = searchStart;
    }

    public Date getSearchEnd() {
        return searchEnd;
    }

    public void setSearchEnd(Date searchEnd) {
        this.searchEnd = searchEnd;
    }

    public List<Integer> getFoundTestVersuchIDs() {
        return  foundTestVersuchIDs;
    }

    public void setBeurteilungsConfigDTO(BeurteilungsconfigDTO beurteilungsConfigDTO) {
        this.beurteilungsConfigDTO = beurteilungsConfigDTO;
    }

    public StreamedContent getUserImage() {
        return userImage;
    }

    public void setUserImage(StreamedContent userImage) {
        this.userImage = userImage;
    }

    public StreamedContent getUserImage1() {
        return userImage1;
    }

    public void setUserImage1(StreamedContent userImage1) {
        this.userImage1 = userImage1;
    }



    /**
     * Loads the tests of this class that can receive missing attempts and preselects a test when
     * its missing count is below the class size. For example, with 25 students a test missing 3
     * attempts is preselected, while one missing all 25 is not. It then refreshes the form and
     * shows the dialog.
     */
    public void selectTestsWithEmptyVersuchen() {
        if (searchModes == null)
            searchModes = confApplication.getOnlineTests().stream().filter(c -> c.isTestversuchAnlegen()).collect(Collectors.toList());

        createEmptyVersuche = testsServiceDatabase.selectTestsForCreateVersuche(idLk,new Date(),searchModes.stream().map(c ->c.getId()).collect(Collectors.toList()));
        int anz = alleBeurteilungen.getStudentsHash().size();
        createEmptyVersuche.forEach(ev ->{
                if (ev.getAnzMissing()<anz)
                    ev.setSel(true);
            });
        PrimeFaces.current().ajax().update("createMissingVersucheForm");
        PrimeFaces.current().executeScript("PF('createMissingVersuche').show();");
    }

    /**
     * Same preselection rule as for missing attempts, applied to the tests with open attempts and
     * shown in the closing dialog.
     */
    public void selectCloseVersuche() {
        if (searchModes == null)
            searchModes = confApplication.getOnlineTests().stream().filter(c -> c.isTestversuchAnlegen()).collect(Collectors.toList());

        createEmptyVersuche = testsServiceDatabase.findOpenVersuche(idLk,new Date(),searchModes.stream().map(c ->c.getId()).collect(Collectors.toList()));
        int anz = alleBeurteilungen.getStudentsHash().size();
        createEmptyVersuche.forEach(ev ->{
            if (ev.getAnzMissing()<anz)
                ev.setSel(true);
        });
        PrimeFaces.current().ajax().update("closeVersucheForm");
        PrimeFaces.current().executeScript("PF('closeVersuche').show();");
    }

    /**
     * Collects the selected test ids into a set, so duplicates collapse, and inserts attempts for
     * them. It then reloads the catalog with setLehrerKlasse, leaving the view as it is, and
     * re-renders the grading form.
     */
    public void insertNotwendigeSchuelerVersuche() {
        if (createEmptyVersuche ==  null) return;
        Set<Integer> ids = createEmptyVersuche.stream().filter(ev -> ev.isSel()).map(ev -> ev.getIdTest()).collect(Collectors.toSet());
        testsServiceDatabase.insertNotwendigeSchuelerVersuche(ids);
        setLehrerKlasse(idLk,datum,global);
        PrimeFaces.current().ajax().update("form_beurteilungen");
    }

	/**
	 * Closes the open attempts of the selected tests, then reloads and re-renders just like
	 * insertNotwendigeSchuelerVersuche.
	 */
	public void closeTests() {
        if (createEmptyVersuche ==  null) return;
        Set<Integer> ids = createEmptyVersuche.stream().filter(ev -> ev.isSel()).map(ev -> ev.getIdTest()).collect(Collectors.toSet());
        testsService.closeTestVersuche(ids);
        setLehrerKlasse(idLk,datum,global);
        PrimeFaces.current().ajax().update("form_beurteilungen");
    }


    /**
     * Persists the flag the view has already written into the student's map. The note is the
     * winter-semester note only when the cache shows Wintersemester; otherwise, including
     * GanzesJahr, it is the summer note. The map must contain idDeskr, because its Boolean is
     * unboxed.
     */
    public void changeNegativDeskriptor(int idUser,int idDeskr) {
        StudentDto s = alleBeurteilungen.getStudentsHash().get(idUser);
        if (s == null) return;
        NoteDTO note = alleBeurteilungen.getSelSemester() == Semestrierung.Wintersemester ? s.getNoteWS() : s.getNoteSS();
        boolean set = s.getNegativeDeskriptoren().get(idDeskr);
        KompetenzenServiceDatabase kompetenzenService = new KompetenzenServiceDatabase(em,utx);
        kompetenzenService.changeNegativerDeskriptor(note.getId(), idDeskr, set);
    }

    /**
     * After persisting the content flag, each descriptor group containing this content is updated.
     * Setting it makes all of the group's descriptors visible, and a group with exactly one
     * descriptor also gets that descriptor marked negative and persisted. Clearing it hides and
     * clears all descriptors only when none of the group's contents is still negative; for
     * example, clearing A while B is still negative changes nothing.
     */
    public void changeNegativLehrinhalt(int idUser, int idLehrinhalt) {
        StudentDto s = alleBeurteilungen.getStudentsHash().get(idUser);
        if (s == null) return;
        NoteDTO note = alleBeurteilungen.getSelSemester() == Semestrierung.Wintersemester ? s.getNoteWS() : s.getNoteSS();
        boolean set = s.getNegativeLehrinhalte().get(idLehrinhalt);
        KompetenzenServiceDatabase kompetenzenService = new KompetenzenServiceDatabase(em,utx);
        kompetenzenService.changeNegativerLehrinhalt(note, idLehrinhalt, set);
        alleBeurteilungen.getDeskriptoren().stream()
                .filter(d -> d.getLehrinhalte().stream().anyMatch(l -> l.getIdLehrinhalt() == idLehrinhalt))
                .forEach(d -> {
                    if (set) {
                        d.getDeskriptoren().forEach( dx -> s.getDeskriptorVisible().put(dx.getIdDeskriptor(),true));
                        if (d.getDeskriptoren().size() == 1) {
                            int idDeskr = d.getDeskriptoren().get(0).getIdDeskriptor();
                            s.getNegativeDeskriptoren().put(idDeskr,true);
                            changeNegativDeskriptor(s.getId(), idDeskr);
                        }
                    }
                    else {
                        if (d.getLehrinhalte().stream().noneMatch(l -> s.getNegativeLehrinhalte().get(l.getIdLehrinhalt()))) {
                            d.getDeskriptoren().forEach(dx -> {
                                s.getDeskriptorVisible().put(dx.getIdDeskriptor(),false);
                                s.getNegativeDeskriptoren().put(dx.getIdDeskriptor(), false);
                                kompetenzenService.changeNegativerDeskriptor(note.getId(), dx.getIdDeskriptor(), false);
                            });
                        }
                    }
                });
    }

    public Boolean getGlobal() {
        return global;
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }

    public HashMap<Integer,String> getTestNoten() {
        return testNoten;
    }

    public void setTestNoten(HashMap<Integer,String> testNoten) {
        this.testNoten = testNoten;
    }

    /**
     * Null-guarded lookup of the class assessment that b was created from; it returns null at the
     * first missing link.
     */
    public KlassenBeurteilungDTO getKb(BeurteilungDTO b) {
        if (b == null) return null;
        if (alleBeurteilungen == null) return null;
        if (alleBeurteilungen.getKlassenBeurteilungen() == null) return null;
        return alleBeurteilungen.getKlassenBeurteilungen().get(b.getIdKlassenbeurteilung());
    }

    /**
     * Null-guarded lookup of the student that b belongs to.
     */
    public StudentDto getUser(BeurteilungDTO b) {
        if (b == null) return null;
        if (alleBeurteilungen == null) return null;
        if (alleBeurteilungen.getStudentsHash() == null) return null;
        return alleBeurteilungen.getStudentsHash().get(b.getIdUser());
    }

    /**
     * The assessment is saved first, so that it has an id to link the new test to; the activity
     * id, visibility and name from the result are then copied onto the saved DTO.
     */
    public void createtest(BeurteilungDTO b) {
        CreateTest ct = (CreateTest) moodle.findBean("createtest");
        ct.setBeurteilungsMode(true);
        b = beurteilungsService.save(b,beurteilungsConfigDTO);
        ActivityBeurteilungDTO ret = ct.createTestBeurt(b.getId());
        b.setIdActivity(ret.getIdActivity());
        b.setActVisisible(ret.isVisible());
        b.setActivityName(ret.getActivityName());
    }

    public void setActivity(int idActivity, String name) {
        if (beurteilung == null) return;
        beurteilung.setIdActivity(idActivity);
        beurteilung.setActivityName(name);
    }

    /**
     * Re-reads the edited class assessment from the database by id with the cached schema,
     * discarding unsaved edits.
     */
    public void reloadKlassenbeurteilung() {
        if (klassenBeurteilung == null) return;
        klassenBeurteilung = beurteilungsService.findKlassenBeurteilung(klassenBeurteilung.getId(), alleBeurteilungen.getSchema());
    }

    /**
     * Acts only on sub class assessments. The parent is saved and put into the cache, and the test
     * is then created for the first sub of the saved parent whose name equals b's; if no sub
     * matches, nothing is created.
     */
    public void createtestKb(KlassenBeurteilungDTO b) {
        if (b.getParent() != null) {
            CreateTest ct = (CreateTest) moodle.findBean("createtest");
            ct.setBeurteilungsMode(true);
            klassenBeurteilung = beurteilungsService.save(b.getParent(), beurteilungsConfigDTO);
            alleBeurteilungen.setKlassenBeurteilung(klassenBeurteilung);
            klassenBeurteilung.getSubKlassenbeurteilungen()
                    .stream().filter(sub -> sub.getName().equals(b.getName()))
                    .findFirst().ifPresent(sub ->  ct.createTestKB(sub.getId()));
        }
    }

    public void changetest(BeurteilungDTO b) {
        CreateTest ct = (CreateTest) moodle.findBean("createtest");

        ct.changeActivityById(b.getIdActivity(),true);

    }

    public void changetest(KlassenBeurteilungDTO b) {
        CreateTest ct = (CreateTest) moodle.findBean("createtest");

        ct.changeActivityById(b.getIdActivity(),true);

    }

    /**
     * Returns false without any call when no activity is linked; otherwise it stores the boolean
     * returned by changeVisibilityById on b and returns it.
     */
    public boolean changeTestVisible(BeurteilungDTO b) {
        boolean visible;
        if (b.getIdActivity() > 0) {
            visible = m.changeVisibilityById(b.getIdActivity());
            b.setActVisisible(visible);
            return visible;
        }
        return false;
    }

    public void deleteTestSubKb(KlassenBeurteilungDTO b) {
        beurteilungsService.delOnlineTest(b,this.beurteilungsConfigDTO);
    }


    public boolean changeTestVisible(KlassenBeurteilungDTO b) {
        boolean visible;
        if (b.getIdActivity() > 0) {
            visible = m.changeVisibilityById(b.getIdActivity());
            b.setActVisisible(visible);
            return visible;
        }
        return false;
    }

    public void showTestResuts(BeurteilungDTO b) {
        if (b.getIdActivity() > 0) m.showTestResults(b.getIdActivity());
    }

    /**
     * Uses a fresh database service; the DTO it returns replaces the cache entry.
     */
    public void delOnlineTest(BeurteilungDTO b) {
        b = new BeurteilungServiceDatabase(em,utx).delOnlineTest(b);
        alleBeurteilungen.setBeurteilung(b);
    }

    public void selectActivity(BeurteilungDTO b) {
        if (b.getIdActivity() > 0) m.selectActivityById(b.getIdActivity(), true);
    }


    /**
     * Builds the XML export of this teacher-class pair, including tests and class assessments, at
     * indent level 1 inside a letto root element. A copy is written to a file named after the
     * class, and any exception while writing it is discarded. The concatenated text is then
     * offered as the download "lehrerklasse.lto".
     */
    public void exportXML() {
        Vector<String> xml = new Vector<String>();
        String DatabaseInfo="sql";
        xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\""+ XMLfile.FILEVERSION.LETTO_XML_V1 +"\" databaseinfo=\"" +DatabaseInfo+ "\">\n");

        LehrerKlasse lk = LehrerKlasse.find(idLk,em);
        XMLconfig xmlConf = new XMLconfig();
        xmlConf.set("ExportTests", 1);
        xmlConf.set("ExportKlassenbeurteilungen", 1);
        lk.toXML(xml,1,xmlConf);
        xml.add("</letto>\n");
        Path path = Paths.get("/opt/letto/" + alleBeurteilungen.getKlassenInfoDTO().getKlasse() + ".lto");
        try (BufferedWriter writer = Files.newBufferedWriter(path)){
            for (String s:xml)
                writer.write(s);
        }
        catch(Exception e){}
        String outXML="";
        for (String s:xml)
            outXML+=s;
        Tools.downloadString(outXML, "lehrerklasse.lto", Tools.ExportTyp.xml);
    }

    /**
     * The licence and two config values form the print configuration; the cache renders the PDF
     * and its file name is handed to the download.
     */
    public void printKatalog() {
        LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(), (String) config.get("maximaPath"), (String) config.get("moodle.mac"));
        String filename = alleBeurteilungen.print(lettoConfigDto);
        Tools.downloadPDF(filename);
    }

    /**
     * Day-month-year stamp used in the CSV file name.
     */
    private static SimpleDateFormat simpleDate = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * The file name is noten_<class>_<subject>_<teacher>_<date>.csv. Whitespace is replaced only
     * in the teacher name, and commas anywhere, so the subject "Mathe, AM" with teacher "A B"
     * gives "noten_2B_Mathe_ AM_A_B_<date>.csv". The same encoding is used for building and for
     * downloading.
     */
    public void exportKatalog(Charset encoding, String trennzeichen, String komma) {
        KlassenInfoDTO info = alleBeurteilungen.getKlassenInfoDTO();
        String name = "noten_" + info.getKlasse() + "_" + info.getGegenstand() + "_" +
                info.getLehrer().replaceAll("\\s","_") + "_" + simpleDate.format(new Date()) + ".csv" ;
        name = name.replaceAll(",","_");
        String csv = alleBeurteilungen.exportToString(encoding, trennzeichen, komma);
        Tools.downloadString(csv, name, Tools.ExportTyp.txt,encoding);

    }

    public ConfigApplication getConfApplication() {
        return confApplication;
    }

    public List<SelectEmptyTestsDTO> getCreateEmptyVersuche() {
        return createEmptyVersuche;
    }

    public void setCreateEmptyVersuche(List<SelectEmptyTestsDTO> createEmptyVersuche) {
        this.createEmptyVersuche = createEmptyVersuche;
    }

    public List<BeurteilungsartGlobal> getSearchModes() {
        return searchModes;
    }

    public void setSearchModes(List<BeurteilungsartGlobal> searchModes) {
        this.searchModes = searchModes;
    }

    /**
     * Service accessors allow the instances created in init to be read or replaced.
     */
    public BeurteilungService getBeurteilungsService() {
        return beurteilungsService;
    }

    public void setBeurteilungsService(BeurteilungService beurteilungsService) {
        this.beurteilungsService = beurteilungsService;
    }

    public TestsServiceDatabase getTestsServiceDatabase() {
        return testsServiceDatabase;
    }

    public void setTestsServiceDatabase(TestsServiceDatabase testsServiceDatabase) {
        this.testsServiceDatabase = testsServiceDatabase;
    }

    public TestsService getTestsService() {
        return testsService;
    }

    public void setTestsService(TestsService testsService) {
        this.testsService = testsService;
    }

    public BeurteilungConfigServiceDatabase getBeurteilungsConfigService() {
        return beurteilungsConfigService;
    }

    public void setBeurteilungsConfigService(BeurteilungConfigServiceDatabase beurteilungsConfigService) {
        this.beurteilungsConfigService = beurteilungsConfigService;
    }

    public EntityManager getEm() {
        return em;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public ConfigBean getConf() {
        return conf;
    }

    public void setConf(ConfigBean conf) {
        this.conf = conf;
    }

    public void setConfApplication(ConfigApplication confApplication) {
        this.confApplication = confApplication;
    }

    public moodle getM() {
        return m;
    }

    public void setM(moodle m) {
        this.m = m;
    }

    public Login getLogin() {
        return login;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public ConfigBean getConfig() {
        return config;
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    public void setTestHandler(TestRunningHandler testHandler) {
        this.testHandler = testHandler;
    }

    public UserAgentProcessor getUa() {
        return ua;
    }

    public void setUa(UserAgentProcessor ua) {
        this.ua = ua;
    }

    public ConfigApplication getConfigApplication() {
        return configApplication;
    }

    public void setConfigApplication(ConfigApplication configApplication) {
        this.configApplication = configApplication;
    }

    public void setAlleBeurteilungen(AlleBeurteilungenDTO alleBeurteilungen) {
        this.alleBeurteilungen = alleBeurteilungen;
    }

    public void setUserSum(StudentDto userSum) {
        this.userSum = userSum;
    }

    public void setSelSemester(Semestrierung selSemester) {
        this.selSemester = selSemester;
    }

    public void setIdLk(int idLk) {
        this.idLk = idLk;
    }

    public void setIdKlassenLehrer(int idKlassenLehrer) {
        this.idKlassenLehrer = idKlassenLehrer;
    }

    public void setBeurteilung(BeurteilungDTO beurteilung) {
        this.beurteilung = beurteilung;
    }

    public void setKompetenzen(List<KompetenzDTO> kompetenzen) {
        this.kompetenzen = kompetenzen;
    }

    public void setSelBeurteilungsart(BeurteilungsartDTO selBeurteilungsart) {
        this.selBeurteilungsart = selBeurteilungsart;
    }

    public void setSelBewertung(BewertungDTO selBewertung) {
        this.selBewertung = selBewertung;
    }

    public void setSelectedKompetenzen(List<KompetenzDTO> selectedKompetenzen) {
        this.selectedKompetenzen = selectedKompetenzen;
    }

    public void setSelectedLevel(Level selectedLevel) {
        this.selectedLevel = selectedLevel;
    }

    public void setIdSelectedUser(int idSelectedUser) {
        this.idSelectedUser = idSelectedUser;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public void setGroupEdit(boolean groupEdit) {
        this.groupEdit = groupEdit;
    }

    public void setGewichtungsInput(boolean gewichtungsInput) {
        this.gewichtungsInput = gewichtungsInput;
    }

    public void setKlassenBeurteilung(KlassenBeurteilungDTO klassenBeurteilung) {
        this.klassenBeurteilung = klassenBeurteilung;
    }

    public void setUserdefinedBewertungen(List<BewertungDTO> userdefinedBewertungen) {
        this.userdefinedBewertungen = userdefinedBewertungen;
    }

    public void setDatum(Date datum) {
        this.datum = datum;
    }

    public void setFoundTestVersuchIDs(List<Integer> foundTestVersuchIDs) {
        this.foundTestVersuchIDs = foundTestVersuchIDs;
    }

    public void setGroupSelection(String groupSelection) {
        this.groupSelection = groupSelection;
    }

    public void setUpdTableElement(String updTableElement) {
        this.updTableElement = updTableElement;
    }
}
