package letto.config.application;
import at.letto.globalinterfaces.ImageService;
import at.letto.tools.ENCRYPT;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import daten.database.Activity;
import daten.database.Answer;
import daten.database.Category;
import daten.database.FragenGruppe;
import daten.database.GlobalConfig;
import daten.database.Gruppierung;
import daten.database.Image;
import daten.database.Info;
import daten.database.Question;
import daten.database.QuestionTextHistory;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.User;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import letto.components.Msg;
import letto.imp.InitDB;
import org.apache.commons.lang.StringEscapeUtils;

import testEjb.EjbService;

/**
 * Diese Klasse ist eine Anwendungs bzw. Applikation Scope Managed Bean.
 *
 * Anwendungs-Scope bedeutet das das Bean nur einmal erstellt wird und dann innerhalb der Anwendung zur
 * Verfügung steht.
 */
@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable  {

	/**
	 * This field is static, so all instances share it. Step 27 depends on it.
	 */
	public static ImageService imageService;

	/*
	 * Hier werden die Properties als ConcurrentHashMap als Map gespeichert (Cached).
	 * Das hat den vorteil, dass die Property nicht immer in der Datenbank gesucht werden muss.
	 *
	 */
	private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>>();

	/*
	 * Damit die Entityklasse GlobalConfig in die Datenbank gespeichert werden kann muss
	 * ein EntityManager zur Verfuegung stehen.
	 */
	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	private String key = "";

	@EJB
	private EjbService ejbService;

	/**
	 * Runs every data migration on startup. The block before the Info lookup runs on every call.
	 * Each later step runs only when the stored 'db_change' version is below its threshold. verNr
	 * is read once, so a database at 12 runs every step from 13 up in one call. Each step commits
	 * in its own transaction and then stores its new version.
	 */
	public void updateDatabase() {

		try {
			utx.begin();
			// This runs on every call. Once every Test has a Gruppierung, the query returns no
			// rows and the loop does nothing.
			em.createQuery("UPDATE Category SET parent = null WHERE id = 2651").executeUpdate();
			List<Test> open = em.createQuery("select t from Test t where t.gruppierung is null", Test.class).getResultList();
			for ( Test t : open ) {
				Gruppierung g = new Gruppierung();
				t.setGruppierung(new Gruppierung());
				g.getTests().add(t);
				em.merge(t);
				t.markTestVersuche(em, false);
			}
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}

		/*
		 * Jetzt wird mit Datenbankversion nr. größer 12 die Datenbank angepasst
		 */
		Info i = em.createQuery("select i from Info i where i.name like 'db_change'", Info.class).getResultStream().findFirst().orElse(null);

		// Without a 'db_change' row all versioned steps are skipped. A non-numeric value makes
		// parseInt throw, and that exception leaves this method.
		if (  i != null) {

			// prueft die aktuelle Datenbankversion
			Integer verNr = Integer.parseInt(i.getWert());

			/*
			 * Neue Datenbankversion 13
			 */

			if ( verNr < 13 ) {
				// doUpdate gets utx and runs its own transactions, so the version is written in a
				// separate transaction. If it throws, the version stays and the step runs again on
				// the next call.
				try {
					UpdateBewertung.doUpdate(em, utx);
					utx.begin();
					i.setWert("13");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					Msg.err(e.getMessage(), e.getStackTrace().toString());
					e.printStackTrace();
				}
			}

			/*
			 * Neue Datenbankversion 14
			 */

			if ( verNr < 14 ) {
				try {
					UpdateBewertung.doUpdate14(em, utx);
					utx.begin();
					i.setWert("14");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			/*
			 * Neue Datenbankversion 15
			 */

			if ( verNr < 15 ) {
				try {
					UpdateBewertung.doUpdate15(em, utx);
					utx.begin();
					i.setWert("15");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			// The threshold jumps from 15 to 18, so databases at 15, 16 or 17 run only this step.
			if ( verNr < 18 ) {
				try {
					utx.begin();
					// fehlende SVN-Passwoerter der User setzen
					List<User> users = em.createQuery("select u from User u",User.class).getResultList();
					for ( User user : users ) {
						// Only missing or empty passwords are generated; existing ones are kept.
						if ( user.getSvnPasswort() == null || user.getSvnPasswort().isEmpty() )
							user.setSvnPasswort(User.createPassword());
					}
					i.setWert("18");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr < 19 ) {
				try {
					// If the -1 entry or the key is missing from conf, the exception is swallowed
					// by the outer catch. The version then stays below 19 and the step runs again
					// next time.
					String pfad = conf.get(-1).get("pathProjektAbgaben").getText();
					File[] files = (new File(pfad)).listFiles();
					updateFilesToTestDetail(files);

					try {
						utx.begin();
						i.setWert("19");
						em.merge(i);
						utx.commit();
					} catch (Exception e) {
						try {
							utx.rollback();
						} catch (IllegalStateException | SecurityException | SystemException e1) {}
						e.printStackTrace();
					}
				} catch ( Exception e) {

				}
			}

			if ( verNr < 20 ) {
				try {
					try {
						utx.begin();
						System.out.println("Question Update start");
						List<Category> cats = em.createNamedQuery("Category.findAll",Category.class).getResultList();
						for ( Category category : cats ) {
						}
						System.out.println("Question Update before commit");
						i.setWert("20");
						em.merge(i);
						utx.commit();
						System.out.println("Question Update DONE");
					} catch (Exception e) {
						try {
							utx.rollback();
						} catch (IllegalStateException | SecurityException | SystemException e1) {}
						e.printStackTrace();
						// This return also skips all later steps and ejbService.update(). The same
						// holds for the returns in steps 23 to 28.
						return;
					}

				} catch (Exception e) {
				}
			}

			// The copy and the version write are separate transactions, so the version reaches 21
			// even when the copy was rolled back.
			if ( verNr < 21 ) {
				try {
					utx.begin();
					System.out.println("Question Update Subqu. start");
					String sql = "select q from Question q where q.shuffleAnswers is not null";
					List<Question> questions = em.createQuery(sql, Question.class).getResultList();
					for ( Question q : questions ) {
						List<SubQuestion> subs = q.getSubQuestions();
						for ( SubQuestion sq : subs ) {
							sq.setShuffleAnswers(q.getShuffleAnswers());
						}
					}
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					}
				try {
					utx.begin();
					i.setWert("21");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr < 22 ) {
				try {
					utx.begin();

					String sql = "select q from Question q where q.questionType = :qTyp ";
					List<Question> questions = em.createQuery(sql, Question.class).setParameter("qTyp",QuestionType.MoodleMultichoice).getResultList();
					for ( Question q : questions ) {
						SubQuestion sq = q.getFirstSubquestion();
						Schwierigkeit schwierigkeit;
						// The old shuffle value Mild, Normal or Streng becomes the difficulty, and
						// any other value becomes Normal. A null value throws and rolls back the
						// whole step.
						switch ( q.getShuffleAnswers() ) {
							case Mild: schwierigkeit = Schwierigkeit.Mild; break;
							case Normal: schwierigkeit = Schwierigkeit.Normal; break;
							case Streng: schwierigkeit = Schwierigkeit.Streng; break;
							default: schwierigkeit = Schwierigkeit.Normal; break;
						}
						sq.setMode(SQMODE.MULTICHOICE);
						sq.setSchwierigkeit(schwierigkeit);
						// Multichoice subquestions are always set to Mischen, whatever the
						// question's old shuffle setting was.
						sq.setShuffleAnswers(AntwortenMischen.Mischen);
					}

					sql = "select q from Question q where q.questionType = :qTyp ";
					questions = em.createQuery(sql, Question.class).setParameter("qTyp",QuestionType.MoodleMatching).getResultList();
					for ( Question q : questions ) {
						SubQuestion sq = q.getFirstSubquestion();
						// Matching subquestions get Mild, and their shuffle setting is left
						// unchanged.
						sq.setMode(SQMODE.ZUORDNUNG);
						sq.setSchwierigkeit(Schwierigkeit.Mild);
					}
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
				// As in step 21, the version is written even if the conversion above was rolled
				// back.
				try {
					utx.begin();
					i.setWert("22");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr < 23 ) {
				try {
					utx.begin();
					System.out.println("Question Update start");
					List<Question> open = em.createNamedQuery("Question.findAll",Question.class).getResultList();
					for ( Question q : open ) {
						if ( q.getId() == 7613911L ) {
							System.out.println();
						}
						// A question with several old categories gets one clone for each category
						// other than its current one. Example: current A with old {A, B, C} gives
						// two clones, in B and C.
						if ( q.getCategoriesOld().size()>=2 ) {
							for ( Category c : q.getCategoriesOld() ) {
								if ( q.getCategory().getId()!=c.getId() ) {
									Question qx = q.clone();
									qx.setCategory(c);
									em.persist(qx);
								}
							}
						}
					}
					System.out.println("Question Update before commit");
					i.setWert("23");
					em.merge(i);
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			if ( verNr < 24 ) {
				try {
					utx.begin();
					String sql = "select q from Question q where q.questionType = :typ";
					List<Question> questions = em.createQuery(sql,Question.class).setParameter("typ",QuestionType.MoodleEssay).getResultList();
					for ( Question q : questions ) {
						// Only essay questions with exactly one subquestion get the image
						// subquestion. Once added, the count is 2, so a rerun adds none.
						if ( q.getSubQuestions().size()==1 ) {
							SubQuestion sq = new SubQuestion(q, new Answer());
							sq.setMode(SQMODE.IMAGE);
							sq.setName("Qimg");
							sq.setGrade((double)0);
							q.getSubQuestions().add(sq);
						}
					}
					System.out.println("Question Update before commit");
					i.setWert("24");
					em.merge(i);
					utx.commit();
					System.out.println("Question Update DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			if ( verNr<25 ) {
				try {
					utx.begin();
					// Rows come ordered by TestGruppe id, so one map serves all rows of a group
					// and is reset when the id changes. Example: a group with old numbers 1, 1, 2
					// gets two FragenGruppe objects, nr 1 and nr 2, each with Anzahl 1.
					String sql = "select f from TestFrage f join f.testGruppe g where f.fragenGruppe is not null order by g.id, f.fragenGruppe";
					List<TestFrage> fragen = em.createQuery(sql, TestFrage.class).getResultList();
					int id = 0;
					HashMap<Integer, FragenGruppe> gruppen = new HashMap<Integer, FragenGruppe>();
					for ( TestFrage f: fragen ) {
						if ( id != f.getTestGruppe().getId() ) {
							gruppen = new HashMap<Integer, FragenGruppe>();
							id = f.getTestGruppe().getId();
						}
						if ( !gruppen.containsKey(f.getFragenGruppeOld()) ) {
							FragenGruppe g = new FragenGruppe();
							g.setAnzahl(1);
							g.setNr(f.getFragenGruppeOld());
							gruppen.put(f.getFragenGruppeOld(), g);
						}
						f.setGruppeVonFragen(gruppen.get(f.getFragenGruppeOld()));
					}
					System.out.println("Update FragenGruppen before commit");
					i.setWert("25");
					em.merge(i);
					utx.commit();
					System.out.println("Update FragenGruppen DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			// The images are written outside any transaction and before the version is stored. An
			// exception from saveImage is not caught and leaves the method. The static
			// imageService must be set before this step runs.
			if ( verNr<27 ) {
				/*
				 * Die vorhandenen Bilder sollen als Datei gespeichert werden
				 */
				List<Image> imgs = em.createNamedQuery("Image.findAll",Image.class).getResultList();
				for ( Image img : imgs ) {
					String name = img.getFileName();
					imageService.saveImage(img.getInhaltImg(),name);
				}

				try {
					utx.begin();
					i.setWert("27");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			if ( verNr<28 ) {
				try {
					utx.begin();
					// The subquestion names must be copied before idSubQuestion is cleared,
					// because the join needs that id. Running the second statement first would
					// lose every name. Only non-empty names are copied.
					em.createNativeQuery("update testAnswerSubQuestion tas join subquestion sq on tas.idSubQuestion = sq.id set tas.subQuest = sq.name where sq.name not like ''").executeUpdate();
					em.createNativeQuery("update testAnswerSubQuestion tas set tas.idSubQuestion = null").executeUpdate();
					i.setWert("28");
					em.merge(i);
					utx.commit();
					System.out.println("Update FragenGruppen DONE");
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
					return;
				}
			}

			if ( verNr<29) {
			}

			if ( verNr<30) {
				try {
					UpdateBewertung.doUpdate15(em,utx);
					utx.begin();
					i.setWert("30");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr<31) {
				try {
					UpdateBewertung.doUpdate15(em,utx);
					utx.begin();
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr < 32) {
				try {
					UpdateBewertung.doUpdate15(em,utx);
					utx.begin();
					i.setWert("32");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}

			if ( verNr<33 ) {
				// update der QuestionTextHistory - die ersten Einträge müssen gesetzt werden
				try {
					utx.begin();
					// INDEX(t) = 0 picks the first element of each question's ordered moodleTexte
					// list, giving one new history row per question.
					String sql = "select new daten.database.QuestionTextHistory(q.id, t.text) from Question q join q.moodleTexte t where INDEX(t) = 0 ";
					List<QuestionTextHistory> qt = em.createQuery(sql, QuestionTextHistory.class).getResultList();
					qt.forEach(qt2 -> em.persist(qt2));
					i.setWert("33");
					em.merge(i);

					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr< 35 ) {
				System.out.println("LehrerKlasse: Gewichtung auf 1 setzen");
				try {
					utx.begin();
					// This is a bulk JPQL update, so it bypasses entities already loaded in the
					// persistence context.
					String sql = "update LehrerKlasse lk set lk.gewichtung = 1.0";
					em.createQuery(sql).executeUpdate();
					i.setWert("35");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr< 36 ){
				System.out.println("Tests anpassen an ID des LK-Objekts");
				try {
					utx.begin();
					String sql = "select a from Activity a where a.idLk is null";
					List<Activity> empt_act = em.createQuery(sql, Activity.class).getResultList();
					for(Activity a : empt_act){
						a.definePath();
						em.merge(a);
					}
					i.setWert("36");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr<37 ){
				System.out.println("Activity-Path setzen");
				try {
					utx.begin();
					String sql;
					sql = "select a from Activity a where a.id = 94596113";
					em.createQuery(sql, Activity.class).getResultStream().findFirst().ifPresent(a ->{
						a.definePath();
						em.merge(a);
					});


					sql = "select a from Activity a where a.path = ''";
					List<Activity> empt_act = em.createQuery(sql, Activity.class).getResultList();
					for(Activity a : empt_act){
						a.definePath();
						em.merge(a);
					}


					i.setWert("37");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr<38 ){
				System.out.println("Cloze-Questions Fehlerbehebung");
				try {
					utx.begin();
					String sql;
					sql = "select q from Question q where q.questionType = at.letto.dto.enums.QuestionType.MoodleCloze";
					em.createQuery(sql, Question.class).getResultStream().forEach(q ->{
						String txt = q.getTextWithAnswers();
						// The text is escaped with escapeJavaScript before the subquestions are
						// rebuilt from it.
						txt = StringEscapeUtils.escapeJavaScript(txt);
						q.setSubQuestionsFromText(txt);
					});
					i.setWert("38");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			// This step has no enclosing transaction. Each question that fails to decrypt gets its
			// own begin/commit, and a failing question is rolled back and skipped. Decryption is
			// first tried on a clone, so the managed entity is untouched unless the fallback path
			// runs. Version 40 is written afterwards whether or not single questions failed.
			if (verNr<40 ){
				System.out.println("Anpassung Fragenverschlüsselung");
				String licInfo = "SRDP-Mathe=LeTTo";
				String key = "LeTTo";
				em.createQuery("select q from Question q where q.licenceKey is not null and q.licenceKey <> '' ", Question.class).
				getResultStream().forEach(q ->{
					Question q1 = q.clone();
					q1.decryptQuestion(key);
					if ( q1.isDecryptError() ) {
						try {
							String txt = q.getQuestionText().getText();
							txt = ENCRYPT.decrypt(txt, key.toCharArray());
							String maxima = ENCRYPT.decrypt(q.getMaxima(), key.toCharArray());
							// The stored checksum is the second ';'-separated field of licenceKey.
							// A key without ';' throws here and is handled by the catch below. A
							// mismatch is only logged; the question is still saved.
							String md5 = q.getLicenceKey().split(";")[1];
							String md5_N = ENCRYPT.md5falsch(txt);
							q.getQuestionText().setText(txt);
							q.setMaxima(maxima);
							q.encryt("SRDP-Mathe", "LeTTo", true);
							utx.begin();
							em.merge(q);
							utx.commit();
							if (!md5.equals(md5_N)) {
								System.out.println(q.getName() + " konnte eventuell nicht entschlüsselt werden");
							}
						} catch (Exception e3) {
							try {
								utx.rollback();
							} catch (IllegalStateException | SecurityException | SystemException e4) {
							}
							e3.printStackTrace();
						}
					}
				});


				try {
					utx.begin();
					i.setWert("40");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			if (verNr<41 ){
				System.out.println("Neuer Activity-Typ HTML-Question");
				try {
					utx.begin();
					InitDB.createActivityType(em, "HtmlQuestion","htmlquestion.png");
					i.setWert("41");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
			// The stored version jumps from 41 to 6505. updateSql runs outside the transaction
			// that stores the version.
			if (verNr<6505 ){
				System.out.println("Update für > Rev. 6500");
				updateSql("sql/changes6500.sql");
				try {
					utx.begin();
					i.setWert("6505");
					em.merge(i);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					e.printStackTrace();
				}
			}
		}
		// This is reached only if no step returned early.
		ejbService.update();
	}
}
