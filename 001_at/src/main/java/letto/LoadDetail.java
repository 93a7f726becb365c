/*
 * Session-scoped entry point for deep links. getRedirect reads the request parameters and, for
 * each recognised one, selects the referenced activity, question, class or test in other session
 * beans before calling Login.redirect. The parameters are checked in a fixed order and every one
 * that is present is handled, so one request can trigger several of these steps.
 */
package letto;

import at.letto.testquestion.handler.TestRunningHandler;

import daten.database.Activity;
import daten.database.Klasse;
import daten.database.Question;
import daten.database.Test;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.components.TreeLink;
import letto.login.Login;
import lombok.Getter;
import lombok.Setter;

import melnoRa.LettoWeb;
import melnoRa.neu.TreeBean;

@Named
@SessionScoped
public class LoadDetail implements Serializable {

	private static final long serialVersionUID = 1L;
	@Inject  private Login l;
	@Inject private moodle m;
	@PersistenceContext private EntityManager em; 
	@Resource private UserTransaction utx;
	@Inject private TestRunningHandler tests;
	@Inject private TreeBean tree;
	@Inject private LettoWeb moodleWeb; 
	@Getter @Setter private long id; 

	public String getRedirect() {
		String x = "";
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		Map<String,String> params = context.getRequestParameterMap();
		// The return value defaults to the concatenated parameter names and is replaced only by
		// the activityID branch.
		for (String p : params.keySet()) x += p;

		// Malformed showResultsFor or questID values are ignored by the empty catch, while a
		// non-numeric klasseID throws out of the method.
		if (params.containsKey("showResultsFor")) try {
			int idAct = Integer.parseInt(params.get("showResultsFor")); 
			m.selectActivity(idAct, true);
			Login.redirect("main.jsf");
		} catch (Exception e) {}
		if (params.containsKey("questID")) try {
			long qID = Long.parseLong(params.get("questID")); 
			Question qn = Question.findId(qID, em);
			if (qn.getCategory()!=null) {
				tree.selectNodeQuestion(qn.getCategory(), qn);
			} else {
				moodleWeb.showQuestion(qID);
			}
			Login.redirect("makeLetto/edit.jsf");			
		} catch (Exception e) {}

		if (params.containsKey("klasseID")) {
			long klasseID = Long.parseLong(params.get("klasseID"));
			Klasse k = Klasse.find(klasseID, em);
			TreeLink l = new TreeLink(k.getName(),k);
			m.navigateTo(l, true);
			Login.redirect("main.jsf");
		}

		if (params.containsKey("activityID")) {
			x = params.get("activityID");
			try {
				long aID = Long.parseLong(params.get("activityID"));
				setId(aID);
				tests.clearTest();
				x = "Test: "+aID;
				Activity a = Activity.find(aID, em);
				if (a.getTest()!=null) {
					Test t = a.getTest();
					// Merging, flushing and refreshing inside one transaction reloads the test
					// from the database before it is selected.
					utx.begin();
					t = em.merge(t);
					em.flush();
					em.refresh(t);
					utx.commit();
					m.selectActivity(a);
					Login.redirect("main.jsf");
				} else return "";
			} catch (Exception e) {
				try { utx.rollback(); } catch (Exception ej) {}
				Msg.err(e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
			}
		}
		return x;
	}
}
