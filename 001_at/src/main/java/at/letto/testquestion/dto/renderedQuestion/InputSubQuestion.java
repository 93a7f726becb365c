/*
 * Wraps one rendered subquestion by pairing its display data (angabe) with the student's entries
 * (input) index by index into InputAnswer objects. It adds answer ordering, reset, matching
 * feedback, correct-solution text and a TeX preview of entries on top of that pairing. The answers
 * list is built only when the constructor receives an input; otherwise it returns early. Matching
 * data is cached in matchingInfos and is set back to null whenever entries are cleared, as
 * deleteZuordnung and resetSubQuestion do. Scoring texts, matching computations and parsing are
 * handed to ScoreService, MatchingService and ScoreTools.
 */
package at.letto.testquestion.dto.renderedQuestion;

import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.ScoreTools;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.plugins.enums.InputElement;
import at.letto.testquestion.dto.renderedQuestion.erg.ErgSubquestionDto;
import at.letto.testquestion.dto.renderedQuestion.html.AnswerHtmlDTO;
import at.letto.testquestion.dto.renderedQuestion.html.SubQuestionHtmlDTO;
import at.letto.testquestion.service.MatchingService;
import at.letto.tests.service.ScoreService;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Score;
import at.letto.tools.tex.Tex;

import daten.moodle.ScoreInfo;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@Getter
@Setter
public class InputSubQuestion {

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private InputQuestion parent;
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // mein Feedback im einzelnen Punkte
    public Score scored = Score.NotScored;

    /**
     * Lombok also generates getMatchingInfos(), which returns this raw cache, possibly null,
     * without computing it, whereas getMatchingInfo() fills it first.
     */
    private MatchingInfo matchingInfos = null;

    // die Angabe für die Subquestion
    private SubQuestionHtmlDTO angabe;

    // 1.)) wenn Question noch nicht abgeschickt wird, hier die eingaben
    private TestAntwortSqDto input;

    // Kopie der Eingabe input zum Zeitpunkt der Erzeugung
    private TestAntwortSqDto inputOld;

    // 2.)) wenn Prüfung auf server geschickt ist!
    private ErgSubquestionDto ergebnis;

    // Antworten der Subquestion
    private List<InputAnswer> answers;

    //falls antworten gemischt werden müssen die Reihenfolgen gespeichert werden!
    protected int[] reihenfolgeLinks;
    private int[] reihenfolgeRechts;

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public MatchingInfo getMatchingInfo() {
        // Computed once through MatchingService and reused until a change to the entries sets the
        // field back to null.
        matchingInfos = (matchingInfos != null) ? matchingInfos : MatchingService.getMatchingInfos(this);
        return matchingInfos;
    }

    public InputSubQuestion(InputQuestion parent) {
        this.parent = parent;
    }

    public InputSubQuestion(SubQuestionHtmlDTO angabe, TestAntwortSqDto input, InputQuestion parent) {
        this.parent = parent;
        this.angabe = angabe;
        this.input = input;
        // Without an input there is nothing to pair, so inputOld and answers stay null.
        if(input==null) return;
        // The clone is taken before the padding below, so inputOld holds the entries as they were
        // delivered.
        this.inputOld = input.clone();

        // A positive diff means the display has more answers than stored entries, e.g. 4 answers
        // and 2 entries give diff 2, and two empty TestAnswerDetailDto are appended so every index
        // below has a partner.
        int diff = angabe.getAnswers().size()- input.getAntworten().size();
        if(diff>0) {
            for (int i = 0; i < diff; i++)
                input.getAntworten().add(new TestAnswerDetailDto());
        } else {
            for (int i = 0; i < diff; i++)
                angabe.getAnswers().add(new AnswerHtmlDTO());
        }

        this.answers = new Vector<InputAnswer>();

        // Display answer i is paired with entry i and the count follows angabe, so entries beyond
        // the display's answer count get no InputAnswer.
        for (int i = 0; i < angabe.getAnswers().size(); i++) {
            answers.add(new InputAnswer(angabe.getAnswers().get(i), input.getAntworten().get(i),this));
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    //im gemischten Fall die korrekt Reihenfolge setzen
    public List<InputAnswer> getAnswersSorted() {
        // With shuffling, checkReihenfolge is called with the answer count and the order then held
        // in reihenfolgeLinks is applied; without shuffling the order is cleared so the stored
        // order is returned.
        if (getAngabe().getAntwortenMischen() != AntwortenMischen.Nicht_mischen) {
            MatchingService.checkReihenfolge(this, angabe.getAnswers().size(), 0);
        } else reihenfolgeLinks = null;
        return getAnswersSorted(answers, reihenfolgeLinks);
    }

    //für die Angabe in der richtigen Vorgegeben Reihenfolge als List holen
    public List<InputAnswer> getAnswersSorted(List<InputAnswer> toSort, int[] reihenfolge) {
        // The list is returned unchanged when no order exists or its length differs, so an order
        // built for a different answer count is not applied.
        if (reihenfolge == null || toSort == null || toSort.size() != reihenfolge.length) return toSort;
        List<InputAnswer> ans = new ArrayList<>();
        // Position i receives toSort[reihenfolge[i]]: with answers A, B, C and order {2, 0, 1} the
        // result is C, A, B.
        for (int i = 0; i < toSort.size(); i++) {
            InputAnswer a = toSort.get(reihenfolge[i]);
            ans.add(a);
        }
        return ans;
    }

    //von irgendeiner Antwort des Expertenmodus den HTML-Text des Eingabefeldes besorgen!
    public String loadAnswerHtml(String inp) {
        // The first display answer whose short answer equals inp supplies its HTML; empty input or
        // no match gives an empty string.
        if (inp == null || inp.isEmpty()) return "";
        // in der Expertenauswahl suchen
        return angabe.getAnswers().stream()
                .filter(a -> a.getShortAnswer().equals(inp))
                .map(a -> a.getHtmlAnswer())
                .findFirst()
                .orElse("");
    }

    public void deleteZuordnung(InputAnswer a) {
        // Clearing the text changes the assignments, so the cached matching data is dropped and
        // recomputed on the next getMatchingInfo call.
        a.getInput().setInput("");
        matchingInfos = null;
    }

    //Reset in dieser Subquestion ==> löscht die Eingaben aller Antworten
    public void resetSubQuestion() {

        // Needed because answers stays null when the instance was built without an input.
        if (getAnswers() != null)
            for (InputAnswer a : getAnswers()) {
                a.getInput().setInput("");
            }

        //ev. bestehende Matching Infos löschen
        matchingInfos = null;

        //und Score auf NotScored setzen
        if (getInput() != null)
            getInput().setScored(Score.NotScored);
        // Both the input's stored score and this object's own score are reset; the color and image
        // helpers read the input's score.
        scored = Score.NotScored;
    }

    public List<InputAnswer> getFeedbackMatching() {
        for (InputAnswer a : answers) {
            // Only answers whose server answer is non-empty and differs from the entered answer
            // are examined.
            if (!a.getAnswer().equals(a.getAnswerServer()) && !a.getAnswerServer().isEmpty()) {
                for (InputAnswer x : answers) {
                    // A partner with the same HTML text whose server answer equals a's entry swaps
                    // server answers with a, e.g. a entered "1" with server "2" and x with server
                    // "1" end as a "1" and x "2". The list is changed in place and returned.
                    if (x.getHtmlText().equals(a.getHtmlText()) && a.getAnswer().equals(x.getAnswerServer())) {
                        String inp = a.getAnswerServer();
                        a.setAnswerServer(x.getAnswerServer());
                        x.setAnswerServer(inp);
                        break;
                    }
                }
            }
        }
        return answers;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Ergebnis ermittlung
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    //liefert eine Erklärung, wie dieses SubQuestion richtig beantwortet wird
    public String getAnswerTextSubQuest() {
        return ScoreService.getAnswerTextSubQuest(this);
    }

    public String getKorrekteLoesung() {

        // bei Auswahlfragen alle Antworten mit positiver fraction auflisten
        SQMODE mode = angabe.getMode();
        // Choice modes list the HTML text of every answer with positive fraction, joined by " | ",
        // e.g. "A | C".
        if ((mode == SQMODE.MULTICHOICE) || (mode == SQMODE.SINGLECHOICE)) {
            String ret = "";
            for (InputAnswer a : this.answers)
                if (a.getErg().getFraction() > 0) {
                    ret += (ret.length() > 0 ? " | " : "") + a.getHtmlText();
                }
            return ret;
        }

        // Essay questions have no fixed solution text.
        if (angabe.getParent().getQuestionType() == QuestionType.MoodleEssay) return "";

        // ev. error und es gibt keine antworten ==> dann kommen wir da nicht raus!
        if (this.answers == null) return "";

        // und jetzt die Antwort suchen, die 100% fraction hat
        for (InputAnswer a : this.answers) {
            // Only an answer with exactly 100 percent fraction counts and the first one decides;
            // modes without a case below keep searching and end with an empty string.
            if (a.getErg().getFraction() == 100.0) {
                switch (mode) {
                    case CALCULATED:
                        try {
                            // The computed result is printed in the answer's target unit; any
                            // failure yields the fixed message instead.
                            return a.getErg().getErg().toString(a.getErg().getZielEinheit());
                        } catch (Exception e) {
                            return "keine Antwort berechnet!";
                        }
                    case TEXT:
                    case REGEXP:
                    case FREITEXT:
                    case IMAGE:
                        return a.getHtmlText();
                    case BOOLSCH:
                        return a.getAnswer();
                    case MULTICHOICE:
                        return "MULTIPLECHOICE";
                    case SINGLECHOICE:
                        return "SINGLECHOICE";
                    case ZUORDNUNG:
                        return "ZUORDNUNG";
                    case PLUGIN:
                        return "PLUGIN:" + a.getHtmlText();
                }
            }
        }
        return "";
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Eingabe nach TEX parsen ==> für CALCULATED eingabe das format in tex ermitteln
    // fals der Eingabe Wert nicht parseable ist oder leer ein Leerzeichen als Platzhalter verwenden
    // ev. Einheit mit Wert in TEX, TEX integriert dann die Einheit (z.B.: 1_kg 2_mA ...)
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public String parseEingabeTex(String value) {
        SQMODE mode = angabe.getMode();
        switch (mode) {
            case BOOLSCH:
            case FREITEXT:
            case IMAGE:
            case SINGLECHOICE:
            case MULTICHOICE:
            case PLUGIN:
            case REGEXP:
            case TEXT:
            case ZUORDNUNG:
            case SCHIEBER:
            case MULTIPLETEXT:
                // Non-calculated modes get no TeX preview, only the single-space placeholder.
                return " ";
            case CALCULATED:
            case MULTIPLECALC:
                if (getAnswers().size() > 0) {
                    InputAnswer a = getAnswers().get(0);
                    CalcErgebnis wert = a.getErg().getErg();
                    // A missing or error result is replaced by the long 0, so parsing still has a
                    // reference value.
                    if(wert==null || wert instanceof CalcError) wert = new CalcLong(0);
                    try {
                        ZielEinheit ze = new ZielEinheit();
                        try {
                            // The first answer's unit text gives the target; if building it
                            // throws, the default ZielEinheit stays.
                            ze = new ZielEinheit(a.getErg().getEinheit());
                            // For a plain unit target a fresh default target is used that keeps
                            // only print mode and calc flag, so the entry is not forced into the
                            // answer's unit.
                            if(ze.getMode()== ZielEinheit.MODE.EINHEIT) {
                                // und die richtigen Einstellunge n übernehmen!
                                ZielEinheit.PRINTMODE pm = ze.getPrintmode();
                                boolean calc = ze.isCalc();
                                ze = new ZielEinheit();
                                ze.setPrintmode(pm);
                                ze.setCalc(calc);
                            }
                        } catch (Exception e) {
                        }

                        switch (ze.getMode()) {
                            case NORMAL:
                            case EINHEIT:
                            case RATIONAL:
                            case SYMBOL:
                            case FUNCTION:
                            case LAPLACE:
                            case OMEGA:
                            case FREQUENZ:
                                // Numeric and symbolic modes parse the entry in preview mode
                                // against the reference value; a parse failure or empty TeX
                                // becomes a single space as placeholder.
                                CalcErgebnis e = parseAnswer(value, wert, ze, true);
                                if(e==null || e instanceof CalcError) return " ";
                                String tex = e.toTex(ze);
                                if(tex.length()==0) tex=" ";
                                return tex;
                            case BOOLSCH:
                            case LONG:
                            case FLOAT:
                            case IP:
                            case HEX:
                            case BIN:
                            case COLOR:
                                // Literal value types show the raw entry as TeX without parsing.
                                return Tex.stringToTex(value);
                            default:
                                return " ";
                        }
                    } catch (Exception e) {
                        return " ";
                    }
                }
        }
        // Also reached when a calculated subquestion has no answers.
        return " ";
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Eingabe nach einem Ergebnistyp parsen
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public CalcErgebnis parseAnswer(String serverEingabe, CalcErgebnis wert, ZielEinheit ze, boolean vorschau) {
        //auf MathObjekt parsen
        return ScoreTools.parseAnswer(serverEingabe, wert, ze, vorschau, null);
    }


    // Liefert je nach Fragetyp das von der Berechnung erwartete Ergebnis ==> damit die Berechnung durchgeführt werden kann
    public List<String> getErgTexte() {
        return ScoreService.getErgTexte(this);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Angabe Analyse
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //das Eingabe Feldelement dafür ermitteln, im Angabemode bei den Plugins nachschauen, ansonsten ein TextField
    public InputElement getInputElement() {
        LettoPlugin pi = angabe.getPlugin();
        // Without a plugin a text field is used; otherwise the plugin decides.
        if (pi == null) return InputElement.TextField;
        return pi.getInputElement();
    }

    //ev. die Feldgröße nach dem Ergebnistyp bestimmen
    public int getFieldSize() {
        try {
            // The size follows the type of the first expected result: null 5, double, unit-double
            // or long 10, rational 15, complex 20, any other type its text length but at least 10,
            // e.g. 14 characters give 14 and 6 give 10.
            CalcErgebnis erg = ergebnis.getErgAnswers().get(0).getErg();
            if (erg == null) return 5;
            if (erg instanceof CalcDouble || erg instanceof CalcDoubleEinheit || erg instanceof CalcLong)
                return 10;
            if (erg instanceof CalcRational) return 15;
            if (erg instanceof CalcComplex) return 20;
            int n = erg.toString().length();
            return (n > 10 ? n : 10);
        } catch (Exception e) {
        }
        // Reached when ergebnis or its answer list is missing or any lookup throws.
        return 10;
    }


    //CSS-Farbklasse der Bewertung, nur wenn für die Subquestion Punkte vorgesehen sind
    public String getBewertungsColor() {
        if (input == null) return "";
        // Subquestions whose target points (soll) are not above 0 get no color class.
        return (input.getSoll().doubleValue() > 0) ? ScoreInfo.getColorClassString(input.getScored(), 1) : "";
    }

    //Bildname für die Bewertung der Subquestion
    public String getBewertungsImg() {
        if (input == null) return "";
        // Unlike the color, the image is chosen whatever the target points are.
        return ScoreInfo.getImageName(input.getScored(), 1);
    }


}
