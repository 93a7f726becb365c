package at.letto.testquestion.service;

import at.letto.testquestion.dto.renderedQuestion.InputAnswer;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.testquestion.dto.renderedQuestion.MatchingInfo;
import at.letto.tools.enums.AntwortenMischen;

import daten.tools.VectorTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Methoden zum Vorbereiten von Zuordnungsfragen */
public class MatchingService {

    /** lädt nur die MatchingInformationen, wenn sie noch nicht geladen worden sind. */
    public static MatchingInfo getMatchingInfos(InputSubQuestion sq) {
        // Caches the result on the subquestion; call clearMatchingInfos after answers change so it
        // is rebuilt.
        if (sq.getMatchingInfos() == null) sq.setMatchingInfos(MatchingService.loadMatchingInfos(sq));
        return sq.getMatchingInfos();
    }

    /** löscht die gespeicherten MatchingInfos um sie neu laden zu können */
    public static void clearMatchingInfos(InputSubQuestion sq) {
        sq.setMatchingInfos(null);
    }

    /** lädt die Information für eine MATCHING-SubQuestion, welche der Antworten schon zugeordnet wurden und welche noch
     * nicht zugeordnet wurden.
     */
    public static MatchingInfo loadMatchingInfos(InputSubQuestion sq) {
        // A missing subquestion or missing answers give an empty MatchingInfo whose lists are not
        // initialised.
        if (sq == null)
            return new MatchingInfo();
        if (sq.getAnswers() == null)
            return new MatchingInfo();

        MatchingInfo info = new MatchingInfo();
        info.setLeft(new ArrayList<>());
        info.setOpenLeft(new ArrayList<>());
        info.setRight(new ArrayList<>());
        info.setAnswered(new ArrayList<>());

        ArrayList<InputAnswer> rightAnswered = new ArrayList<>();

        for (InputAnswer a : sq.getAnswers()) {
            if (a.isText()) info.getLeft().add(a);
            if (a.isAnswer()) info.getRight().add(a);
            if (a.isAnswered()) {
                info.getAnswered().add(a);
                // Marks one right-hand answer whose short answer equals the given input as used;
                // the check against rightAnswered lets two equal inputs use two different
                // right-hand answers.
                for (InputAnswer ax : sq.getAnswers()) {
                    if (a.getInput().getInput().equals(ax.getHtml().getShortAnswer())) {
                        if (!rightAnswered.contains(ax)) {
                            rightAnswered.add(ax);
                            break;
                        }
                    }
                }
            }
            // An unanswered left-hand item counts as open only if it has non-empty HTML text.
            if (!a.isAnswered() && a.getHtml().getHtmlText() != null && !a.getHtml().getHtmlText().isEmpty())
                info.getOpenLeft().add(a); // Beim Matching-Problem sind die isAnswer-Antworten auf der rechten Seite
        }


        // 2) Weil Matchings gemischt werden müssen, muss festgestellt werden, ob sie gemischt wurde und wenn nicht muss anders als die
        // vorgegebene Reihenfolge (Antworten) festgelegt werden, damit man wegen der Reihenfolge zurückfinden kann.
        checkReihenfolge(sq, info.getLeft().size(), info.getRight().size());

        // 3) in die festgelegte Reihenfolge bringen
        info.setLeftUnsorted(info.getLeft()); // ungemischte linke Seite merken
        // The sorting uses the order arrays fixed in checkReihenfolge, so the same shuffle is kept
        // across requests.
        info.setLeft(sq.getAnswersSorted(info.getLeft(), sq.getReihenfolgeLinks()));
        info.setRight(sq.getAnswersSorted(info.getRight(), sq.getReihenfolgeRechts()));

        // Keeps the open left items in the sorted order.
        ArrayList<InputAnswer> ol = new ArrayList<>(info.getLeft());
        ol.retainAll(info.getOpenLeft());
        info.setOpenLeft(ol);

        info.setOpenRight(new ArrayList<>(info.getRight()));
        for (InputAnswer x : rightAnswered) info.getOpenRight().remove(x);

        return info;
    }

    /**
     * legt die Reihenfolge für Matching-Anworten entsprechend den Vorgaben der Angabe fest.
     *
     * @param inp Angabedaten
     */
    public static void reihenfolgeFestlegen(InputSubQuestion inp, int anzLinks, int anzRechts) {
        // Reading getMode here has no effect.
        inp.getAngabe().getMode();
        AntwortenMischen shuffleAnswers = inp.getAngabe().getAntwortenMischen();
        // If the parent question turns shuffling off, this overrides the setting of the
        // subquestion.
        if (!inp.getParent().isAntwortMischen())
            shuffleAnswers = AntwortenMischen.Nicht_mischen;
        // If no shuffle setting is given, the orders stay unset and sorting relies on what
        // getAnswersSorted does with null.
        if (shuffleAnswers == null)
            return;

        switch (shuffleAnswers) {
            case Nicht_mischen:
                inp.setReihenfolgeLinks(VectorTools.getSortedZahlen(anzLinks));
                inp.setReihenfolgeRechts(VectorTools.getSortedZahlen(anzRechts));
                break;
            case Mischen:
                inp.setReihenfolgeLinks(VectorTools.getZufallszahlen(anzLinks));
                inp.setReihenfolgeRechts(VectorTools.getZufallszahlen(anzRechts));
                break;
            case Nur_links_mischen:
                inp.setReihenfolgeLinks(VectorTools.getZufallszahlen(anzLinks));
                inp.setReihenfolgeRechts(VectorTools.getSortedZahlen(anzRechts));
                break;
            case Nur_rechts_mischen:
                inp.setReihenfolgeLinks(VectorTools.getSortedZahlen(anzLinks));
                inp.setReihenfolgeRechts(VectorTools.getZufallszahlen(anzRechts));
                break;
            default:
                break;
        }
    }

    /**
     * prüft, ob die Reihenfolge gesetzt ist. Falls nicht, wird sie anhand der Vorgaben der Angabe bestimmt
     */
    public static void checkReihenfolge(InputSubQuestion inp, int sizeLeft, int sizeRight) {
        // Wenn die Reihenfolge noch nicht gesetzt ist, muss Sie ermittelt werden
        if (inp.getReihenfolgeLinks() == null && inp.getReihenfolgeRechts() == null) {
            // Both sides are set again together, so a size change on one side also reshuffles the
            // other.
            reihenfolgeFestlegen(inp, sizeLeft, sizeRight);
        }

        // Wenn die bestehende Reihenfolge nicht mehr stimmt, muss diese neu richtig neu ermittelt werden
        if (inp.getReihenfolgeLinks() != null && inp.getReihenfolgeLinks().length != sizeLeft)
            reihenfolgeFestlegen(inp, sizeLeft, sizeRight);
        // After the first call has reset both sides, this check fails and no second reshuffle
        // happens.
        if (inp.getReihenfolgeRechts() != null && inp.getReihenfolgeRechts().length != sizeRight)
            reihenfolgeFestlegen(inp, sizeLeft, sizeRight);
    }

    /**
     * mischt die Strings einer Liste
     */
    public static List<String> mischen(List<String> texte) {
        // Expects getZufallszahlen(n) to give a permutation of 0 to n-1, so every text is kept
        // exactly once.
        List<String> gemischt = new Vector<>();
        for (int x : VectorTools.getZufallszahlen(texte.size())) {
            gemischt.add(texte.get(x));
        }
        return gemischt;
    }
}
