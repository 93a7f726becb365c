package at.letto.tools.threads;

/**
 * Methode, die von TimerCall in einem eigenen Thread mit Zeitbegrenzung aufgerufen wird
 */
public abstract class CallAdapter {

    /** führt die Methode mit den an TimerCall übergebenen Parametern aus */
    public abstract Object callMethode(Object... objects) throws Exception;

    /** Name der Methode für das Log */
    public abstract String getMethodeName();

    /** Zusatzinformation zum Aufruf für das Log */
    public abstract String getMethodeInfo();
}
