/*
 * A view-scoped JSF bean that lets an admin load one teacher's classes and subjects for the
 * current school year, edit them and save them back. init fills the shared state: a global and a
 * school-specific subject map keyed by abbreviation, the department list and the class names. The
 * autocomplete methods read that state and can register new entries. saveLehrer persists every
 * subject referenced by the teacher's class rows first and only then imports the teacher; a
 * WARNING result opens a confirmation dialog and stops the save. checkFreeKlassen runs after load,
 * save and subject changes, so the class table ends in a blank row.
 */
package letto.login;

import at.letto.config.ConfigImportRepository;
import at.letto.config.dto.AbteilungDto;
import at.letto.config.dto.GegenstandImportDto;
import at.letto.config.dto.KlasseMitGegenstaenden;
import at.letto.config.dto.LehrerImportSingleDto;
import at.letto.config.service.ConfigImportService;
import at.letto.config.service.LehrerImport;
import at.letto.data.dto.ObjAndMsg;
import at.letto.tools.rest.MsgType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import org.primefaces.PrimeFaces;

/**
 * Import bzw. Aktualisierung der Klassen und Gegenstände eines einzelnen Lehrers
 */
@Named("userimport")
@ViewScoped
public class UserImport implements Serializable {

    private static final long serialVersionUID = -1L;

    @PersistenceContext private EntityManager                                      em;
    @Resource             private UserTransaction                                  utx;
    @Inject               private Login                                            login;
    private ConfigImportService        configImportService;
    private ConfigImportRepository     configImportRepository;
    private Map<String, GegenstandImportDto>  gegenstaende;
    private Map<String, GegenstandImportDto>  gegenstaendeSchule;
    /**
     * Subjects created in this view through addNewGegenstand with add=true; cleared on every load
     * and successful save.
     */
    private List<GegenstandImportDto>         neueGegenstaende = new Vector<>();
    private List<String>               klassen;
    private List<AbteilungDto>         abteilungsList;
    /**
     * Its short name selects the class names in init and is passed to the teacher import.
     */
    private AbteilungDto               selAbteilung = null;
    private int                        idSchule;
    private int                        idSchuljahr;
    private LehrerImportSingleDto      lehrer = new LehrerImportSingleDto();
    /**
     * Warning text from the last import, set just before the force dialog is opened.
     */
    private String                     msg = "";

    @PostConstruct
    public void init() {
        // For non-admins the method returns before anything is loaded, so the services, maps and
        // class list stay null.
        if (!login.checkAdmin()) return;
        configImportService = new ConfigImportService(em, utx);
        configImportRepository = new ConfigImportRepository(em, utx);
        // Resolves the school year that contains today's date.
        idSchuljahr = configImportRepository.findIdSchuljahr(new Date());
        idSchule = login.getIdSchule();
        // The merge function keeps the first DTO when two share an abbreviation, so duplicates do
        // not throw IllegalStateException.
        gegenstaende = configImportRepository.findGegenstaendeAllDto().stream().collect(Collectors.toMap(GegenstandImportDto::getKuerzel, g->g, (g1,g2)->g1 ));
        gegenstaendeSchule = configImportRepository.findGegenstaendeSchuleDto(login.getIdSchule()).stream().collect(Collectors.toMap(GegenstandImportDto::getKuerzel, g->g, (g1,g2)->g1 ));
        abteilungsList = configImportRepository.findAbteilungenDtoSchule(idSchule);
        // With no departments an empty AbteilungDto is used, and its short name is what the class
        // lookup and the import receive.
        selAbteilung = abteilungsList.size() > 0 ? abteilungsList.get(0) : new AbteilungDto();
        klassen = configImportRepository.findKlassenNames(idSchuljahr, idSchule, selAbteilung.getKurzBezeichnung());
        lehrer = new LehrerImportSingleDto();
        checkFreeKlassen();
    }

    public void loadLehrer() {
        LehrerImport imp = new LehrerImport(em,utx);
        // Looks the teacher up by the name currently typed into lehrer; on null the edited entry,
        // including that name, is kept.
        LehrerImportSingleDto x = imp.loadLehrer(lehrer.getName(), idSchule, idSchuljahr);
        if (x!=null) lehrer = x;
        neueGegenstaende = new Vector<>();
        checkFreeKlassen();
    }

    public void saveLehrer() {
        saveLehrer(false);
    }

    /**
     * force is passed to importLehrerSingle; without it, a WARNING result leaves all state
     * untouched and shows deleteLkForceDial with msg.
     */
    public void saveLehrer(boolean force) {
        ConfigImportService service = new ConfigImportService(em, utx);
        // Flattens the subjects of all class rows and drops duplicates by the DTO's equals, so
        // each subject is saved once.
        List<GegenstandImportDto> gegenstaendsList = this.lehrer.getKlassen().stream().map(k -> k.getGegenstaende()).flatMap(Collection::stream).distinct().collect(Collectors.toList());
        // If saving the subjects fails, the method returns and the teacher import is not
        // attempted.
        ObjAndMsg<?> ret = service.saveGegenstaende(gegenstaendsList);
        if (!ret.isOk()) {
            Msg.err("Fehler beim Speichern der Gegensände:",ret.msg.getMeldung());
            return;
        }
        // The teacher's class data is turned into the text form that importLehrerSingle takes.
        String save = lehrer.loadKlassenInfo();
        ConfigImportService confService = new ConfigImportService(em, utx);
        ret = confService.importLehrerSingle(save, idSchule, idSchuljahr, selAbteilung.getKurzBezeichnung(), force);
        // WARNING is checked before isOk, so a warning opens the dialog and never produces an
        // error message.
        if (ret.msg.getMsgType().equals(MsgType.WARNING)) {
            msg = ret.msg.getMeldung();
            PrimeFaces.current().executeScript("PF('deleteLkForceDial').show();");
            PrimeFaces.current().ajax().update(new String[] {"@form"});
            return;
        }
        if (!ret.isOk()) {
            Msg.err("Fehler beim Speichern der Gegenstände:", ret.msg.getMeldung());
            return;
        }
        // On success the form is reset to an empty teacher with no new subjects.
        Msg.info("Lehrer " + lehrer.getName() + " wurde erfogreich aktualisiert!", "");
        lehrer = new LehrerImportSingleDto();
        neueGegenstaende = new Vector<>();
        checkFreeKlassen();
    }

    public void changeGegenstand() {
        checkFreeKlassen();
    }

    public void checkFreeKlassen() {
        // nicht benötigte freie Klassen löschen
        Iterator<KlasseMitGegenstaenden> i = lehrer.getKlassen().iterator();
        while (i.hasNext()) {
            KlasseMitGegenstaenden k = i.next();
            // A row is dropped only if its name is empty and it has no subjects. Rows ["1A" with 2
            // subjects, "" with 0, "" with 1] keep the first and third row, and then a blank row
            // is appended.
            if (k.getName().isEmpty() && k.getGegenstaende().size() == 0) i.remove();
        }
        // freie Klassenzelle anfügen
        lehrer.getKlassen().add(new KlasseMitGegenstaenden());
    }



    /**
     * Case-insensitive substring match over the class names of the selected department.
     */
    public List<String> completeKlasse(String query) {
        List<String> filtered = new ArrayList<>();
        for (String key : klassen) {
            if (key.toLowerCase().contains(query.toLowerCase())) filtered.add(key);
        }
        // With no match, the uppercased query is offered as a new class, without adding it to
        // klassen. For example, "9z" returns ["9Z"].
        if (filtered.size() == 0) filtered.add(query.toUpperCase());
        return filtered;
    }

    public List<GegenstandImportDto> completeGegenstand(String query) {
        // Cuts everything from the first comma or semicolon, trims and removes all spaces. For
        // example, "a m, D" becomes "AM".
        query = query.replaceAll("[,;].*", "").trim().replaceAll(" ","");
        query = query.toUpperCase();

        List<GegenstandImportDto> filtered = new ArrayList<>();

        String finalQuery = query;
        // Keys are sorted so suggestions appear alphabetically; an empty query matches every
        // school subject.
        gegenstaendeSchule.keySet().stream().sorted().forEach(key->{
            GegenstandImportDto g = gegenstaendeSchule.get(key);
            if (g.getKuerzel().toUpperCase().startsWith(finalQuery)) filtered.add(g);
        });
        // With add=false the new DTO is not put into the maps, unless its abbreviation already
        // exists globally.
        if (filtered.size() == 0) filtered.add(addNewGegenstand(query, false));
        return filtered;
    }

    /**
     * The abbreviation is uppercased, but the name keeps the original case of abk.
     */
    public GegenstandImportDto addNewGegenstand(String abk, boolean add) {
        GegenstandImportDto g = new GegenstandImportDto();
        g.setKuerzel(abk.toUpperCase());
        g.setName(abk);
        g.setId(22);
        // Looked up with abk as given, not uppercased; on a hit the global subject is copied into
        // the school map, yet the freshly built DTO is returned. The query passed from
        // completeGegenstand is already uppercase, so both keys agree there.
        if (gegenstaende.containsKey(abk)) {
            gegenstaendeSchule.put(abk,gegenstaende.get(abk));
        } else
        if (add && !gegenstaende.containsKey(g.getKuerzel())) {
            gegenstaende.put(g.getKuerzel(), g);
            gegenstaendeSchule.put(g.getKuerzel(), g);
            neueGegenstaende.add(g);
        }
        return g;
    }

    /**
     * Stores and returns the uppercased name, adding it to klassen only when it is not already
     * present.
     */
    public String addNewKlasse(String abk, boolean add) {
        String k = abk.toUpperCase();
        if (!klassen.contains(k)) klassen.add(k);
        return k;
    }

    public void removeGegenstand(String abk) {
        // Removes the key only from the global map; the school map and neueGegenstaende keep the
        // entry.
        gegenstaende.remove(abk);
    }


    // Getter / Setter

    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public Login getLogin() {
        return login;
    }

    public ConfigImportService getConfigImportService() {
        return configImportService;
    }

    public ConfigImportRepository getConfigImportRepository() {
        return configImportRepository;
    }

    public Map<String, GegenstandImportDto> getGegenstaende() {
        return gegenstaende;
    }

    public Map<String, GegenstandImportDto> getGegenstaendeSchule() {
        return gegenstaendeSchule;
    }

    public List<GegenstandImportDto> getNeueGegenstaende() {
        return neueGegenstaende;
    }

    public List<String> getKlassen() {
        return klassen;
    }

    public List<AbteilungDto> getAbteilungsList() {
        return abteilungsList;
    }

    public AbteilungDto getSelAbteilung() {
        return selAbteilung;
    }

    public int getIdSchule() {
        return idSchule;
    }

    public int getIdSchuljahr() {
        return idSchuljahr;
    }

    public LehrerImportSingleDto getLehrer() {
        return lehrer;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public void setConfigImportService(ConfigImportService configImportService) {
        this.configImportService = configImportService;
    }

    public void setConfigImportRepository(ConfigImportRepository configImportRepository) {
        this.configImportRepository = configImportRepository;
    }

    public void setGegenstaende(Map<String, GegenstandImportDto> gegenstaende) {
        this.gegenstaende = gegenstaende;
    }

    public void setGegenstaendeSchule(Map<String, GegenstandImportDto> gegenstaendeSchule) {
        this.gegenstaendeSchule = gegenstaendeSchule;
    }

    public void setNeueGegenstaende(List<GegenstandImportDto> neueGegenstaende) {
        this.neueGegenstaende = neueGegenstaende;
    }

    public void setKlassen(List<String> klassen) {
        this.klassen = klassen;
    }

    public void setAbteilungsList(List<AbteilungDto> abteilungsList) {
        this.abteilungsList = abteilungsList;
    }

    /**
     * Changing the department does not reload klassen; the new short name takes effect at the next
     * save.
     */
    public void setSelAbteilung(AbteilungDto selAbteilung) {
        this.selAbteilung = selAbteilung;
    }

    public void setIdSchule(int idSchule) {
        this.idSchule = idSchule;
    }

    public void setIdSchuljahr(int idSchuljahr) {
        this.idSchuljahr = idSchuljahr;
    }

    public void setLehrer(LehrerImportSingleDto lehrer) {
        this.lehrer = lehrer;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
