/*
 * Checks a typed answer to a calculated subquestion in a JSF form before the form accepts it.
 * validate reads the subquestion from the component attribute "sq" and parses the value against
 * the expected result's validation info and target unit. It rejects bad numeric or physical input
 * with an error FacesMessage. validationMessage chooses the error text, first by the target unit's
 * mode and then by the result type in the validation info.
 */
package letto.validierer;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcNumber;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.ScoreTools;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.testquestion.dto.renderedQuestion.html.AnswerHtmlDTO;
import at.letto.testquestion.dto.renderedQuestion.html.SubQuestionHtmlDTO;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

@FacesValidator("validateDto")
public class ValidateQuestion implements Validator {

    /**
     * Picks the text for an input that could not be parsed; a unit mode with its own case wins no
     * matter what the validation info says.
     */
    private String validationMessage(ValidationInfoDto validationInfo, ZielEinheit.MODE modeZieleinheit) {
        // zuerst nach dem Modus der Zieleinheit
        switch(modeZieleinheit) {
            case OMEGA:
                return "Dies ist keine g\u00fcltige Funktion in der Variablen w!";
            case FREQUENZ:
                return "Dies ist keine g\u00fcltige Funktion in der Variablen f!";
            case LAPLACE:
                return "Dies ist keine g\u00fcltige Funktion in der Variablen s!";
            case FUNCTION:
                return "Dies ist keine g\u00fcltige Funktion in den geforderten Variablen!";
            case RATIONAL:
                return "Dies ist keine g\u00fcltiger ganzzahliger Bruch";
            // LONG, HEX and BIN share the integer message.
            case LONG:
            case HEX:
            case BIN:
                return "Dies ist keine g\u00fcltige Ganzzahl: normal: 34, hex: 0x3F, 0x2d , Bin\u00e4r: 0b01000100, Farbcode: re-gr-bl";
            case IP:
                return "Dies ist keine g\u00fcltige IP-Adresse!";
            case COLOR:
                return "Dies ist kein g\u00fcltiger Farbcode!";
            case SYMBOL:
                return "Der angegebene Ausdruck kann nicht korrekt interpretiert werden!";
            case EINHEIT:
                return "Dies ist keine g\u00fcltige Zahl mit Einheit";
            // The ValidationInfo flags are checked in a fixed order and the first true one
            // decides, so input flagged both long and double gets the integer text.
            default:
                // hier nach ValidationInfo
                if (validationInfo.isCalcLong()) return "Dies ist keine g\u00fcltige Ganzzahl: normal: 34, hex: 0x3F, 0x2d , Bin\u00e4r: 0b01000100, Farbcode: re-gr-bl";
                if (validationInfo.isCalcRational()) return "Dies ist kein g\u00fcltiger nat\u00fcrlicher Bruch";
                if (validationInfo.isCalcDouble()) return "Dies ist keine g\u00fcltige Zahl!";
                if (validationInfo.isCalcDoubleEinheit()) return "Dies ist keine g\u00fcltige Zahl mit Einheit";
                if (validationInfo.isCalcComplex()) return "Dies ist keine g\u00fcltige komplexe Zahl!";
                if (validationInfo.isCalcComplexEinheit()) return "Dies ist keine g\u00fcltige komplex Zahl mit Einheit";
                if (validationInfo.isCalcVector()) return "Dies ist kein g\u00fcltiger Vektor! Eingabeformat: [1,4,5]";
                if (validationInfo.isCalcMatrix()) return "Dies ist keine g\u00fcltige Matrix! Eingabeformat: [[1,4],[2,3]] oder matrix([2,3],[3,5])";
                if (validationInfo.isCalcBoolean()) return "Dies ist keine g\u00fcltiger boolscher Wert! g\u00fcltige Werte: true,false,0,1,H,L,high,low";
                if (validationInfo.isCalcSymbol()) return "Der angegebene Ausdruck kann nicht korrekt interpretiert werden!";
                // Reached only when no flag is set.
                return "Eingabe konnte nicht korrekt interpretiert werden!";
        }
    }


    @Override
    public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        // Without an attached subquestion there is nothing to check against, so any value passes.
        InputSubQuestion inputSq = (InputSubQuestion) component.getAttributes().get("sq");
        if (inputSq==null) return;

        String val = (String) value;
        // Null or empty input passes without parsing.
        if (val==null || val.isEmpty()) return;

        SubQuestionHtmlDTO angabe = inputSq.getAngabe();
        // Only CALCULATED and MULTIPLECALC subquestions with at least one answer are checked;
        // every other mode passes.
        switch (angabe.getMode()) {
            case CALCULATED:
            case MULTIPLECALC:
                if (angabe.getAnswers().size() > 0) {
                    ValidationInfoDto ergDef = angabe.getValidierungsInfo();
                    // Missing or erroneous validation info marks a faulty question definition; the
                    // input is then still parsed but accepted.
                    boolean angabefehler = ergDef == null || ergDef.isCalcError();
                    try {
                        // This default unit is kept when reading the first answer's target unit
                        // throws.
                        ZielEinheit ze = new ZielEinheit();
                        try {
                            ze = angabe.getAnswers().get(0).getZielEinheit();
                        } catch (Exception ex1) {
                            // ignore
                        }

                        // Parsing runs before the angabefehler check, so an exception thrown here
                        // rejects the input even for a faulty definition.
                        CalcErgebnis e = ScoreTools.parseAnswerValidationInfo(val, ergDef, ze, false, null);
                        if (angabefehler) return;

                        // Only numeric or physical expected results are enforced; other result
                        // types accept any parse outcome.
                        if (ergDef.isCalcNumber() || ergDef.isCalcPhysical()) {
                            // nur Zahlen und physikalische Größen werden geprüft
                            if (e instanceof CalcNumber || e instanceof CalcPhysical) return;
                            // A parse error with a non-blank message is shown as it is; otherwise
                            // the next line uses the generic text for the unit mode.
                            if (e instanceof CalcError && ((CalcError) e).getMeldung().trim().length() > 0) {
                                throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehlerhafte Eingabe", ((CalcError) e).getMeldung()));
                            }
                            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehlerhafte Eingabe", validationMessage(ergDef,ze.getMode())));
                        }
                    } catch (Exception ex) {
                        // Rethrows the rejections built above so the catch does not replace their
                        // specific message with the generic one.
                        if (ex instanceof ValidatorException) throw ex;
                        // Any other exception, from parsing or from building a message, becomes
                        // the generic rejection.
                        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehlerhafte Eingabe", "Eingabe konnte nicht korrekt interpretiert werden!"));
                    }
                }
        }
    }
}
