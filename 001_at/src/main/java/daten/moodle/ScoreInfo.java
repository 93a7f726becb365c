/*
 * Holds the score for one answer: the points achieved, the target points, a Score status and,
 * optionally, the student's computed result, a target unit, an HTML note and child results keyed
 * by SubQuestion. The constructors work out the status in one of two ways: from a percentage, or
 * by comparing achieved points with target points, where a non-null error status overrides the
 * comparison. Static helpers turn a Score and a point value into a CSS class, German text, an
 * image file name or an HTML label. With a non-null status, each helper returns an empty string
 * when points are below 0.0000001, and null for statuses it has no case for.
 */
package daten.moodle;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.enums.Score;

import daten.database.SubQuestion;

import java.util.HashMap;

public class ScoreInfo {
    public Double            punkte     = 0.0;
    public Double            sollpunkte = 0.0;
    public Score status     = Score.NotScored;
    private CalcErgebnis     schuelerErgebnis;
    private ZielEinheit      zielEinheit;
    private String           htmlScoreInfo    = "";
    /**
     * Child results per subquestion; every constructor here leaves this map empty.
     */
    public HashMap<SubQuestion, ScoreInfo> subInfo = new HashMap<>();
    public SubQuestion sq = null;

    /**
     * The percentage is clamped to 0..100 and turned into a fraction, which scales the points;
     * sollpunkte stays 0.0. Example: proz 50 and punkte 4 give 0.5, so the status is TEILWEISE_OK
     * and the points are 2.0; proz 150 is clamped to 1.0 and gives OK.
     */
    public ScoreInfo(double proz, double punkte) {
        if (proz>100) proz=100;
        if (proz< 0 ) proz=  0;
        proz = proz*0.01;
        if (proz>0.98) status = Score.OK;
        else if (proz>0.001) status = Score.TEILWEISE_OK;
        else status = Score.FALSCH;
        this.punkte = punkte*proz;
    }

    public ScoreInfo (Double punkte, Score status) {
        this.punkte = punkte;
        this.status = status;
    }
    /**
     * Later checks overwrite earlier ones, so the last matching rule wins; sollpunkte is not
     * stored here. Example with target 10: an achieved 7 gives TEILWEISE_OK, 0.4 (below 0.5) gives
     * FALSCH, and any non-null Err replaces either.
     */
    public ScoreInfo (Double punkteIst, double punkteSoll, Score Err) {
        this.punkte = punkteIst;
        this.status = Score.OK;
        if (punkteIst<punkteSoll) this.status= Score.TEILWEISE_OK;
        if (punkteIst<0.05*punkteSoll) this.status= Score.FALSCH;
        if (Err!=null) this.status= Err;
    }


    /**
     * Same status rules as the constructor above, but this one also keeps the target points,
     * result and unit.
     */
    public ScoreInfo (CalcErgebnis schuelerErgebnis, ZielEinheit ze, double punkteIst, double punkteSoll, Score Err) {
        this.schuelerErgebnis = schuelerErgebnis;
        this.zielEinheit = ze;
        this.punkte = punkteIst;
        this.status = Score.OK;
        this.sollpunkte = punkteSoll;
        if (punkteIst<punkteSoll) this.status= Score.TEILWEISE_OK;
        if (punkteIst<0.05*punkteSoll) this.status= Score.FALSCH;
        if (Err!=null) this.status= Err;
    }

    public ScoreInfo (ScoreInfoDto dto) {
        this.punkte = dto.getPunkte();
        this.sollpunkte = dto.getSollpunkte();
        this.status = dto.getStatus();
        this.schuelerErgebnis = dto.getSchuelerErgebnis();
        this.zielEinheit = dto.getZielEinheit();
        this.htmlScoreInfo = dto.getHtmlScoreInfo();
        // The DTO carries no sub-results, so the map starts empty and sq is null.
        this.subInfo = new HashMap<>();
        this.sq = null;
    }

    /**
     * Only four statuses have text; any other, such as TEILWEISE_OK, gives an empty string.
     */
    public String getText() {
        String statusTxt="";
        switch (status) {
            case NotScored:                        statusTxt="nicht beurteilt"; break;
            case EINHEITENFEHLER:                  statusTxt="Einheitenfehler"; break;
            case FALSCH:                           statusTxt="falsche Eingabe"; break;
            case OK:                               statusTxt="richtig beantwortet"; break;
        }
        return statusTxt;
    }


    public static String getColorClassString(Score bewertung, double points) {
        // A null status or near-zero points both lead to "".
        if (!(points<0.0000001) && bewertung!=null) {
            switch (bewertung) {
                case OK:
                case MEHRFACHANTWORT_OK:
                    return "ergTrue";    //-- Konstante für richtig
                case MEHRFACHANTWORT_OK_LEHRER:
                case OK_Lehrer:
                    return "ergTrueLehrer";    //-- Konstante für richtig
                case FALSCH:
                    return "ergFalse";    //-- Konstante für falsch
                case FALSCH_Lehrer:
                    return "ergFalseLehrer";    //-- Konstante für falsch Lehrereintrag
                case EINHEITENFEHLER:
                case MEHRFACHANTWORT_TW_RICHTIG:
                case TEILWEISE_OK:
                    return "ergPartTrue";    //-- Konstante für teilweise richtig
                case EINHEITENFEHLER_Lehrer:
                case MEHRFACHANTWORT_TW_RICHTIG_LEHRER:
                case TEILWEISE_OK_Lehrer:
                    return "ergPartTrueLehrer";    //-- Konstante für teilweise richtig Lehrer
                case ANGABEFEHLER_EH:
                    return "angabeFehler";
            }
        } else {
            return "";
        }
        // Reached when the status has no case above.
        return null;
    }

    public static String getBewertungsString(Score bewertung, double points) {
        // Null is checked before points, so an unanswered question gets this message even with
        // zero points.
        if (bewertung==null) return "Frage noch nicht beantwortet";
        if (points <0.0000001)  return "";
        switch (bewertung) {
            case OK:                               return "Frage richtig beantwortet";
            case FALSCH:                           return "Falsche Antwort";
            case EINHEITENFEHLER:                  return "Einheitenfehler bei der Beantwortung";
            case TEILWEISE_OK:                     return "Beantwortung teilweise richtig";
            case ANGABEFEHLER_EH:                  return "Angabefehler in der Angabe";
        }
        return null;
    }

    public static String getImageName(Score bewertung, double points) {
        // Points are checked first, so a null status with near-zero points gives "" rather than
        // null.
        if (points <0.0000001) return "";
        if (bewertung==null) return null;
        switch (bewertung) {
            case OK:                               return "wahr.png";
            case OK_Lehrer:                        return "wahr.png";
            case FALSCH:                           return "falsch.png";
            case TEILWEISE_OK:                     return "teilrichtig.png";
            case TEILWEISE_OK_Lehrer:              return "teilrichtig.png";
            case MEHRFACHANTWORT_OK:               return "mfok.jpg";
            case MEHRFACHANTWORT_OK_LEHRER:        return "mfok.jpg";
            case MEHRFACHANTWORT_TW_RICHTIG:       return "mfpart.jpg";
            case MEHRFACHANTWORT_TW_RICHTIG_LEHRER: return "mfpart.jpg";
            case EINHEITENFEHLER:                  return "teilrichtig.png";
        }
        return null;
    }
    /**
     * Only OK, FALSCH, EINHEITENFEHLER and TEILWEISE_OK produce an HTML label.
     */
    public static String getText(Score bewertung, double points) {
        if (points <0.0000001) return "";
        switch (bewertung) {
            case OK:                               return "<html><font color=green><b>Richtig</b></font></html>";
            case FALSCH:                           return "<html><font color=red><b>Falsch</b></font></html>";
            case EINHEITENFEHLER:                  return "<html><font color=orange><b>Einheitenfehler</b></font></html>";
            case TEILWEISE_OK:                     return "<html><font color=orange><b>teilweise richtig</b></font></html>";
        }
        return null;
    }

    public CalcErgebnis getSchuelerErgebnis() { return schuelerErgebnis; }
    public ZielEinheit getZielEinheit() { return zielEinheit; }

    @Override
    public String toString() {
        // For example, "richtig beantwortet(2.0)".
        return getText()+"("+punkte+")";
    }

    public String getHtmlScoreInfo() {
        return htmlScoreInfo;
    }

    public void setHtmlScoreInfo(String htmlScoreInfo) {
        this.htmlScoreInfo = htmlScoreInfo;
    }
}
