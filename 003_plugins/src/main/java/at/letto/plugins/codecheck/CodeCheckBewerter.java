/*
 * Runs the local source-code check: picks an evaluator by language (only "java" is mapped), has it
 * rate an answer or the sample solution, and packs rating, score and any error message into a
 * BewerteResultDto. bewerte rescales the raw points to the question's grade, while testMustercode
 * returns either a rating or a message.
 */
package at.letto.plugins.codecheck;

import at.letto.plugins.codecheck.bewertungSprachen.Bewerter;
import at.letto.plugins.codecheck.bewertungSprachen.Bewertung;
import at.letto.plugins.codecheck.bewertungSprachen.JavaBewerter;
import at.letto.plugins.codecheck.dto.BewerteResultDto;
import at.letto.plugins.codecheck.exceptions.KonfigurationValidationException;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.tools.enums.Score;

public class CodeCheckBewerter {

    /**
     * If evaluation throws, the passed bewertung is returned, so the caller's fallback rating
     * carries the error reason; finalScore stays as passed unless a configuration error or zero
     * total points sets it.
     */
    public static BewerteResultDto bewerte(String sprache,BewertungConfiguration bewertungConf, String antwort, Bewertung bewertung, Score finalScore, double grade) {
        Bewerter bewerter = null;
        switch (sprache){
            case "java":
                bewerter = new JavaBewerter();
                break;
            default:
                break;
        }

        try{
            bewertung = bewerter.macheBewertung(antwort, bewertungConf);
            double erg = bewertung.getErgebnis();
            // Zero total points cannot be scaled, so the result is 0 and the case counts as a task
            // error.
            if (bewertung.getGesamtpunkte() == 0) {
                bewertung.setErgebnis(0);
                finalScore = Score.ANGABEFEHLER_EH;
            } else {
                // Scales to the grade: raw 6 of 8 with grade 2 gives 2 * 6/8 = 1.5, and the total
                // is then set to 2.
                bewertung.setErgebnis(grade * (erg / bewertung.getGesamtpunkte()));
            }
            bewertung.setGesamtpunkte(grade);

        }catch (KonfigurationValidationException e) {
            finalScore = Score.ANGABEFEHLER_EH;
            bewertung.getBegruendung().clear();
            bewertung.getBegruendung().add(e.getMessage());
        }
        catch (Exception e){
            String msg = e.getMessage();
            bewertung.getBegruendung().clear();
            bewertung.getBegruendung().add(msg);
        }

        return new BewerteResultDto(bewertung,finalScore,null);
    }

    public static BewerteResultDto testMustercode(String sprache,BewertungConfiguration bewertungConf) {
        Bewerter bewerter = null;
        switch (sprache){
            case "java":
                bewerter = new JavaBewerter();
                break;
            default:
                break;
        }
        String msg = null;
        Bewertung bewertung = null;
        try {
            bewertung = bewerter.testMustercode(bewertungConf);
        }catch (KonfigurationValidationException e) {
            msg = e.getMessage();
        }catch (Exception e) {
            msg = "Konnte die Konfiguration nicht testen. Exception:" + e.toString();
        }
        return new BewerteResultDto(bewertung,null,msg);
    }
}
