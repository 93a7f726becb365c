/*
 * Bundles the settings of one test: time window and duration, shuffling, result display, attempts,
 * and options such as password, dontLeave and focus handling. It also stores the ids idLk,
 * idKlassenbeurteilung, idBeurteilung and idAcitiviy. The long constructor turns nullable inputs
 * into primitive defaults, so none of those fields ends up unset by a null argument.
 */
package at.letto.data.dto.tests;

import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.tools.LicenseKey;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Date;

/** Eigenschaften eines Tests mit seiner Aktivität und Beurteilungsart (mode) */
@Getter
@Setter
@NoArgsConstructor
public class TestEigenschaftsDto {
    private int id;
    private boolean start;
    private boolean stop;
    private Date testStart;
    private Date testStop;
    private boolean begrenzung;
    private int dauer;
    private boolean fragenMischen;
    private boolean antwortMischen;
    private boolean fixReihenfolge;
    private boolean pdfForStudent;
    private boolean onRamp;
    private boolean abzugBeiMehrfachantwort;
    private ShowTestResults testResults;
    private int erlaubteVersuche;
    private String name;
    private boolean visible;
    private double gewichtung;
    private boolean anonym;
    private String mode;
    private boolean gesundheitsCheck;
    private int idLk;
    private int idKlassenbeurteilung;
    private int idBeurteilung;
    private String password;
    private boolean dontLeave;
    private boolean focuslostOnSizeChange;
    private String pathToDocuments;
    private int idAcitiviy;
    private FeedbackMode feedback;
    private String beschreibung;
    private Date testDatum;
    /**
     * Not assigned by the long constructor, so it stays null until its setter is called.
     */
    private LicenseKey licenseKey;

    /**
     * Argument order must match the parameter list exactly: many neighbouring parameters share a
     * type, so a swap would still compile. licenseKey is not among the parameters.
     */
    public TestEigenschaftsDto(int id, boolean start, boolean stop, Date testStart, Date testStop, boolean begrenzung, int dauer,
                               boolean fragenMischen, boolean antwortMischen, boolean fixReihenfolge, boolean pdfForStudent,
                               boolean onRamp, boolean abzugBeiMehrfachantwort, ShowTestResults testResults, Integer erlaubteVersuche,
                               String name, boolean visible, double gewichtung, Boolean anonym, String mode, Boolean gesundheitsCheck,
                               int idLk, Integer idKlassenbeurteilung, Integer idBeurteilung, String password, boolean dontLeave,
                               boolean focuslostOnSizeChange, String pathToDocuments, int idAcitiviy, FeedbackMode feedback,
                               String beschreibung, Date testDatum) {
        this.id = id;
        this.start = start;
        this.stop = stop;
        this.testStart = testStart;
        this.testStop = testStop;
        this.begrenzung = begrenzung;
        this.dauer = dauer;
        this.fragenMischen = fragenMischen;
        this.antwortMischen = antwortMischen;
        this.fixReihenfolge = fixReihenfolge;
        this.pdfForStudent = pdfForStudent;
        this.onRamp = onRamp;
        this.abzugBeiMehrfachantwort = abzugBeiMehrfachantwort;
        this.testResults = testResults;
        // Nullable Integer and Boolean parameters get defaults instead of failing on unboxing: a
        // null erlaubteVersuche becomes 0, and a null anonym becomes false.
        this.erlaubteVersuche = erlaubteVersuche == null ? 0 : erlaubteVersuche;
        this.name = name;
        this.visible = visible;
        this.gewichtung = gewichtung;
        this.anonym = anonym != null && anonym;
        this.mode = mode;
        // Same rule for gesundheitsCheck: null and false both give false.
        this.gesundheitsCheck = gesundheitsCheck != null && gesundheitsCheck;
        this.idLk = idLk;
        // A missing id is stored as 0, so readers cannot tell a null argument from an explicit 0.
        this.idKlassenbeurteilung = idKlassenbeurteilung == null ? 0 : idKlassenbeurteilung;
        this.idBeurteilung = idBeurteilung == null ? 0 : idBeurteilung;
        this.password = password;
        this.dontLeave = dontLeave;
        this.focuslostOnSizeChange = focuslostOnSizeChange;
        this.pathToDocuments = pathToDocuments;
        this.idAcitiviy = idAcitiviy;
        this.feedback = feedback;
        this.beschreibung = beschreibung;
        this.testDatum = testDatum;
    }
}
