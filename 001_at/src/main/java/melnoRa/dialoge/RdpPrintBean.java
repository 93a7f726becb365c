/*
 * Session-scoped JSF bean that gathers the header data for a printed examination catalogue
 * (RDPFragenkatalog) and turns it into a PDF or ZIP download. init fills in today's date, the
 * Abteilungen of the logged-in user's school and the current school year. The selection setters
 * then fill the free-text fields: department, category or question, teacher assignment, student
 * and class. print hands those fields to the catalogue and to Tex.generatePDF. Order matters,
 * because setRdpCat and setRdpQuestion blank pruefer, beisitzer, kandidat and gegenstand, so
 * teacher and student must be chosen after the topic.
 */
package melnoRa.dialoge;

import at.letto.tools.LettoConfigDto;
import at.letto.tools.dto.Selectable;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintMode;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.moodle.RDPFragenkatalog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.login.Login;

import org.primefaces.model.TreeNode;

@Named("rdp") @SessionScoped
public class RdpPrintBean implements Serializable {

	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;
	
	@Inject
	private Login login;

	@Inject
	private ConfigBean config;
	
	private List<Abteilung> abteilungen;
	private Abteilung selAbteilung;
	
	/**
	 * The id is the ordinal, and print passes termin.ordinal() to the catalogue, so reordering
	 * these constants changes the number each date is printed with.
	 */
	public enum Termin implements Selectable{
		Hauptermin,
		Wiederholung1,
		Wiederholung2,
		Wiederholung3;
		public String getText() {
			return toString();
		}
		@Override
		public int getId() {
			return this.ordinal();
		}
	}

	/**
	 * Default examination label, passed unchanged as the last argument of both catalogue
	 * constructors.
	 */
	private String pruefungsArt="Reife- und Diplomprüfung";

	private List<Klasse> klassen;	
	private Klasse selKlasse;
	private LehrerKlasse lehrerKlasse;
	private Category rdpCat;
	private Question rdpQuestion;
	/**
	 * Dataset selection text, turned by PDFBean.getDatasetNumbers into the numbers handed to
	 * TexPrintMode; the default "1" prints one dataset.
	 */
	private String datensaetze="1";
	private String pruefer;
	private String beisitzer;
	private SchuelerKlasse schueler;
	private String themengebiet;
	private String schule;
	private String kandidat;
	private String schuljahr;
	private String klasse;
	private String gegenstand;
	private Schuljahr sj;
	private String datum;
	private Termin termin;
	/**
	 * Starts as true, so print yields "SF" unless wahlfach is set, which takes precedence.
	 */
	private boolean schwerpunktfach=true;
	private boolean wahlfach;
	private boolean zip;
	
	
	/**
	 * Runs after injection, so em and login are available; it needs a logged-in user with a school
	 * and a current Schuljahr, otherwise the getId and getName calls fail.
	 */
	@PostConstruct
	public void init() {
		SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy");
		datum=df.format(new Date());
		abteilungen = Abteilung.findAbteilungenBySchule(login.getSchule().getId(), em);
		sj = Schuljahr.current(em);
		schuljahr = sj.getName();
	}
	
	/**
	 * Needs selAbteilung to be set, since its school is dereferenced; the class list is limited to
	 * the school year loaded in init.
	 */
	public void changeAbteilung() {
		setKlassen(em.createQuery("select k from Klasse k where k.abteilung = :a and k.schuljahr = :sj",Klasse.class)
				.setParameter("a", selAbteilung)
				.setParameter("sj", sj)
				.getResultList());
		schule=selAbteilung.getSchule().getName();
	}
	
	/**
	 * Tree nodes that hold anything other than a Category are ignored, leaving the current topic
	 * unchanged.
	 */
	public void setCategory(TreeNode node) {
		if (!(node.getData() instanceof Category)) return;
		setRdpCat((Category)node.getData());
	}

	/**
	 * Builds the catalogue from the category when one is set, otherwise from the single question;
	 * without a chosen termin an error message is shown and nothing is printed.
	 */
	public void print() {
		// Without a Termin the ordinal below cannot be taken, so the user gets an error message
		// and nothing is generated.
		if (termin==null) {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Drucken", "Kein Termin gewählt"));
			return;
		}
		// If neither subject kind is ticked, the type stays empty; if both are ticked, the later
		// check wins and gives "WF".
		String RDPArt="";
		if (schwerpunktfach) RDPArt="SF";
		if (wahlfach)		 RDPArt="WF";
		RDPFragenkatalog rdp=null;
		// A category takes precedence; the single-question form is used only when rdpCat is null
		// and also passes themengebiet as the topic title.
		if (rdpCat!=null)
			rdp=new RDPFragenkatalog(
				rdpCat
				,schule
				,kandidat
				,schuljahr
				,klasse
				,gegenstand
				,pruefer
				,termin.ordinal()
				,beisitzer
				,datum
				,RDPArt
				,zip,
				pruefungsArt);
		else
			rdp=new RDPFragenkatalog(
					rdpQuestion
					,themengebiet	
					,schule
					,kandidat
					,schuljahr
					,klasse
					,gegenstand
					,pruefer
					,termin.ordinal()
					,beisitzer
					,datum
					,RDPArt
					,zip
					,pruefungsArt);
		Vector<Integer> pages=PDFBean.getDatasetNumbers(datensaetze);
		try
		{	
			Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;			
			// The config values under "maximaPath" and "moodle.mac" are cast to String, so each
			// must be stored as a String or absent.
			LettoConfigDto lettoConfigDto = new LettoConfigDto(
					login.getLicence()
					,(String) config.get("maximaPath")
					,(String) config.get("moodle.mac"));
			// generatePDF returns the name of the produced file, which is then offered for
			// download as a ZIP or a PDF depending on the same zip flag given to the catalogue.
			String filename = Tex.generatePDF(
					rdp
					, login.getUser().getName(), 
					new TexPrintMode(printmode,pages,true,false,false)
					, lettoConfigDto
					, login.getUser());
			if (zip)
				Tools.downloadZIP(filename);
			else
				Tools.downloadPDF(filename);
		} catch (Exception e)
		{
			// Any failure while generating or downloading becomes an error message carrying the
			// stack trace instead of propagating to JSF.
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Drucken", Arrays.toString(e.getStackTrace()));
			FacesContext.getCurrentInstance().addMessage(null, message);
		}
	}
	
	
	/**
	 * These three getters return "" while no teacher assignment is chosen.
	 */
	public String getFach() {
		return (lehrerKlasse!=null)?lehrerKlasse.getGegenstand().getName():"";
	}
	
	public String getKlasse() {
		return (lehrerKlasse!=null)?lehrerKlasse.getKlasse().getName():"";
	}
		
	public String getJahr() {
		return (lehrerKlasse!=null)?lehrerKlasse.getKlasse().getSchuljahr().getName():"";
	}	
	
	public List<Termin> getTermine() {
		return Arrays.asList(Termin.values());
	}
	
	
	
	public Category getRdpCat() {
		return rdpCat;
	}

	/**
	 * A null category is ignored. Otherwise the topic title becomes the category name, and the
	 * question, student and all person and subject texts are cleared.
	 */
	public void setRdpCat(Category rdpCat) {
		if (rdpCat==null) return;
		this.rdpCat = rdpCat;
		this.themengebiet=rdpCat.getName();
		this.rdpQuestion=null;
		this.schueler=null;
		this.pruefer="";
		this.beisitzer="";
		this.kandidat="";
		this.gegenstand="";
	}
	
	public Question getRdpQuestion() {
		return rdpQuestion;
	}

	/**
	 * Clears rdpCat so that print takes the single-question branch. Unlike setRdpCat it keeps the
	 * selected student, while still blanking the kandidat text.
	 */
	public void setRdpQuestion(Question rdpQuestion,String thema) {
		this.rdpQuestion = rdpQuestion;
		this.rdpCat = null;
		this.themengebiet=thema;		
		this.pruefer="";
		this.beisitzer="";
		this.kandidat="";
		this.gegenstand="";
	}

	public String getDatensaetze() {
		return datensaetze;
	}


	public void setDatensaetze(String datensaetze) {
		this.datensaetze = datensaetze;
	}

	public LehrerKlasse getLehrerKlasse() {
		return lehrerKlasse;
	}


	/**
	 * A null value is stored but leaves pruefer and gegenstand as they were; a non-null one
	 * overwrites them with the teacher's full name and the subject's Kuerzel.
	 */
	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
		this.lehrerKlasse = lehrerKlasse;
		if (lehrerKlasse==null) return;
		this.pruefer=lehrerKlasse.getUser().getFullName();
		this.gegenstand=lehrerKlasse.getGegenstand().getKuerzel();
	}
	
	public String getBeisitzer() {
		return beisitzer;
	}


	public void setBeisitzer(String beisitzer) {
		this.beisitzer = beisitzer;
	}


	public String getDatum() {
		return datum;
	}


	public void setDatum(String datum) {
		this.datum = datum;
	}


	public Termin getTermin() {
		return termin;
	}


	public void setTermin(Termin termin) {
		this.termin = termin;
	}


	public boolean isSchwerpunktfach() {
		return schwerpunktfach;
	}


	public void setSchwerpunktfach(boolean schwerpunktfach) {
		this.schwerpunktfach = schwerpunktfach;
	}


	public boolean isWahlfach() {
		return wahlfach;
	}


	public void setWahlfach(boolean wahlfach) {
		this.wahlfach = wahlfach;
	}


	public String getPruefer() {
		return pruefer;
	}


	public void setPruefer(String pruefer) {
		this.pruefer = pruefer;
	}


	public SchuelerKlasse getSchueler() {
		return schueler;
	}


	/**
	 * The kandidat text is overwritten only for a non-null student.
	 */
	public void setSchueler(SchuelerKlasse schueler) {
		this.schueler = schueler;
		if (schueler==null) return;
		this.kandidat=schueler.getUser().getFullName();
	}


	public Abteilung getSelAbteilung() {
		return selAbteilung;
	}


	public void setSelAbteilung(Abteilung selAbteilung) {
		this.selAbteilung = selAbteilung;
	}


	public Klasse getSelKlasse() {
		return selKlasse;
	}


	/**
	 * Copies the class name into the klasse text printed on the catalogue; null keeps the old
	 * text.
	 */
	public void setSelKlasse(Klasse selKlasse) {
		this.selKlasse = selKlasse;
		if (selKlasse==null) return;
		this.klasse=selKlasse.getName();
	}

	public List<Klasse> getKlassen() {
		return klassen;
	}

	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public String getThemengebiet() {
		return themengebiet;
	}

	public void setThemengebiet(String themengebiet) {
		this.themengebiet = themengebiet;
	}

	public String getSchule() {
		return schule;
	}

	public void setSchule(String schule) {
		this.schule = schule;
	}

	public String getKandidat() {
		return kandidat;
	}

	public void setKandidat(String kandidat) {
		this.kandidat = kandidat;
	}

	public String getSchuljahr() {
		return schuljahr;
	}

	public void setSchuljahr(String schuljahr) {
		this.schuljahr = schuljahr;
	}

	public String getGegenstand() {
		return gegenstand;
	}

	public void setGegenstand(String gegenstand) {
		this.gegenstand = gegenstand;
	}

	/**
	 * There is no plain getter for this field: getKlasse derives its value from lehrerKlasse,
	 * while print uses the field.
	 */
	public void setKlasse(String klasse) {
		this.klasse = klasse;
	}

	public boolean isZip() {
		return zip;
	}

	public void setZip(boolean zip) {
		this.zip = zip;
	}

	public String getPruefungsArt() {
		return pruefungsArt;
	}

	public void setPruefungsArt(String pruefungsArt) {
		this.pruefungsArt = pruefungsArt;
	}


	
}
