package at.letto.testquestion.dto.renderedQuestion.html;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.tools.enums.LueckentextMode;
import at.letto.tools.enums.QuestionType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class QuestionHtmlDTO implements Serializable,Cloneable { // Bei TestQuestion alles bereits vorberechnet, der Rest kommt von zfragen !!!
    private String       name="";                   // differenzierter Name des TESTIMPLEMENTIERTEs
    private String       pluginDefinition="";       // bei Typ=plugin: Kurzname des Testeditor-Plugins, sonst leer
    private QuestionType questionType;              // Fragentyp
    private LueckentextMode single;                 // Sind Subquestions moeglich?
    private List<SubQuestionHtmlDTO> subQuestions=new Vector<>(); // Liste der subQuestions (wenn Hauptfrage)
    private boolean      decryptError=false; // Parameter decrypt Error
    private boolean      addDocumentsPossible=false; // Mit Doev/DOE mehr Daten zu der Frage zurückmelden? Cloze,Sort,Match, XtendSingle und Matrix ....
    private String       feedback="";                   // Textfeld fuer das Feedback
    private boolean      randomDataset;                  // Es wurde ein Random Dataset verwendet
    private LinkedHashMap<String,LettoPlugin> plugins;// Übergebene Plugins von zfragen

    /**
     * Liefert die erste SubQuestion einer Frage. Wenn keine vorhanden ist, dann einen leeren DTO erzeugen
     * @return SubQuestionHtmlDTO
     */
    public SubQuestionHtmlDTO getFirstSubquestion(){
        // Reading the first subquestion adds an empty one when none exist, so this getter changes
        // the list.
        if ( subQuestions.size()==0 ) subQuestions.add(new SubQuestionHtmlDTO(this));
        return subQuestions.get(0);
    }

    /**
     * Liefert das LettoPlugin mit dem angegebenen Namen aus den übergebenen Plugins.
     * Wenn keine Plugins vorhanden sind, wird null geliefert
     * @return LettoPlugin
     */
    public LettoPlugin getPlugin(String name){
        try {
            // A missing plugin map throws here and is answered with null, the same result as an
            // unknown name.
            return plugins.get(name);
        } catch (Exception e){
            return null;
        }
    }


    @Override
    public QuestionHtmlDTO clone(){
        try {
            QuestionHtmlDTO q = (QuestionHtmlDTO) super.clone();
            // The cloned subquestions keep their parent field, so they still point to this
            // original question rather than to q.
            q.setSubQuestions(getSubQuestions().stream().map(sq->sq.clone()).collect(Collectors.toList()));
            return q;
        } catch (Exception e){
            // If cloning fails, the same instance is returned, so callers cannot rely on getting a
            // separate copy.
            return this;
        }
    }

}
