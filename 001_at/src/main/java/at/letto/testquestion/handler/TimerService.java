package at.letto.testquestion.handler;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.tools.threads.CallAdapter;
import at.letto.tools.threads.TimerCall;

import daten.database.Question;

import java.lang.reflect.Method;

import letto.components.Msg;

/**
 * Klasse um verschiedene Methoden als Mutithread mit Timer auszufürhen oder auch asynchron
 */
public class TimerService {

    /**
     * Diese Method ruft die Methode mit dem Namen methoden im Objekt handler auf
     * ACHTUNG : Es werden alle Parameter mit ".getClass()" abgefragt. Daher bei Parameter vom Typ Loader den echten Loader abfragen
     *           Zurzeit wird für Question das Interface LettoQuestion verwendet
     *
     * @param handler    Das Objekt an dem die Methode aufgerufen wird
     * @param timeoutms  Anzahl ms nach denen die Methode bei nicht Rückgabe rausgeworfen wird
     * @param methodName der Name der Methode die aufgerufen werden soll
     * @param obj        Array von Objekten die als Parameter der Methode gegeben werden
     * @return liefert das zurückgegebene Objekt der Methode oder null
     */
    public static Object execWithTimer(Object handler, int timeoutms, String methodName, Object... obj) {
        TimerCall.CallResult ret;
        // The target is looked up by name through reflection and called under the TimerCall time
        // limit; handler, name and arguments reach callMethode as one three-entry array.
        ret = TimerCall.callMethode(new CallAdapter() {

            // Defaults keep getMethodeName and getMethodeInfo usable before callMethode has run.
            Object handler = null;
            String methodName = "";
            Object[] params = new Object[0];

            @Override
            public Object callMethode(Object... objects) {
                // Order must match the array passed in: handler, method name, arguments.
                this.handler = objects[0];
                this.methodName = (String) objects[1];
                this.params = (Object[]) objects[2];
                if (handler == null) return null;
                try {
                    Method method = null;
                    if (params != null && params.length > 0) {
                        // Lookup uses each argument's runtime class and getMethod needs exact
                        // types, so a method declaring a supertype or a primitive parameter is not
                        // found; a null argument throws here and ends in the error message.
                        Class[] cArg = new Class[params.length];
                        int i = 0;
                        for (Object p : params) {
                            cArg[i++] = p.getClass();
                        }
                        try {
                            method = handler.getClass().getMethod(methodName, cArg);
                        } catch (Exception e) {// Hotfix für q.getClass()==Question
                            // Retry with only arguments of exact class Question replaced by
                            // LettoQuestion; a second failure goes to the outer catch.
                            for (int j = 0; j < cArg.length; j++) {
                                if (cArg[j] == Question.class) {
                                    cArg[j] = LettoQuestion.class;
                                }
                            }
                            method = handler.getClass().getMethod(methodName, cArg);
                        }
                    } else {
                        // Without arguments only a parameterless method matches.
                        method = handler.getClass().getMethod(methodName);
                    }
                    if (method == null) return null;
                    Class retType = method.getReturnType();
                    // A void method returns null, the same as a failed call.
                    if (retType == void.class) {
                        method.invoke(handler, params);
                        return null;
                    } else {
                        return method.invoke(handler, params);
                    }
                } catch (Exception e) {
                    // A cause with message "Abbruch" is passed on as a new RuntimeException; every
                    // other error shows a message and returns null.
                    if (e.getCause() != null && "Abbruch".equals(e.getCause().getMessage())) throw new RuntimeException("Abbruch");
                    Msg.err("Methode " + methodName + " konnte nicht aufgerufen werden", e.getMessage());
                }
                return null;
            }

            @Override
            public String getMethodeName() {
                return "TimerService.execWithTimer-" + ((handler != null) ? (handler.getClass() + "." + methodName) : (""));
            }

            @Override
            public String getMethodeInfo() {
                return params.length + "-Parameter";
            }

        }, timeoutms, new Object[]{handler, methodName, obj});
        // Only OK returns the result; every other status shows a message and returns null.
        if (ret.status == TimerCall.RESULT.OK) {
            return ret.getResult();
        } else if (ret.status == TimerCall.RESULT.TIMEOUT) {
            Msg.err("Timeout bei der Ergebnisberechnung!", "");
        } else if (ret.status == TimerCall.RESULT.TIMEOUTKILLED) {
            Msg.err("Timeout bei der Ergebnisberechnung bei dem der Task brutal gekilled wurde!", "");
        } else if (ret.status == TimerCall.RESULT.ZOMBIE) {
            Msg.err("Timeout beim der Ergebnisberechnung bei dem der Task als Zombie hängenblieb!", "");
        } else if (ret.status == TimerCall.RESULT.RUNTIMEEXCEPTION) {
            ret.getRuntimeException().printStackTrace();
            Msg.err("Runtime-Exception", ret.getRuntimeException().getStackTrace().toString());
        } else if (ret.status == TimerCall.RESULT.EXCEPTION) {
            ret.getException().printStackTrace();
            Msg.err("Exception", ret.getException().getStackTrace().toString());
        } else if (ret.status == TimerCall.RESULT.ERROR) {
            Msg.err("undefinierter Error bei der Berechnung!", ret.getError().toString());
        } else {
            Msg.err("undefinierter Error bei der Berechnung!", "");
        }
        return null;
    }

}
