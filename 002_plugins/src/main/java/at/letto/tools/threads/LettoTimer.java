package at.letto.tools.threads;

/**
 * Zeitlimits in ms für Aufrufe über TimerCall und Abbruchprüfung in langen Berechnungen
 */
public class LettoTimer {

    /** Zeitlimit für unterbrechbare Initialisierungsschritte */
    public static int getInterruptTimer() { return 60000; }

    /** Zeitlimit für Maxima-Berechnungen */
    public static int getOnMaximaTimer() { return 120000; }

    /** Zeitlimit für das Auswählen bzw. Bearbeiten einer Frage */
    public static int getSelQuestionTimer() { return 60000; }

    /** Zeitlimit für das Setzen der Datensätze im DatasetBean */
    public static int getSetDatasetBeanTimer() { return 120000; }

    /**
     * Wirft eine RuntimeException "Abbruch", wenn der aktuelle Thread unterbrochen wurde (zb. von TimerCall
     * nach einer Zeitüberschreitung)
     */
    public static void checkInterrupt() {
        // isInterrupted leaves the flag set, so every later check in the same thread throws again.
        // Long loops must call this, or TimerCall's interrupt has no effect.
        if (Thread.currentThread().isInterrupted()) throw new RuntimeException("Abbruch");
    }
}
