package at.letto.testquestion.service;

import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.testquestion.handler.TestRunningHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Detects a lost connection: if update() is not called within the wait time, the attempt is ended
 * through focusLostNoResponse.
 */
public class ConnectionTimer {
    /** Wartezeit für Verbindungsabbruch in Millisekunden*/
    static final int time = 20 * 1000;
    private Timer timer;
    private TestRunningHandler testRunningHandler;
    private TestVersuchDto testVersuch;
    private boolean active = false;
    private boolean testAborted = false;

    public ConnectionTimer(TestRunningHandler testRunningHandler, TestVersuchDto testVersuch) {
        this.testRunningHandler = testRunningHandler;
        this.testVersuch = testVersuch;
        // Starts counting right away; start() does nothing for a missing or finished attempt, so
        // timer then stays null.
        start();
    }

    /** wenn der Verbindungstimer aktiv ist, resettet er auf die vollen Sekunden <br>
     *  wenn er abgelaufen (und somit der Verbindungsabbruch erfolgreich erkannt wurde), wird an focusLostNoResponse eine Nachricht geschickt */
    public void update() {
        // Once the timer has fired, every later update reports the loss again instead of
        // restarting.
        if(testAborted) {
            testRunningHandler.focusLostNoResponse();
            return;
        }
        // Without a running timer, because it was never started or has already fired, there is
        // nothing to reset.
        if (timer == null)
            return;
        System.out.println("Timer zurücksetzen");
        // A cancelled java.util.Timer cannot schedule again, so start() creates a new Timer.
        timer.cancel();
        start();
    }

    /** stoppt den Verbindungstimer */
    public void stop() {
        // After a stop, timer stays non-null, so a later update() starts counting again.
        if (timer == null)
            return;
        timer.cancel();
        active = false;
    }

    /** startet den Timer, der für die Wartezeit auf einen Abbruch wartet */
    private void start() {
        if (testVersuch == null)
            return;
        if (testVersuch.isFinished())
            return;
        active = true;
        // Runs on the Timer's own thread, not the caller's; testAborted and timer are written
        // there without synchronisation.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // code to execute when the timer expires
                if(testRunningHandler.getTestVersuch() != null) {
                    System.out.println("Timer abgelaufen, Testversuch beenden");
                    testRunningHandler.focusLostNoResponse();
                }
                // Set even when the handler has no attempt, so the next update() still calls
                // focusLostNoResponse.
                testAborted = true;
                timer = null;
            }
        };
        timer = new Timer();
        // Fires once after time milliseconds, for example 20 * 1000 = 20 seconds.
        timer.schedule(timerTask, time);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
