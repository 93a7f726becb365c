/*
 * Scores a student's answered question by scoring each of its subquestions and adding up their
 * points, after the points have been rescaled to what the test awards for the question. The
 * top-level score method orders the subquestions, calls scoreSubquestion for each, and combines
 * the per-subquestion ScoreInfoDto results into one status. scoreSubquestion calls the per-mode
 * score, which dispatches on SQMODE: calculated answers go through getLoesung and scoreAnswer,
 * while choice, regex, text, plugin, boolean and matching answers each have their own branch. A
 * single QuestionVarHashInfo is shared across these calls, and each subquestion's student result
 * is written into it. Later subquestions and boolean expressions can therefore use earlier student
 * values, so the order of scoring matters. The remaining static helpers turn stored inputs into
 * the "<n>"/"<c>"-separated answer strings and produce TeX or text renderings of expected results.
 */
package at.letto.tests.service;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcBoolean;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.ScoreTools;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.testquestion.dto.renderedQuestion.InputAnswer;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.tools.Cmd;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.enums.Score;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.threads.LettoTimer;

import daten.database.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

/**
 * Für Details zur Punktevergabe für Fragen siehe test-question-dto.ScoringDTO
 */
public class ScoreService {

    /**
     * Wertet die von einem Schüler beantwortete Frage aus
     * @param inp
     * @param test
     * @param em
     * @return
     */
    public static final ScoreInfoDto score(InputQuestion inp, TestEigenschaftsDto test, EntityManager em) {
        // Entry point for one whole question: mutates the input question (grades, modes, score
        // fields on each subquestion's answer DTO) and returns a ScoreInfoDto whose subInfo map
        // holds one entry per scored subquestion, keyed by subquestion name.
        QuestionType questionType = inp.getAngabe().getQuestionType();

        TestDetailDto td = inp.getTestDetail();

        // Essays return at once with NotScored, zero points and the question's own points as the
        // target. Cloze types keep their per-gap grades, so only the remaining types have their
        // question points copied onto the first subquestion.
        if (questionType == QuestionType.MoodleEssay) {
            // Essay -> noch nicht implementiert
            return new ScoreInfoDto(null,0.0,inp.getErgebnis().getPunkte(),Score.NotScored);
        }
        else if (questionType == QuestionType.MoodleClozeCalc || questionType == QuestionType.MoodleCloze) {
            // do nothing
        }
        else {
            // A near-zero total (below 0.001) is raised to exactly 1 point before it is copied to
            // the first subquestion's grade.
            if (inp.getErgebnis().getPunkte() < 0.001) {
                // keine Punktezahl fuer die Gesamtaufgabe -> 1 Punkt
                // dies ist bei Einschubaufgaben notwendig, wo es keine Gesamtangabe gibt
                inp.getErgebnis().setPunkte(1.0);
            }
            // die Punkte auf die Einzelfragen uebertragen
            inp.getFirstSubquestion().getErgebnis().setGrade(inp.getErgebnis().getPunkte());
            // Moodle multichoice and matching questions are forced into the matching SQMODE so
            // that the per-mode scorer picks the right branch.
            if (questionType.equals(QuestionType.MoodleMultichoice)) {
                inp.getAngabe().getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
            }
            if (questionType.equals(QuestionType.MoodleMatching)) {
                inp.getAngabe().getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
            }
        }

        // erg collects the achieved points of all subquestions and pts collects their target
        // points, both already scaled by korr.
        double erg = 0.0;
        double pts = 0.0;
        ScoreInfoDto res = new ScoreInfoDto(null,null,null);

        // Receives the student's own results by subquestion name while scoring runs, so later
        // subquestions can compare against or compute from them.
        VarHash schuelerErgebnisse = new VarHash();
        // Points the test assigns to this question; the subquestion grades are rescaled so their
        // sum matches this value.
        double punkteTestfrage = td.getPoints();

        // Soll-Punkte der Subquestions evtl. auf die Gesamtfrage korrigieren
        double pointsQuestion = 0.0;
        // Subquestions without an Ergebnis add nothing to the sum and are skipped again when
        // scoring.
        for(InputSubQuestion sq:inp.getSubQuestions()) {
            if (sq.getErgebnis() != null){
                pointsQuestion += sq.getErgebnis().getGrade();
            }
        }
        double korr = 1.0d;
        try {
            // Example: test points 6 and subquestion grades 1 and 2 give pointsQuestion 3 and korr
            // 2, so the grades become 2 and 4. A grade sum of 0 keeps korr at 1.
            korr = pointsQuestion == 0 ? 1.0d : punkteTestfrage / pointsQuestion;
        } catch (Exception ignore) { }

        // The variable hash is built from the question's dataset and selector, shares
        // schuelerErgebnisse, and then gets the raw student inputs added before any subquestion is
        // scored.
        QuestionVarHashInfo qVars = new QuestionVarHashInfo(td.getIdQuestion(),td.getDataset(),td.getSelektor(),schuelerErgebnisse,td.getLicence(),em,null,null);
        qVars.addStudentInputs(inp.getInput());
        // Vorbereitungen:
        // - wenn der Abzug bei mehreren Antworten vorhanden ist (global und auf der SQ), könnte es noch Änderungen am Score geben!
        boolean penalty = test.isAbzugBeiMehrfachantwort() && !Cmd.isEmpty(inp.getErgebnis().getAbzug());

        // Rebuilds the subquestion list in the order of the Ergebnis subquestion names. This order
        // decides which student results are already in the variable hash when a later subquestion
        // is evaluated.
        List<InputSubQuestion> sqs = new Vector<>();
        inp.getErgebnis().getErgSubquestions()
                .stream()
                .map(sq -> sq.getSqName())
                .forEach(name -> {
                    try {
                        // Only the first subquestion whose Ergebnis carries the same name is
                        // taken; a name with no match adds nothing, and any exception while
                        // matching skips that name.
                        Optional<InputSubQuestion> tf = inp.getSubQuestions().stream().filter(s -> s.getErgebnis() != null && name.equals(s.getErgebnis().getSqName())).findFirst();
                        tf.map(t -> sqs.add(t));
                    } catch (Exception ignore) { }
                });

        for ( InputSubQuestion sq : sqs ) {

            if (sq.getErgebnis() != null) {
                // Returns points and target points already multiplied by korr, with any
                // multiple-answer penalty applied.
                ScoreInfoDto i = scoreSubquestion(sq, korr, td, qVars, test);

                erg += i.punkte;
                pts += i.sollpunkte;
                
                // falls notwendig Wert als Ergebnis und als Schuelerergebnis einsetzen
                if ( i.getSchuelerErgebnis() != null && (!(i.getSchuelerErgebnis() instanceof CalcString) || (i.getSchuelerErgebnis().toStringUnquoted().trim().length() != 0))) {
                    schuelerErgebnisse.put(sq.getAngabe().getName(), i.getSchuelerErgebnis());
                    // The same value also goes into the live variable hash, which is what
                    // getLoesung evaluates against for the following subquestions.
                    qVars.getVars().put(sq.getAngabe().getName(), i.getSchuelerErgebnis());
                }
                i.sq = sq.getAngabe().getName();
                res.subInfo.put(sq.getAngabe().getName(), i);
                // An error in the question's own definition is carried up to the question status
                // right away.
                if ( i.status == Score.ANGABEFEHLER_EH ) {
                    res.status = i.status;
                }
                // Plugin and boolean subquestions hand their HTML score text back to the answer
                // DTO so it can be shown next to the input.
                if ( sq.getAngabe().getMode() == SQMODE.PLUGIN || sq.getAngabe().getMode() == SQMODE.BOOLSCH) { // für Plugin-Aufgaben Score-Text übertragen
                    sq.getInput().setScoreText(i.getHtmlScoreInfo());
                }
            }
        }

        // Small rounding shortfalls are absorbed: with pts 3.0 and erg 2.99 the difference 0.01 is
        // below 0.015, so the full 3.0 is awarded.
        res.punkte  = pts-erg < 0.015 ? pts : erg;
        res.sollpunkte = pts;

        // The status is only recalculated when no definition error was reported; otherwise
        // ANGABEFEHLER_EH is kept.
        if (res.status == null  || res.status != Score.ANGABEFEHLER_EH) {
            // Strict questions: when no subquestion ended OK or MEHRFACHANTWORT_OK, anything under
            // 99% of the target points drops to 0. For example, 2.5 of 3 becomes 0.
            if (inp.getErgebnis().isStreng() && !res.subInfo.values().stream().anyMatch(i -> i.status == Score.MEHRFACHANTWORT_OK || i.status == Score.OK)) {
                if (res.punkte < 0.99d * res.sollpunkte)
                    res.punkte = 0.0d;
            }
            res.status = Score.OK;
            // Status follows the points: any target with zero achieved is FALSCH, less than the
            // target is TEILWEISE_OK, otherwise OK stays.
            if (pts > 0.0 && res.punkte == 0.0) {
                res.status = Score.FALSCH;
            } else if (pts > res.punkte) {
                res.status = Score.TEILWEISE_OK;
            }

            // When every subquestion is OK or MEHRFACHANTWORT_OK, the question counts as OK even
            // if a multiple-answer penalty lowered the points. With no subquestions at all,
            // allMatch is true and OK is set.
            if (res.subInfo.values().stream().allMatch(i -> Score.MEHRFACHANTWORT_OK.equals(i.status) || Score.OK.equals(i.status))) {
                res.status = Score.OK;
            }
        }

        // zuruecktransportieren falls 1.Fehler aufgetreten
        for ( ScoreInfoDto si: res.subInfo.values()) {
            // Final pass so that any subquestion with a definition error marks the whole question
            // with ANGABEFEHLER_EH, whatever the status checks above set.
            if ( si.getStatus() != null && si.getStatus() == Score.ANGABEFEHLER_EH ) {
                res.status = Score.ANGABEFEHLER_EH;
                break;
            }
        }

        return res;
    }

    /**
     * Scores one subquestion, scales points and target by korr, and writes soll, ist, origIst,
     * status and attempt count into the current answer DTO. When the test allows a penalty for
     * repeated answers, it also reduces the points based on how often a changed answer was
     * submitted, compared with the previous answer DTO.
     */
    public static ScoreInfoDto scoreSubquestion( InputSubQuestion sq, double korr, TestDetailDto td, QuestionVarHashInfo varsQuestion, TestEigenschaftsDto test ) {

        ScoreInfoDto ret = null;

        double grade = sq.getErgebnis().getGrade();
        String inp = getAnswerTextSubQuest(sq); // kann ""(nichts eingegeben) oder <null> (NotAnswered) sein!

        // Dispatches on the subquestion's SQMODE; for modes not handled there it returns a
        // NotScored result.
        ret = score(inp, td, varsQuestion, sq);
        sq.scored = ret.getStatus();

        // Example: grade 1.5 with korr 2 gives soll 3; a raw score of 0.75 gives ist 1.5.
        double soll = grade * korr;
        double ist = ret.getPunkte() * korr;
        ret.setPunkte(ist);
        ret.setSollpunkte(soll);

        //  TestAntwortSqDto statt InputAnswer
        TestAntwortSqDto tas = sq.getInput();
        TestAntwortSqDto tasOld = sq.getInputOld();
        tas.setSoll(soll);
        tas.setIst(ist);
        // origIst keeps the unpenalized points of this attempt; the penalty code below compares
        // against it to decide between OK and a multiple-answer status.
        tas.setOrigIst(ist);
        tas.setScored(ret.getStatus());
        // A subquestion worth nothing (soll 0 or below) is always marked NotScored, whatever the
        // scorer said.
        if (soll <= 0.0) tas.setScored(Score.NotScored);
        tas.setLehrerScored(false);

        // The attempt counter only increases when a non-empty answer differs from the previous one
        // after the "<n>" separators are removed. If reading or comparing the old answer throws,
        // for example because it is null, the attempt is counted as well.
        if ( !Cmd.isEmpty(inp) ) {
            try {
                String oldAnswer = getAnswerTextSubQuest(tasOld);
                if (oldAnswer != null) oldAnswer = oldAnswer.replaceAll("<n>","");
                if (!oldAnswer.equals(inp.replaceAll("<n>","")))
                    tas.setScoreAnzahl(tas.getScoreAnzahl() + 1);
            } catch( Exception e ) {
                tas.setScoreAnzahl(tas.getScoreAnzahl() + 1);
            }
        }


        // es liegt nun der errechnete Score vor -> Test auf Mulifachantworten
        // -> wurde Fehler abgezogen so bleiben ja,nein-Fragen trotzdem korrekt und bei freien Antworten zb 4/4 richtig
        //    wird der jetzige Score negativ (zB -70%) so bleiben die richtigen Punkte natürlich bestehen!
        if ( tas.getScoreAnzahl() < 2            )  return ret; // keine Mehrfachantworten also keine Richtigkeits-Punkteaenderung
        // Penalties need at least two counted attempts and the test-wide setting; otherwise the
        // unpenalized result is returned.
        if ( !test.isAbzugBeiMehrfachantwort() )    return ret; // Abzug bei Mehrfachantwort nicht erlaubt

        //  4.      Mehrfachantworten-Abzug (Faktor => auch Spezial-Felder auswerten ) ( letzte Score erkennen und aktueller Score )
        if (test.isAbzugBeiMehrfachantwort() && ist > 0. && tas.getScoreAnzahl() > 0) {

            // obligatorisches globales Feld abzug puruefen und mit Faktor und ev Spezialfeld sqfaktor im Objekt scoreinfo ueberschreiben
            String abzug = sq.getParent().getErgebnis().getAbzug();
            // A missing or blank deduction is treated as "0", which leads to no penalty below.
            if (abzug == null || abzug.trim().isEmpty()) abzug = "0"; // wird als prozentwert interpretiert

            double penalty;
            try {
                // The deduction string is parsed as a tolerance value and that fraction is the
                // penalty per extra attempt; a parse error means no penalty.
                penalty = new CalcToleranz(abzug).getToleranz();
            } catch( Exception e ) {
                penalty = 0.0d;
            }
            // A zero or negative penalty returns without touching the points, the score info text
            // or the previous answer DTO.
            if ( penalty <= 0.0d ) return ret; // kein Penalty

            //  nun die errechneten Punkte mit Abzugsprozent multiplizieren und eliminieren
            double proz = (tas.getScoreAnzahl() - 1) * penalty;
            if (proz > 1.0)
                proz = 1.0;
            if (proz < 0.0)
                proz = 0.0;

            // Previous values that were never set are treated as 0 so the comparisons below work.
            if ( tasOld.getIst() == null ) tasOld.setIst(0.0d);
            if ( tasOld.getOrigIst() == null ) tasOld.setOrigIst(0.0d);
            if ( tas.getSoll() == null ) tas.setSoll(0.0d);

            double orig = tasOld.getOrigIst();
            // orig is the better of the previous attempt's unpenalized and penalized points, which
            // is the baseline for counting gains.
            if ( orig < tasOld.getIst() ) orig = tasOld.getIst();

            // Only the gain over the baseline is reduced. Example: old ist 1, orig 1, new ist 2,
            // proz 0.5 gives 1 + (2-1)*0.5 = 1.5.
            if ( orig <= ist) { // ein weiteres richtiges Kreuz hat nur richtig-faktor
                ist = tasOld.getIst() + (ist - orig) * (1.0f - proz);
            } else {
                // A worse answer that is still not full is reduced as a whole, for example 1.0
                // with proz 0.5 becomes 0.5. A full answer keeps the full target.
                if ( ist < tas.getSoll() ) { // ein weiteres Falsch-Kreuz verringert nur noch mehr
                    ist = ist * (1.0f - proz);
                } else {
                    ist =  tas.getSoll(); // wenn die Frage dann voll richtig ist, bleibt sie voll richtig
                }
            }
            // Points are kept within 0..soll after the penalty.
            if (ist < 0) {
                ist = 0.0;
            }
            if (ist > soll) {
                ist = soll;
            }

            // Falls Antworten-Punkte korrigiert werden müssen -> Score anpassen:
            if ( penalty > 0.0 ) {
                // tas.getOrigIst() is this attempt's unpenalized points from above. If the penalty
                // removed nothing the status is OK; otherwise it becomes MEHRFACHANTWORT_OK when
                // the unpenalized answer was at least 99% of the target, else
                // MEHRFACHANTWORT_TW_RICHTIG, and the deduction is shown. With the example it
                // reads " (-50%)".
                if ( ist > tas.getOrigIst() * 0.99999) {
                    ret.setStatus(Score.OK);
                } else {
                    ret.setStatus((tas.getOrigIst() >= tas.getSoll()*0.99 ? Score.MEHRFACHANTWORT_OK : Score.MEHRFACHANTWORT_TW_RICHTIG ));
                    // Hinweis wg Mehrfachantworten: die Abzugsfaktoren
                    tas.setScoreInfo(String.format(" (-%.0f%%)",proz*100.));
                } // else
            } // if penalty > 0
            // Score in Eingabe vermerken
            tas.setScored(ret.getStatus());
            // The penalized points go into the answer DTO, while origIst keeps the unpenalized
            // value for the next attempt.
            tas.setIst(ist);
        }
        // mit vohandenem Infotext
        String sqInfo = tas.getScoreInfo();
        // Any deduction text is followed by a newline and then the scorer's HTML info.
        if ( sqInfo != null && !sqInfo.isEmpty() ) sqInfo += "\n";
        sqInfo += ret.getHtmlScoreInfo();
        tas.setScoreInfo(sqInfo);

        // The returned points equal the penalized value when a penalty applied, otherwise the
        // korr-scaled value from above.
        ret.setPunkte(ist); // errechnete Punkte aus Abweichungen setzen
        sq.scored = ret.getStatus(); // für InputAnswer-Objekt etwas durcheinander
        return ret;
    }


    /** wertet eine subquestion aus */
    public static ScoreInfoDto score(String inp, TestDetailDto td, QuestionVarHashInfo varsQuestion, InputSubQuestion sq) {
        // Scores the answer text of one subquestion at its unscaled grade, picking a method by
        // SQMODE. Returns null when the subquestion has no mode; korr scaling and penalties happen
        // in the caller.
        String serverEingabe = inp;
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CALCMODE.EQUALS);

        // Score
        ScoreInfoDto ret = null;
        SQMODE mode = sq.getAngabe().getMode();
        if (mode == null) {
            return null;
        }
        double grade = sq.getErgebnis().getGrade();
        switch (mode) {

            // Calculated-type modes: each defined answer is tried in order until one decides the
            // result.
            case MULTIPLECALC:
            case MULTIPLETEXT:
            case CALCULATED:
                // Achtung gibt es einxoptionalen Vergleich mit den Schueler-Ergebnis-Variablen -> nicht NULL bei Fehler
                ret = null;
                CalcErgebnis eingabewert = null;
                for (InputAnswer a : sq.getAnswers()) {
                    try
                    {
                        CalcToleranz toleranz = a.getErg().getToleranz();
                        CalcErgebnis wert = a.getErg().getErg();
                        String ausdruck = a.getErg().getText();

                        // nun spezial: Wenn eine Farbe von einer Vorgängeraufgabe abhängt, so ist der Wert mit den Nutzerdaten neu zu berechnen
                        // (Varhash !itemVars enthält die geänderten Userwerte !!! nicht die Werte in sq.getVars() )
                        boolean schuelerErgebnisseEinsetzen = false;
                        // Student results are only substituted when no dataset is named Q followed
                        // by one digit; the expression text is then checked by plain substring
                        // search for each stored student-result name.
                        if (!sq.getParent().getErgebnis().getLettoDatasetDefinitions().stream().anyMatch(ds -> ds.getName().matches("Q\\d"))) {
                            for (String vn : varsQuestion.getSchuelerErgebnisse().keySet()) {
                                if (a.getErg().getText().contains(vn)) {
                                    schuelerErgebnisseEinsetzen = true;
                                }
                            }
                        }
                        if (schuelerErgebnisseEinsetzen) {
                            ZielEinheit ze = new ZielEinheit();
                            try {
                                ze = a.getErg().getZielEinheit();
                            } catch (Exception e) {
                            }
                            // The expected value is recomputed from the live variables, which hold
                            // the student's earlier results. A result that is still not numeric is
                            // optimised fully with the answer's tolerance.
                            wert = getLoesung(varsQuestion.getVars(), ausdruck, ze, toleranz, sq.getParent());
                            if (!wert.isNumeric()) {
                                wert = wert.optimize(varsQuestion.getVars(), new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.EQUALS, toleranz, null));
                            }
                        }
                        // A missing or erroneous expected value ends scoring with ANGABEFEHLER_EH
                        // and 0 points when no substitution was involved; in the substituted case
                        // this answer is just skipped.
                        if (wert == null || wert instanceof CalcError) {
                            // schuelerErgebnisseEinsetzen ist ein Sonderfall - hier gibt es immer zumindest mehrere Mögliche Wert aus unterschiedlichen Vergleichen
                            // aber beim Fehler nicht abbrechen sonder nur abbrechen falls 1.Fall erfolglos war
                            if (!schuelerErgebnisseEinsetzen) {
                                return new ScoreInfoDto(eingabewert == null ? CalcErgebnis.parse(inp, cp) : eingabewert, new ZielEinheit(), 0d, grade, Score.ANGABEFEHLER_EH, a.getErg().getFeedback());
                            }
                            continue;
                        }

                        // The points available for this answer are grade times its fraction in
                        // percent. Example: grade 2 and fraction 50 give 1 point.
                        ScoreInfoDto info = scoreAnswer(sq, serverEingabe, wert, a.getErg().getEinheit(), grade * a.getErg().getFraction() / 100.0, toleranz);
                        eingabewert = info.getSchuelerErgebnis();
                        // Undecided results, and substituted comparisons earning at most 0.02
                        // points, go on to the next defined answer.
                        if (info.status == Score.NichtEntschieden || (schuelerErgebnisseEinsetzen && info.punkte <= 0.02)) {
                            //  Beim Varsvergleich nur wenn eine Teillösungsvergleich nicht OK -> wenn erstes Eliminierungsverfahren (0<>2 Ergebnispunkte) -> nächste
                        } else if (info.status == Score.EINHEITENFEHLER || info.status == Score.EINHEITENFEHLER_Lehrer || (info.status == Score.FALSCH_Lehrer && !schuelerErgebnisseEinsetzen)) {
                            // Unit errors, and a teacher-marked wrong answer when no substitution
                            // was used, are returned at once without looking at more answers.
                            return info;
                        } else {
                            ret = info;
                            ret.setHtmlScoreInfo(a.getErg().getFeedback());
                            // Thresholds are absolute points compared with the grade. Example:
                            // grade 2 needs more than 1.96 for OK; more than 0.02 is TEILWEISE_OK.
                            if (ret.punkte > 0.98 * grade) {
                                ret.status = Score.OK;
                            } else if (ret.punkte > 0.02) {
                                ret.status = Score.TEILWEISE_OK;
                            } else {
                                ret.status = Score.FALSCH;
                            }
                            ret.feedback = a.getErg().getFeedback();
                            return ret;
                        }
                    } catch (Exception ignore) {
                        continue;
                    }
                }

                // bei Sonderfall Wertevergleiche und da ohne Einheiten-Check hat nur der 1.Wert den Schülerwert -> nur Fehler, Punkte folgen ev. im 2.Beispiel
                try {
                    // When no answer decided, the last parsed student value is still stored under
                    // the subquestion name so that later subquestions can use it.
                    varsQuestion.getVars().put(sq.getAngabe().getName(), eingabewert);
                } catch (Exception ee) {
                }

                // The fallback is FALSCH with 0 points; if nothing was parsed, the raw input is
                // parsed with EQUALS mode to fill the student result.
                return new ScoreInfoDto(eingabewert == null ? CalcErgebnis.parse(inp, cp) : eingabewert, new ZielEinheit(), 0d, grade, Score.FALSCH);
            // Single choice: the answer whose trimmed text equals the first input gets its
            // fraction, truncated to an int; with no match the fraction is 0.
            case SINGLECHOICE:
                //       InputQuestion mit mehreren InputAnswer-Elementen
                //       das EIngabeobjekt hat genaueso viele TestAntwortDto-Elemente
                double proz = 0.0;
                String ans = "";
                try {
                    // If reading the input fails, ans stays "" and is compared against the answer
                    // texts like any other input.
                    ans = sq.getInput().getFirstAnswer().getInput();
                } catch (Exception ee) {
                } // falls nix eingegeben wurde, sonst hat getFirstAnswer nur den Defaultwert -1 !!!
                for (InputAnswer a : sq.getAnswers()) {
                    int erg = (int) a.getErg().getFraction();
                    if (a.getErg().getText().trim().equals(ans)) {
                        proz = (double) erg;
                        break;
                    }
                }
                return new ScoreInfoDto(new CalcString(serverEingabe), proz, grade);
            // Multiple choice: the fractions of all checked boxes are summed, each truncated to an
            // int. Example: fractions 50, 50 and -50 with the first and third checked give 0.
            case MULTICHOICE:
                //       InputQuestion mit mehreren InputAnswer-Elementen
                proz = 0.0;
                for (InputAnswer a : sq.getAnswers()) {
                    int erg = (int) a.getErg().getFraction();
                    // Strict difficulty: an unchecked box with a positive fraction or a checked
                    // box with fraction 0 sets the result to -100 and stops the loop.
                    if (sq.getErgebnis().getSchwierigkeit() == Schwierigkeit.Streng &&
                            (!a.getInput().isServerCB() && erg > 0 || a.getInput().isServerCB() && erg == 0)) {
                        // bei strenger Wertung muessen ALLE Fehler ausgeschlossen sein !
                        proz = -100.;
                        break;
                    } else {
                        proz += a.getInput().isServerCB() ? erg : 0.0;
                    }
                }
                return new ScoreInfoDto(new CalcString(serverEingabe), proz, grade);
            // Regular expressions: the first answer whose pattern matches the whole input returns
            // its fraction-based points; the status is OK above 98%, TEILWEISE_OK above 2%, else
            // FALSCH.
            case REGEXP:
                for (InputAnswer a : sq.getAnswers()) {
                    try {
                        double points = grade * a.getErg().getFraction() / 100.0;
                        Score sc;
                        if (a.getErg().getFraction() > 98.0) {
                            sc = Score.OK;
                        } else {
                            if (a.getErg().getFraction() > 2.0) {
                                sc = Score.TEILWEISE_OK;
                            } else {
                                sc = Score.FALSCH;
                            }
                        }
                        ZielEinheit ze;
                        try {
                            ze = new ZielEinheit(a.getErg().getEinheit());
                        } catch (Exception e) {
                            ze = new ZielEinheit();
                        }
                        String loesung = a.getErg().getText();
                        // Runs of whitespace in the input collapse to single spaces before
                        // matching, and the collapsed text is used for all later answers.
                        serverEingabe = serverEingabe.trim().replaceAll("\\s+", " ");
                        Matcher m;
                        // A forced, normal unit setting means a case-sensitive match of the raw
                        // pattern. Otherwise umlauts and ß also accept their two-letter spellings,
                        // for example "Müller" also matches "Mueller", and case is ignored.
                        if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE && ze.getMode() == ZielEinheit.MODE.NORMAL) {
                            m = Pattern.compile("^" + loesung + "$", Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS).matcher(serverEingabe);
                        } else {
                            loesung = loesung.replaceAll("[üÜ]", "(ü|(ue))").replaceAll("[äÄ]", "(ä|(ae))").replaceAll("[öÖ]", "(ö|(oe))").replaceAll("ß", "(ß|(sz)|(ss))");
                            m = Pattern.compile("^" + loesung + "$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS).matcher(serverEingabe);
                        }
                        if (m.find()) {
                            return new ScoreInfoDto(new CalcString(serverEingabe), new ZielEinheit(), points, points, sc);
                        }
                    } catch (Exception ignore) { }
                }
                // When no pattern matches, or every pattern throws, the result is FALSCH with 0 of
                // the grade points.
                return new ScoreInfoDto(new CalcString(inp), new ZielEinheit(), 0d, grade, Score.FALSCH);
            // Plugin answers: the plugin scores each answer with that answer's share of the grade,
            // and its student result is stored under the subquestion name.
            case PLUGIN:
                for (InputAnswer a : sq.getAnswers()) {
                    try {
                        CalcToleranz toleranz = a.getErg().getToleranz();
                        LettoPlugin lpi = getPlugin(sq);
                        PluginDto pluginDto = sq.getAngabe().getPluginDto();
                        PluginAnswerDto pluginAnswerDto = a.toPluginAnswerDto(lpi.isAllowJson());
                        ScoreInfoDto info = lpi.score(pluginDto, serverEingabe, toleranz, varsQuestion, pluginAnswerDto,grade * a.getErg().getFraction() / 100.0);
                        try {
                            varsQuestion.getVars().put(sq.getAngabe().getName(), info.getSchuelerErgebnis());
                        } catch (Exception ignore) {
                        }
                        if (info.status == Score.NichtEntschieden) {
                            continue;
                        } else {
                            ret = info;
                            // The plugin's status is replaced by one derived from points, with the
                            // same thresholds as calculated answers. A result classed FALSCH is
                            // kept in ret while the remaining answers are still tried.
                            if (ret.punkte > 0.98 * grade) {
                                ret.status = Score.OK;
                            } else if (ret.punkte > 0.02) {
                                ret.status = Score.TEILWEISE_OK;
                            } else {
                                ret.status = Score.FALSCH;
                            }
                            if (info.status != Score.FALSCH) return ret;
                        }
                    } catch (Exception ee) {
                        // A failing plugin call records a FALSCH result but the loop goes on, so a
                        // later answer can still replace it.
                        ret = new ScoreInfoDto(new CalcString(inp), new ZielEinheit(), 0d, grade, Score.FALSCH);
                    }
                }
                if (ret != null) return ret;
                return new ScoreInfoDto(new CalcString(inp), new ZielEinheit(), 0d, grade, Score.FALSCH);
            // Text answers: the input (null treated as "") is whitespace-normalised and stored as
            // a plain string variable before it is compared.
            case TEXT:
                serverEingabe = serverEingabe == null ? "" : serverEingabe.trim().replaceAll("\\s+", " ");
                try {
                    varsQuestion.getVars().put(sq.getAngabe().getName(), serverEingabe);
                } catch (Exception ee) {
                }
                boolean hasLoesung = false;
                // First pass: exact comparison against each solution after whitespace
                // normalisation and XML unescaping.
                for (InputAnswer a : sq.getAnswers()) {
                    double points = grade * a.getErg().getFraction() / 100.0;
                    Score sc;
                    if (a.getErg().getFraction() > 98.0) {
                        sc = Score.OK;
                    } else {
                        if (a.getErg().getFraction() > 2.0) {
                            sc = Score.TEILWEISE_OK;
                        } else {
                            sc = Score.FALSCH;
                        }
                    }
                    String loesung = a.getErg().getText().trim().replaceAll("\\s+", " ");
                    // Doppelanführungszeichen usw weg evtl. aus CDATA-Block und convertieren
                    loesung = HTMLtool.XMLToString(loesung);
                    // hasLoesung records whether any answer has non-empty solution text; without
                    // one the subquestion is reported NotScored instead of FALSCH.
                    if (loesung.length() > 0) {
                        hasLoesung = true;
                        if (serverEingabe.equals(loesung)) {
                            return new ScoreInfoDto(new CalcString(serverEingabe), new ZielEinheit(), points, grade, sc);
                        }
                    }
                }
                // Second pass on the solution text without XML unescaping: the match ignores case
                // unless the unit setting is forced and normal. Drag-and-drop cloze gaps always
                // force the match.
                for (InputAnswer a : sq.getAnswers()) {
                    double points = grade * a.getErg().getFraction() / 100.0;
                    Score sc;
                    if (a.getErg().getFraction() > 98.0) {
                        sc = Score.OK;
                    } else {
                        if (a.getErg().getFraction() > 2.0) {
                            sc = Score.TEILWEISE_OK;
                        } else {
                            sc = Score.FALSCH;
                        }
                    }
                    ZielEinheit ze;
                    try {
                        ze = new ZielEinheit(a.getErg().getEinheit());
                    } catch (Exception e) {
                        ze = new ZielEinheit();
                    }
                    String loesung = a.getErg().getText().trim().replaceAll("\\s+", " ");
                    if (sq.getParent().getAngabe().getQuestionType() == QuestionType.MoodleCloze &&
                            sq.getParent().getAngabe().getSingle() == LueckentextMode.DragAndDrop) {
                        ze.setForce(ZielEinheit.FORCEMODE.FORCE);
                    }
                    if (loesung.length() > 0) {
                        // A forced mode, or an input that differs even ignoring case, needs an
                        // exact match; otherwise a case-only difference is accepted. Example:
                        // "Berlin" matches "berlin" only when not forced.
                        if (ze.getForce() == ZielEinheit.FORCEMODE.FORCE && ze.getMode() == ZielEinheit.MODE.NORMAL || !serverEingabe.equalsIgnoreCase(loesung)) {
                            if (serverEingabe.equals(loesung)) {
                                return new ScoreInfoDto(new CalcString(serverEingabe), new ZielEinheit(), points, grade, sc);
                            }
                        } else {
                            return new ScoreInfoDto(new CalcString(serverEingabe), new ZielEinheit(), points, grade, sc);
                        }
                    }
                }
                if (hasLoesung) {
                    return new ScoreInfoDto(new CalcString(inp), new ZielEinheit(), 0d, grade, Score.FALSCH);
                } else {
                    return new ScoreInfoDto(new CalcString(inp), new ZielEinheit(), 0d, grade, Score.NotScored);
                }
            // Boolean conditions: each answer's expression is evaluated with the current
            // variables, which include the student's results. The first one that yields true
            // decides the points.
            case BOOLSCH:
                // TODO - Fehlende Konstanten ausschliessen
                for (InputAnswer a : sq.getAnswers()) {
                    try {
                        CalcToleranz toleranz = a.getErg().getToleranz();
                        String ausdruck = a.getErg().getText();
                        ZielEinheit ze = new ZielEinheit();
                        CalcToleranz tol = a.getErg().getToleranz();
                        CalcErgebnis wert = wert = getLoesung(varsQuestion.getVars(), ausdruck, ze, tol, sq.getParent());
                        if (!wert.isNumeric()) {
                            wert = wert.optimize(varsQuestion.getVars(), new CalcParams(ZielEinheit.OPTMODE.FULL, CALCMODE.EQUALS, toleranz, null));
                        }
                        ScoreInfoDto info = new ScoreInfoDto(wert, new ZielEinheit("symbolic"), 0d, grade, Score.FALSCH);
                        // mit vohandenem Infotext
                        String scinfo = a.getHtml().getHtmlAnswer();
                        // When the answer has blank HTML text, the first answer's HTML text is
                        // used as the score info.
                        if (scinfo.trim().length() == 0) {
                            scinfo = sq.getAnswers().get(0).getHtml().getHtmlAnswer();
                        }
                        info.setHtmlScoreInfo(scinfo);

                        if (wert instanceof CalcBoolean && ((CalcBoolean) wert).toBoolean()) {
                            info.punkte = grade * a.getErg().getFraction() / 100.0;
                            // Points are grade times fraction in percent; fractions under 95 give
                            // TEILWEISE_OK. Example: fraction 50 with grade 2 gives 1 point.
                            info.status = a.getErg().getFraction() < 95.0 ? Score.TEILWEISE_OK : Score.OK;
                            ret = info;
                            break;
                        }
                    } catch (Exception ignore) { }
                }
                // With no true condition the result is FALSCH with 0 points; an empty info text is
                // then replaced by the first defined answer's HTML.
                if ( ret == null )
                    ret = new ScoreInfoDto(null,0d,Score.FALSCH);
                if ( ret.getHtmlScoreInfo().isEmpty() ) ret.setHtmlScoreInfo(sq.getAngabe().getAnswers().get(0).getHtmlAnswer());
                return ret;
            // Free text and image answers are never scored automatically.
            case FREITEXT:
            case IMAGE:
                return new ScoreInfoDto(null, 0.0, Score.NotScored);
            // Sliders always receive the full grade with status OK.
            case SCHIEBER:
                return new ScoreInfoDto(null, sq.getErgebnis().getGrade(), Score.OK);
            // Matching: each pair is worth 1/anz, where anz counts answers with both answer and
            // text HTML set. A stored answer whose short answer and text both equal the student's
            // pair is a correct match.
            case ZUORDNUNG:
                int k = 0;
                int anzLeft = sq.getMatchingInfos().getLeft().size();
                long anz = sq.getAnswers().stream().filter(a -> !Cmd.isEmpty(a.getHtml().getHtmlAnswer()) && !Cmd.isEmpty(a.getHtml().getHtmlText())).count();
                double pts = 1.0/ anz;
                double erg = 0.0;

                for (InputAnswer a : sq.getMatchingInfos().getAnswered()) {
                    String input = a.getInput().getInput();
                    if (sq.getAngabe().getAnswers().stream().anyMatch(a1 -> a1.getShortAnswer().equals(input) && a1.getHtmlText().equals(a.getHtmlText()))) {
                        erg += pts;
                    } else {
                        Schwierigkeit schw = a.getParent().getErgebnis().getSchwierigkeit();
                        if (schw == null) schw = Schwierigkeit.Normal;
                        // A wrong pair subtracts one share under Normal difficulty (the default
                        // when none is set), and under Streng it subtracts 10000, which drives the
                        // total below zero.
                        switch (schw) {
                            case Normal:
                                erg -= pts;
                                break;
                            case Mild:
                                erg -= k * pts;
                                break;
                            case Streng:
                                erg -= 10_000.0;
                                break;
                        }
                    }
                }

                // Example: 4 pairs, 3 right and 1 wrong under Normal give 0.75 - 0.25 = 0.5, so
                // 50%. Negative totals become 0%, and strict matching needs at least 99%.
                proz = erg > 0.0 ? 100.0 * erg : 0.0;
                if (sq.getErgebnis().getSchwierigkeit() == Schwierigkeit.Streng && proz < 99) {
                    proz = 0.0;
                }

                return new ScoreInfoDto(null, proz, grade);

            // Any other mode is NotScored with 0 points.
            default:
                return new ScoreInfoDto(null, 0d, Score.NotScored);
        }
    }

    /** ergibt einen Wert aus Ausdruck (Loesung) wobei es sich hier auch um subquestions handeln kann */
    static public CalcErgebnis getLoesung(VarHash ds, String loesung, ZielEinheit zielEinheit, CalcToleranz toleranz, InputQuestion q) {
        // Evaluates a solution expression with the dataset variables and the question's global
        // constants, checks the result against the target unit mode, and returns it tagged with
        // that ZielEinheit. Calculation failures become a CalcError instead of an exception.
        CalcErgebnis erg = null;

        CalcParams cp = new CalcParams(zielEinheit.calcOptmodeLoesung(), CALCMODE.LOESUNG, toleranz, null, true,q.getErgebnis().isUseSymbolicMode());

        Object o;

        try {

            // Question variables matching Q plus digits are copied in separately because the
            // unit's variable set may not contain them. Existing keys are not overwritten.
            VarHash vars = zielEinheit.getVars(ds);

            // anscheinend sind die Fragen-Variablen Qx nicht in den Übergebenen Dataset enthalten, da
            // diese in einem persistenten Programm ev. später erst von anderen Aufgaben eingetragen werden
            // mit Aenderung muessen diese beim Anlegen des VarHash eingetragen werden !

            for (String key : ds.keySet()) {
                if (key.matches("^Q\\d+$") && !vars.containsKey(key)) {
                    vars.putGet(ds, key);
                }
            }

            vars.addHashtableCalcErgebnis(q.getErgebnis().getMaximaConst()); // globale Var aufnehmen

            // Symbolic mode is enabled either by a search pattern on the unit or by the question's
            // own flag.
            cp = cp.setVars(vars);
            cp = cp.setSymbolicMode(zielEinheit.isSuchMuster() || q.getErgebnis().isUseSymbolicMode());

            o = ParserCache.getCache().calculate(loesung, vars, cp);

        } catch( Exception e ) {
            // Any exception in variable setup or parsing is turned into a calculation error
            // carrying the exception message.
            o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,e.getMessage());
        }

        LettoTimer.checkInterrupt();

        // Each unit mode limits the result type. Integer modes (IP, LONG, HEX, BIN) need a
        // CalcLong; RATIONAL also allows a CalcRational; FLOAT needs a number without unit; NORMAL
        // only rejects null; EINHEIT needs a number.
        switch (zielEinheit.getMode()) {
            case IP:
            case LONG:
            case HEX:
            case BIN:
                if ( o == null || !(o instanceof CalcLong)) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Im Einheiten Mode "+zielEinheit.getMode()+" muss das Ergebnis eine Ganzzahl sein!");
                }
                break;
            case RATIONAL:
                if ( o == null || (!(o instanceof CalcLong) && !(o instanceof CalcRational)) ) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Im Einheiten Mode "+zielEinheit.getMode()+" muss das Ergebnis eine Ganzzahl oder ein Bruch von Ganzzahlen sein!");
                }
                break;
            // Colours need a real number and are reduced to a CalcDouble; complex values are
            // rejected.
            case COLOR:
                if ( o == null || !(o instanceof CalcNumerical)) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Ergebnis ist nicht als Farbcode interpretierbar!");
                } else {
                    if ( o instanceof  CalcComplexEinheit || o instanceof CalcComplex )
                        o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "komplexe Zahl ist nicht als Farbcode interpretierbar!");
                    else
                        o = new CalcDouble(((CalcErgebnis) o).toDouble());
                }
                break;

            case FLOAT:
                if ( !(o instanceof CalcNumerical)) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                if ( o instanceof CalcPhysical) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert ohne Einheit sein!");
                }
                break;
            case NORMAL:
                if ( o == null) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                break;
            case EINHEIT:
                if ( !(o instanceof CalcNumerical)) {
                    o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Das Ergebnis muss ein Zahlenwert sein!");
                }
                break;
            default:
                break;
        }

        // Bei Suchmuster müssen wir nochmals aufrufen und den Suchstring als Konstante übergeben
        // damit das ereignis nicht zu früh gekappt wird
        // in den letzten Versuchen wurde das Ergebnis evtl. durch das Vereinfachen reduziert,
        //  damit funktioniert dann das Suchmuster nicht mehr
        // (Fakultät kürzen, null oder eins bei Exponenten vereinfachen durch CalcPotenz....
        if  (zielEinheit.isSuchMuster() && !zielEinheit.testSchuelereingabeSuchmuster(((CalcErgebnis) o).toString()) ) {
            // When the result no longer fits the search pattern, it is recalculated once with the
            // unit's variables and the global constants, without the extra Q variables. A second
            // mismatch yields a MUSTERFEHLER showing result and pattern.
            try {
                VarHash vars = zielEinheit.getVars(ds);

                vars.addHashtableCalcErgebnis(q.getErgebnis().getMaximaConst()); // globale Var aufnehmen

                o = ParserCache.getCache().calculate(loesung, vars, cp);
                if (!zielEinheit.testSchuelereingabeSuchmuster(((CalcErgebnis) o).toString()))
                    o = new CalcError(CalcError.Fehler.MUSTERFEHLER, ((CalcErgebnis) o).toString() + "<->" + zielEinheit.calcSuchmuster());
            } catch( Exception e ) {
                o = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,e.getMessage());
            }
        }

        // Dataset definitions are added to the unit before it is attached, so formatting of the
        // result can use them.
        zielEinheit.addDatasets(q.getErgebnis().getLettoDatasetDefinitions());

        erg = ((CalcErgebnis) o).setZielEinheit(zielEinheit);

        return erg;
    }


    /** Bewertet eine Subquestion im Vergleich zum wert und der Zieleinheit
     *  Ergebnis der Gesammtprozent abhaengig von den Abweichungen in den Teilen
     **/
    public static ScoreInfoDto scoreAnswer(InputSubQuestion sq, String serverEingabeString, CalcErgebnis wert, String einheit, double points, CalcToleranz toleranz) {

        // Parses the student's text against the expected value using the teacher's unit string,
        // then scores it. Any exception, such as an unparsable unit string, gives
        // EINHEITENFEHLER_Lehrer with 0 points.
        ZielEinheit ze = new ZielEinheit();

        ScoreInfoDto info;

        try  {
            ze = new ZielEinheit(einheit);
            CalcErgebnis  eingabeErgebnis = parseAnswer(sq, serverEingabeString, wert, ze, false);
            info = scoreAnswer(sq, serverEingabeString, eingabeErgebnis, wert, ze, points, toleranz);
        } catch ( Exception e ) {
            info =  new ScoreInfoDto(new CalcString(serverEingabeString), new ZielEinheit(), 0d, points, Score.EINHEITENFEHLER_Lehrer);
        }

        return info;
    }

    /** Bewertet eine Subquestion im Vergleich zum wert und der Zieleinheit
     *  Ergebnis der Gesammtprozent abhaengig von den Abweichungen in den Teilen
     **/
    public static ScoreInfoDto scoreAnswer(InputSubQuestion sq, String serverEingabeString, CalcErgebnis serverEingabe, CalcErgebnis wert, ZielEinheit ze,
                                          double points, CalcToleranz toleranz)
    {
        // Delegates to ScoreTools, passing the question's unit penalty and its symbolic-mode flag.
        ScoreInfoDto dto = ScoreTools.scoreAnswer( serverEingabeString, serverEingabe, wert, ze, points, toleranz, null,
                sq.getParent().getErgebnis().getUnitPenalty(), sq.getParent().getErgebnis().isUseSymbolicMode() );
        return dto;
    }

    /**
     * The subquestion argument is not used; parsing depends only on the input, the expected value,
     * the unit and the preview flag.
     */
    public static CalcErgebnis parseAnswer(InputSubQuestion sq, String serverEingabe, CalcErgebnis wert, ZielEinheit ze, boolean vorschau)
    {
        return ScoreTools.parseAnswer(serverEingabe, wert, ze, vorschau, null);
    }

    /** besorge ein zu SubQuestion gehoeriges Plugin */
    public static LettoPlugin getPlugin( InputSubQuestion sq ) {
        // The plugin comes straight from the subquestion's definition.
        return sq.getAngabe().getPlugin();
    }

    /** getAnswerText für eine SubQuestion */
    public static String getAnswerTextSubQuest(InputSubQuestion sq) {
        // Builds the answer text of a subquestion from its current inputs, with "<n>" between
        // parts. "" means nothing was entered; the last branch may also return null when the first
        // input is null.
        InputQuestion q = sq.getParent();
        SQMODE mode = sq.getAngabe().getMode();
        // Calculated-multi questions join every input, nulls included, with no empty check.
        // Example: "3<n>4".
        if ( q != null && q.getAngabe().getQuestionType() == QuestionType.MoodleCalculated_Multi) {
            StringBuilder sb = new StringBuilder();
            for (InputAnswer a : sq.getAnswers()) {
                if (sb.length() > 0) {
                    sb.append("<n>");
                }
                sb.append(a.getInput().getInput());
            }
            return sb.toString();
        } else if (mode == SQMODE.ZUORDNUNG) {
            StringBuilder s = new StringBuilder();

            int i = 0;
            boolean answerd = false;
            // Matching joins the left-hand inputs and appends ":Rf:" with the left and right
            // orders. If every input is empty the result is "".
            for (InputAnswer an : sq.getMatchingInfo().getLeftUnsorted()) {
                if (i > 0) s.append("<n>");
                String ans = an.getInput().getInput();
                if (ans != null && !ans.isEmpty()) answerd = true;
                s.append(ans);
                i++;
            }
            if (!answerd) return "";
            return s.toString() + ":Rf:" + Arrays.toString(sq.getReihenfolgeLinks()) + Arrays.toString(sq.getReihenfolgeRechts());
        } else if (mode == SQMODE.MULTIPLECALC || mode == SQMODE.MULTIPLETEXT) {
            StringBuilder s = new StringBuilder();
            boolean empty = true;
            // Multiple calculated or text answers give "" only when every input is empty;
            // otherwise all inputs are joined.
            for (InputAnswer a : sq.getAnswers()) {
                if (a.getInput().getInput() != null && !a.getInput().getInput().isEmpty()) {
                    empty = false;
                    break;
                }
            }
            for (InputAnswer a : sq.getAnswers()) {
                if (s.length() > 0) {
                    s.append("<n>");
                }
                s.append(a.getInput().getInput());
            }
            if (empty) {
                return "";
            } else {
                return s.toString();
            }

        } else {
            // Multiple choice is encoded as one flag per box. Example: checked, unchecked, checked
            // gives "1<n>0<n>1"; with nothing checked the result is "".
            if (mode == SQMODE.MULTICHOICE) {
                StringBuilder s = new StringBuilder();
                boolean empty = true;
                for (InputAnswer a : sq.getAnswers()) {
                    if (a.getInput().isServerCB()) {
                        empty = false;
                        break;
                    }
                }
                for (InputAnswer a : sq.getAnswers()) {
                    if (a.getInput().isServerCB()) {
                        empty = false;
                    }
                    if (s.length() > 0) {
                        s.append("<n>");
                    }
                    s.append(a.getInput().isServerCB() ? 1 : 0);
                }
                if (empty) {
                    return "";
                } else {
                    return s.toString();
                }
            } else {
                // Matrixeingaben
                if ( sq.getAngabe().getMatrixInp() != null) {
                    // Matrix inputs are first serialised into the first answer's input, so the
                    // text returned below is the matrix string.
                    sq.getAnswers().get(0).getInput().setInput(matrixInputToString(sq));
                }
                // text
                try {
                    return sq.getAnswers().get(0).getInput().getInput();
                } catch( Exception e ) {
                    return "";
                }
            }
        }
    }

    /** getAnswerText für eine SubQuestion */
    public static String getAnswerTextSubQuest(TestAntwortSqDto sq) {
        // Joins the stored inputs of a saved subquestion answer with "<n>"; returns "" when every
        // input is empty.
        sq.getParent();
        StringBuilder sb = new StringBuilder();
        boolean allEmpty = true;
        int i = 0;
        for( TestAnswerDetailDto a: sq.getAntworten()) {
            if (i++ > 0) {
                sb.append("<n>");
            }
            if ( !Cmd.isEmpty(a.getInput())) allEmpty = false;
            sb.append(a.getInput());
        }
        return allEmpty ? "" : sb.toString();
    }

    /** getAnswerText für question */
    public static String getAnswerText(TestAntwortDto a) {
        // Joins the answer text of every subquestion entry with a non-empty name using "<c>" and
        // prefixes "inp:". Example: "inp:3<c>1<n>0". With no such entries it returns "".
        boolean empty = true;
        String erg = a.getSqAntworten().stream().filter(sq -> !Cmd.isEmpty(sq.getSq())).map(sq -> getAnswerTextSubQuest(sq)).collect(Collectors.joining("<c>"));
        if ( erg.length() == 0 ) return "";
        return "inp:"+ erg.trim();
    }

    /** isPluginjSF */
    // TODO sq.getAngabe().getParams() erkennen JSF
    public static boolean isPluginJSF(InputSubQuestion isq) {
        // Always returns false.
        return false;
    }

    // TODO Eingabetechnik Matrizen
    public static String matrixInputToString( InputSubQuestion sq ) {
        // Serialises the matrix as nested brackets. Example: rows [1,2] and [3,4] become
        // "[[1,2],[3,4]]". A missing matrix gives "".
        List<List<Value>> matrixInp = sq.getAngabe().getMatrixInp();
        if ( matrixInp == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for(List<Value> line:matrixInp) {
            if ( sb.length()>0 )
                sb.append(",");
            else
                sb.append("[");
            StringBuilder l = new StringBuilder();
            for (Value el:line ) {
                if ( l.length()> 0 )
                    l.append(",");
                else
                    l.append("[");
                l.append(el.getVal());
            }
            l.append("]");
            sb.append(l);
        }
        sb.append("]");
        return sb.toString();
    }

    // TODO Abfrage der Eingabe
    public static String getUserInput(InputSubQuestion sq, TestAntwortSqDto tas) {

        // Takes the first stored answer, splits it at "<c>" and returns the part at this
        // subquestion's position in its parent's list. A missing input, null text or a position
        // past the end gives "".
        if (sq.getInput() == null) return "";
        String answerText = tas.getFirstAnswer().getInput();
        if ( answerText == null ) return "";
        String[] erg = answerText.split("<c>");
        int pos = sq.getParent().getSubQuestions().indexOf(sq);
        if (  pos < erg.length )
            return  erg[pos];
        else
            return "";
    }

    /**  gibt je nach Frageart einen String für die Ergebnisse zurück TODO nicht numerische Ausdrücke durch Tex$ maskieren */
    public static List<String> getErgTexte(InputSubQuestion sq) {

        // Lists display texts for the expected answers, with duplicates removed by string
        // equality.
        List<String> ret = new ArrayList<>();
        SQMODE mode = sq.getAngabe().getMode();

        for(InputAnswer a:sq.getAnswers()) {
            String txt="";
            try {
                // Calculated, slider and text modes render the expected value as TeX in its unit.
                // Complex values appear twice, in cartesian and polar-degree form, separated by ";
                // ". A null value ends the list early.
                if ( mode == SQMODE.CALCULATED || mode == SQMODE.SCHIEBER || mode == SQMODE.TEXT ) {
                    CalcErgebnis erg = a.getErg().getErg();
                    if ( erg == null ) return ret;
                    ZielEinheit ze = new ZielEinheit(a.getErg().getEinheit());
                    ze.addDatasets(sq.getParent().getErgebnis().getLettoDatasetDefinitions());
                    if ( erg instanceof CalcComplex ) {
                        ze.setComplexMode(ZielEinheit.COMPLEXMODE.kart);
                        txt = "$" + erg.toTex(ze) + "$";
                        ze.setComplexMode(ZielEinheit.COMPLEXMODE.poldeg);
                        txt += "; $" + erg.toTex(ze) + "$";
                    } else {
                        txt = "$" + erg.toTex(ze) + "$";
                    }
                } else if ( mode == SQMODE.SINGLECHOICE ) {
                    // Single choice only shows the text of answers with a fraction above 99.99;
                    // the others add "" once.
                    if ( a.getErg().getFraction() > 99.99)
                        txt = a.getErg().getText();
                } else {
                    // Bei MultipleAnswer unterschiedliche Darstellung je nach Faktor
                    double proz = 0.0;
                    // Other modes pick the HTML of the highest-fraction answer, the later one on
                    // ties. The result is the same for every outer answer, so deduplication leaves
                    // one entry.
                    for (InputAnswer ans: sq.getAnswers()) {
                        txt = ans.getErg().getFraction() >= proz ? ans.getHtml().getHtmlAnswer() : txt;
                        proz = ans.getErg().getFraction() > proz ? ans.getErg().getFraction()   : proz;
                    }
                }
            } catch( Exception ignore ) {}
            if ( !ret.contains(txt) ) { // mehrfache übernimmt nur 1mal
                ret.add(txt);
            }
        }
        return ret;
    }

}
