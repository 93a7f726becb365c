/*
 * View-scoped JSF bean that searches questions by building a JPQL query from the title, text and
 * competence fields, the selected question types and a marking filter. doSearch fills the shared
 * sql, verkn and sqlParams fields through addSql, runs the query, and then, for Logik UND, drops
 * results whose category path matches none of the category or user words. loadQuestion and
 * copyQuestion pass a chosen result to TreeBean.
 */
package melnoRa.dialoge;

import at.letto.math.MaximaLine;
import at.letto.tools.dto.Selectable;
import at.letto.tools.enums.IconType;
import at.letto.tools.enums.QuestionType;

import daten.database.Category;
import daten.database.Question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.neu.TreeBean;

@Named("search")
@ViewScoped
public class SearchDialog implements Serializable {
	public List<Logik> getLogikValues() {
		return Arrays.asList(Logik.values());
	}


	public List<QuestionType> getFrageTypen() {
		return frageTypen;
	}

	public void setFrageTypen(List<QuestionType> frageTypen) {
		this.frageTypen = frageTypen;
	}

	/**
	 * Starts with every type in frageTypen selected. Both fields then refer to the same fixed-size
	 * list until JSF sets a new one.
	 */
	@PostConstruct
	public void init() {
		selTypen=frageTypen;
	}

	public enum Logik implements Selectable{
		UND,ODER;
		public String getText() {
			return toString();
		}		
		@Override
		public int getId() {
			return ordinal();
		}
	}

	/**
	 * Top-level connective between the title, text and competence groups; each field's own Logik
	 * joins the words within that field.
	 */
	private Logik logik = Logik.UND;
	private static final long serialVersionUID = -1L;
	
	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Inject TreeBean tree;
	
	private String title = ""; // Suche im Titel
	private Logik titelLogik = Logik.UND;
	private String kompetenz = ""; // Suche in Kompetenzen
	private Logik kompetenzLogik = Logik.UND;
	private String text = "";  // Suche in Fragetext
	private Logik textLogik=Logik.UND;
	private String user="";    // Suche in Autoren
	private String category="";// Suche in User-Kategorien
	private String markierung = ""; 
	private List<Question> result=null;
	private List<QuestionType> selTypen=new ArrayList<>();
	private List<QuestionType> frageTypen=Arrays.asList(
			QuestionType.MoodleClozeCalc,
			QuestionType.MoodleMatching,
			QuestionType.MoodleMultichoice,
			QuestionType.MoodleEssay,
			QuestionType.MoodleCalculated,
			QuestionType.MoodleCloze );
	/**
	 * Reused in stages: first the join clause, then the accumulated search groups, and finally the
	 * complete query.
	 */
	private String sql = "";
	private String verkn = "";
	// Werte der like-Parameter :p0, :p1, ... der aktuellen Abfrage
	private List<String> sqlParams = new ArrayList<>();
	
	/**
	 * The spaces around the keyword let the result be concatenated directly; doSearch also relies
	 * on the length of verkn to cut the leading connective off the first group.
	 */
	private String getLogikSql(Logik logik) {
		String verkn="";
		switch (logik) {
		case ODER: verkn=" or ";break;
		case UND: verkn=" and ";break;
		}
		return verkn;
	}

	public void doSearch() {
		sql="";
		sqlParams=new ArrayList<>();
		verkn="";
		verkn=getLogikSql(logik);
		// Only title, text and competence narrow the query, and "Keine Einschränkung" applies no
		// marking, so a search with just author or category text is refused with a message.
		if (kompetenz.isEmpty() && text.isEmpty() && title.isEmpty() && markierung.equals("Keine Einschr\u00e4nkung")) {
			if (user!=null && !user.isEmpty())
				Msg.err("Die Suche nach allen Fragen eines Autors kann zu gro\u00dfen Datenmengen f\u00fchren!", "Die Autorensuche kann somit die Suche nur erg\u00e4nzen und nicht als alleiniges Suchkriterium verwendet werden.");
			else
				Msg.err("Alle Suchfelder sind leer", "Geben Sie bitte ihre Suchbegriffe in die Suchfelder ein und starten Sie dann die Suchee erneut");
			return;
		}
		sql=
			"select distinct q from Question q"
			+ " left join q.subQuestions sq"
			+ " join q.moodleTexte t"
			+ " left join q.category c"
			+ " left join sq.kompetenzenLink kl"
			+ " left join kl.kompetenz k ";
		// "Ohne Markierung" needs a left join so questions without a comment survive to the qc is
		// null test; any other marking uses an inner join and filters on the icon.
		if (markierung.equals("Ohne Markierung"))
			sql+="left join q.questionComment qc ";
		else
		if (!markierung.equals("Keine Einschr\u00e4nkung"))
			sql+="join q.questionComment qc ";
		// The type filter comes first; the search groups are collected separately, each starting
		// with the connective, and are then bracketed behind the type filter.
		String where=sql+"where q.questionType in :qTyp ";
		sql="";
		addSql("q.name",title,titelLogik);
		String txt=MaximaLine.mHTML(text);
		addSql("t.text",txt,textLogik);
		addSql("k.kompetenz",kompetenz,kompetenzLogik);
		// Example: title "a b" with titelLogik UND, text "c" and logik ODER give " or (q.name like
		// :p0  and q.name like :p1 ) " followed by " or (t.text like :p2 ) ". Removing the first "
		// or " leaves "and ((q.name ... :p1 )  or (t.text like :p2 ))" behind the type filter.
		sql=sql.isEmpty() ? where : where+"and ("+sql.substring(verkn.length())+") ";
		IconType icon=null;
		if (markierung.equals("Ohne Markierung")) {
			sql+=" and qc is null ";
		} else
		if (!markierung.equals("Keine Einschr\u00e4nkung")) {
			sql+=" and qc.icon = :icon ";
			// A marking text not listed here leaves icon null, so the :icon parameter is not
			// bound.
			switch (markierung) {
			case "Fehlerhafte Fragen": icon=IconType.WARNING;break;
			case "Fragen in Entwicklung": icon=IconType.PROCESSING;break;
			case "Kontrollierte Fragen": icon=IconType.REVIEWED;break;
			}
		}
		// The selected types are copied into a new Vector that is bound as the :qTyp collection.
		Vector<QuestionType> typen=new Vector<>();
		for (QuestionType t:selTypen)
			typen.add(t);
		TypedQuery<Question> query=em.createQuery(sql,Question.class)
				.setParameter("qTyp",typen);
		for (int n=0;n<sqlParams.size();n++)
			query.setParameter("p"+n, sqlParams.get(n));
		if (icon!=null) query.setParameter("icon", icon);
		result=query.getResultList();
		// Runs only for UND. The words from category and user are pooled after commas are turned
		// into spaces, and a question stays only if its category path contains at least one of
		// them; questions without a category are always removed.
		if ((!category.isEmpty() || !user.isEmpty()) && logik==Logik.UND) {
			String[] t = (category+","+user).replaceAll(",", " ").split(" ");
			Iterator<Question> i=result.iterator();
			while (i.hasNext()) {
				Question q=i.next();
				boolean found=false;
				Category c=q.getCategory();
				if (c!=null) {
					for (String x : t) {
						x=x.trim();
						if (!x.isEmpty()) {
							String path=c.getCategoryPath();
							if (path!=null && path.contains(x)) {
								found=true;
								break;
							}
						}
					}
				}
				if (!found)
					i.remove();
			}
		}
		if (result.size()==0) 
			Msg.warn("Es konnten mit den definierten Suchkriterien keine Fragen gefunden werden.", "Ändern Sie bitte die Suchkriterien!");
	}
	
	/**
	 * Appends one bracketed group preceded by verkn. Each non-empty word, split on commas and
	 * spaces, becomes a like test with a parameter numbered by the current size of sqlParams, so
	 * numbering continues across fields; its value is wrapped in % for substring matching.
	 */
	private void addSql(String feld,String param,Logik verknuepfungIntern) {
		if (param.isEmpty()) return;
		sql+=verkn;
		boolean firstText=true;
		sql+="(";
		String[] t = param.replaceAll(",", " ").split(" ");
		for (String x : t) {
			x=x.trim();
			if (!x.isEmpty()) {
				sql+=(firstText?"":getLogikSql(verknuepfungIntern));
				sql+=feld+" like :p"+sqlParams.size()+" ";
				sqlParams.add("%"+x+"%");
				firstText=false;
			}
		}
		sql+=") ";
	}
	
	/**
	 * A question without a user category cannot be located in the tree, so it is rejected with a
	 * message instead of being passed to TreeBean.
	 */
	public void loadQuestion(Question q) {
		if (q.getCategory()==null) {
			Msg.err("Abbruch", "Diese Frage wurde in keiner User-Kategorie gefunden");
			return;
		}
		tree.selectNodeQuestion(q.getCategory(),q);
	}
	
	public void copyQuestion(Question q) {
		if (q.getCategory()==null) {
			Msg.err("Abbruch", "Diese Frage wurde in keiner User-Kategorie gefunden");
			return;
		}
		tree.copyQuestionFromSearchDial(q);
	}	

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKompetenz() {
		return kompetenz;
	}

	public void setKompetenz(String kompetenz) {
		this.kompetenz = kompetenz;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<Question> getResult() {
		return result;
	}

	public void setResult(List<Question> result) {
		this.result = result;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Logik getLogik() {
		return logik;
	}

	public void setLogik(Logik logik) {
		this.logik = logik;
	}

	public Logik getTextLogik() {
		return textLogik;
	}

	public void setTextLogik(Logik textLogik) {
		this.textLogik = textLogik;
	}

	public Logik getKompetenzLogik() {
		return kompetenzLogik;
	}

	public void setKompetenzLogik(Logik kompetenzLogik) {
		this.kompetenzLogik = kompetenzLogik;
	}

	public Logik getTitelLogik() {
		return titelLogik;
	}

	public void setTitelLogik(Logik titelLogik) {
		this.titelLogik = titelLogik;
	}

	public List<QuestionType> getSelTypen() {
		return selTypen;
	}

	public void setSelTypen(List<QuestionType> selTypen) {
		this.selTypen = selTypen;
	}

	public String getMarkierung() {
		return markierung;
	}

	public void setMarkierung(String markierung) {
		this.markierung = markierung;
	}
	
}
