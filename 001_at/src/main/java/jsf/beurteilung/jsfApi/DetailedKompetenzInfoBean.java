/*
 * View-scoped JSF bean named "detailedinfo" that gathers, for one user and competence, the
 * competence text, the selected level and the matching question infos loaded through
 * KompetenzenService; pages read them through the getters. Until setDetailedInfo runs, these
 * getters return null. loadTestVersuch opens a single test question: it turns on feedback on the
 * "moodleweb" bean, then has the injected TestRunningHandler select that question.
 */
package jsf.beurteilung.jsfApi;

import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.kompetenzen.repository.KompetenzenRepo;
import at.letto.kompetenzen.service.KompetenzenService;
import at.letto.dorreza.dto.kompetenz.QuestionKompetenzenInfoDTO;
import at.letto.testquestion.handler.TestRunningHandler;
import at.letto.tools.enums.Level;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.moodle;

import melnoRa.LettoWeb;

@Named("detailedinfo")
@ViewScoped
public class DetailedKompetenzInfoBean implements Serializable {

	private static final long serialVersionUID = 3864961243359406151L;

	@PersistenceContext
	private EntityManager em;
	
	@Resource
	private UserTransaction utx;
	
	@Inject
	TestRunningHandler testHandler;

	private String kompetenz;
	private Level level;
	private List<QuestionKompetenzenInfoDTO> testfragenList;

	public void setDetailedInfo(int idUser, AlleBeurteilungenDTO alleBeurteilungen,
								Integer idKompetenz, Integer idLehrinhalt, String art, Level level) {
		// A new repository and service are built on each call, both using the injected
		// EntityManager and UserTransaction.
		KompetenzenRepo kompetenzenRepo = new KompetenzenRepo(em, utx);
		// If no competence has this id, kompetenz keeps its earlier value, which is null on first
		// use.
		kompetenzenRepo.findKompetenz(idKompetenz).ifPresent(k -> this.kompetenz = k.getKompetenz());
		this.level = level;

		// The class id and the assessment schema both come from the given assessment data and are
		// passed on to the question query.
		int idLk = alleBeurteilungen.getKlassenInfoDTO().getIdLk();
		BeurteilungsconfigDTO schema = alleBeurteilungen.getSchema();

		KompetenzenService kompetenzenService = new KompetenzenService(em, utx);
		testfragenList = kompetenzenService.loadQuestionInfoForKompetenz(idUser, idLk, idKompetenz, idLehrinhalt,
				art, level, schema);
	}
	public void loadTestVersuch(long idTestDetail) {
		LettoWeb lettoWeb = (LettoWeb) moodle.findBean("moodleweb");
		// Feedback is switched on before the question is selected.
		lettoWeb.setFeedback(true);
		// The long id is cast to int for the handler.
		testHandler.selQuestion((int) idTestDetail);
	}

	public EntityManager getEm() {
		return em;
	}

	public UserTransaction getUtx() {
		return utx;
	}

	public TestRunningHandler getTestHandler() {
		return testHandler;
	}

	public String getKompetenz() {
		return kompetenz;
	}

	public Level getLevel() {
		return level;
	}

	public List<QuestionKompetenzenInfoDTO> getTestfragenList() {
		return testfragenList;
	}

	public void setEm(EntityManager em) {
		this.em = em;
	}

	public void setUtx(UserTransaction utx) {
		this.utx = utx;
	}

	public void setTestHandler(TestRunningHandler testHandler) {
		this.testHandler = testHandler;
	}

	public void setKompetenz(String kompetenz) {
		this.kompetenz = kompetenz;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public void setTestfragenList(List<QuestionKompetenzenInfoDTO> testfragenList) {
		this.testfragenList = testfragenList;
	}
}
