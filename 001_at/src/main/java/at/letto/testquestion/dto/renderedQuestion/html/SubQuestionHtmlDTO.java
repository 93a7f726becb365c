package at.letto.testquestion.dto.renderedQuestion.html;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.testquestion.dto.renderedQuestion.SchieberSetting;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import daten.database.Value;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * The all-args constructor assigns answers directly, so answer indices are only numbered when
 * setAnswers is called.
 */
@Getter
@Setter
@AllArgsConstructor
public class SubQuestionHtmlDTO implements Serializable,Cloneable {
    private QuestionHtmlDTO parent;           // Zurück zur Question
    private String name;             // Name der Subquestion, sofern vorhanden
    private int    idSq;            // Richtige Id der Frage, um das plugin im Editor zu starten
    private String htmlText="";         // berechneter (incl. Zufallsfehler) Fragetext
    private String answer="";           // berechnete (incl. Zufallsfehler) Antwort
    private SQMODE mode;             // subquestionmode: FINPUT (Ein Feld), SCHIEBER (mehrere Felder), MATRIX (Array), LETTOPLUGIN (Transaktion_oder_Plugin),
    private String zielTyp;          // Zieldatentyp: c: Complex_komplexe_Zahl; m: Matrix,v: Vektor,n: Numerisch,r: Rational,s: Segment,f: Funktion,a: Ableitung,i: Integral,u: Unterdeterminante,e:Test
    private AntwortenMischen antwortenMischen; // Format fuer die zufaellige Permutation, siehe mAntwortenUtil
    private String feedback;         // Feedback
    private List<List<Value>> matrixInp = null; // matrixInp = {{1,2,3},{4,5,6},{7,8,9}} bzw. Matrix, Zahlenmatrix oder Zeichenmatrix
    private ValidationInfoDto validierungsInfo; // Daten aus Validierung
    private boolean  visible = true; // Fragen, die nicht visible sind, werden nicht gezeichnet
    private List<AnswerHtmlDTO> answers=new Vector<>(); // Liste der Antworten. Key: testimplementierung.number.anum_Antwort-idSq, htmlText: Antworttext, einlogischedNummer: einlogische Nummer der Antwort bei der Permutation, Zeichnen: Die Antwort wird gezeichnet
    private PluginDto pluginDto; // für Schiebegruppen: Daten des Plugins
    private String pluginName; // für Plugin/Schiebergruppe: Name des Plugins

    // Für die Ausgabe Card => Liste mit Antworten in der richtigen Reihenfolge des Benutzers, so wie er es sich ausgesucht hat. Was unten angehackt ist, ist ein Fehler !!!
    private List<AnswerHtmlDTO> answersSorted=new Vector<>();

    /**
     * Konstruktor mit der übergeordneten Frage
     * @param parent
     */
    public SubQuestionHtmlDTO(QuestionHtmlDTO parent) {
        this.parent=parent;
    }

    /**
     * Setterfunktion, damit bei jeder Antwort die richtige Aktualnummer mitgespeichert wird
     * @param answers
     */
    public void setAnswers(List<AnswerHtmlDTO> answers) {
        this.answers = answers;
        // Indices follow list position, from 0 to n-1. A null list is stored first and then throws
        // in the loop.
        int i=0;
        for( AnswerHtmlDTO a: answers) a.setIndex(i++);
    }

    /**
     * Liefert bei mode=SCHIEBER das setting zum Zeichnen
     * @return SchieberSetting
     */
    public SchieberSetting getSchieberData(){
        // Any mode other than SCHIEBER gets a default setting without reading the answers.
        if ( mode!=SQMODE.SCHIEBER ) return new SchieberSetting();
        try {
            // The setting is parsed from the first answer's text. With no answers, the exception
            // falls back to the computed answer string.
            return new SchieberSetting(answers.get(0).getHtmlText());
        } catch (Exception e){
            return new SchieberSetting(answer);
        }
    }

    /**
     * Liefert das LettoPlugin einer Subquestion, damit diese wieder zu zfragen geschickt werden kann.
     * Nur bei mode=PLUGIN und gesetztem pluginName wird das Plugin aus der Question geliefert, sonst null
     * @return LettoPlugin
     */
    public LettoPlugin getPlugin(){
        String name = pluginName;
        // The name is checked before the mode, so an empty or null name returns null whatever the
        // mode.
        if ( name==null || name.length()<1 ) return null;
        if ( !mode.equals(SQMODE.PLUGIN)) return null;
        // The lookup goes through the parent question's plugin map, and an unknown name gives
        // null.
        LettoPlugin plugin = parent.getPlugin(name);
        return plugin;
    }


    @Override
    public String toString() {
        return "SubQuestionHtmlDTO{" +
                "htmlText='" + htmlText + '\'' +
                '}';
    }


    @Override
    public SubQuestionHtmlDTO clone(){
        try {
            SubQuestionHtmlDTO sq = (SubQuestionHtmlDTO) super.clone();
            // Cloned answers pass through setAnswers and get fresh indices. answersSorted,
            // matrixInp, pluginDto and parent stay shared with the original.
            sq.setAnswers(getAnswers().stream()
                    .map(AnswerHtmlDTO::clone)
                    .collect(Collectors.toList())
            );
            return sq;
        } catch (Exception e){
            // On failure, the original instance itself is returned.
            return this;
        }
    }

}
