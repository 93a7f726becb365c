/*
 * Runs work on a separate daemon thread with a time limit, escalating from interrupt to stop and
 * classifying the outcome in a CallResult. exec turns a reflective call to a public method into a
 * CallAdapter for callMethode. The worker writes the result or one throwable field of the shared
 * CallResult, and the caller reads those fields after join.
 */
package at.letto.tools.threads;

import at.letto.tools.logging.EasyLeTToLogger;
import at.letto.tools.logging.LogLevel;
import lombok.Getter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Ruft Methoden in einem eigenen Thread mit Zeitbegrenzung auf.
 * Nach Ablauf der Zeit wird der Thread unterbrochen (LettoTimer.checkInterrupt bricht dann ab), endet er auch
 * danach nicht, wird er gestoppt, und läuft er dann noch immer, bleibt er als Zombie zurück.
 */
public class TimerCall {

    public enum RESULT { OK, TIMEOUT, TIMEOUTKILLED, ZOMBIE, RUNTIMEEXCEPTION, EXCEPTION, ERROR }

    /** Ergebnis eines Aufrufes */
    public static class CallResult {
        /**
         * Stays OK only if the worker ends within the limit without throwing.
         */
        public RESULT status = RESULT.OK;
        @Getter private Object result;
        @Getter private Exception exception;
        @Getter private RuntimeException runtimeException;
        @Getter private Error error;
    }

    /** Wartezeit in ms nach dem Unterbrechen bzw. Stoppen eines Threads */
    private static final int KILLWAIT = 1000;

    /**
     * While null, log discards every message.
     */
    private static EasyLeTToLogger logger;

    public static void setLeTToLogger(EasyLeTToLogger leTToLogger) {
        logger = leTToLogger;
    }

    private static void log(LogLevel level, String msg) {
        if (logger != null) logger.log(level, msg);
    }

    /**
     * Ruft adapter.callMethode(params) in einem eigenen Thread auf und wartet höchstens timeoutms ms auf das Ende
     */
    public static CallResult callMethode(CallAdapter adapter, int timeoutms, Object... params) {
        CallResult ret = new CallResult();
        // RuntimeException is caught before Exception, so each throwable fills exactly one field.
        Thread thread = new Thread(() -> {
            try {
                ret.result = adapter.callMethode(params);
            } catch (RuntimeException e) {
                ret.runtimeException = e;
            } catch (Exception e) {
                ret.exception = e;
            } catch (Error e) {
                ret.error = e;
            }
        });
        // A daemon worker that is left behind as ZOMBIE cannot keep the JVM alive.
        thread.setDaemon(true);
        long start = System.currentTimeMillis();
        log(LogLevel.DEBUG, "Start " + adapter.getMethodeName() + " " + adapter.getMethodeInfo() + " Timeout:" + timeoutms + "ms");
        thread.start();
        try {
            thread.join(timeoutms);
            if (thread.isAlive()) {
                ret.status = RESULT.TIMEOUT;
                // Lets work that calls LettoTimer.checkInterrupt end with its exception; if the
                // thread finishes within KILLWAIT the status stays TIMEOUT.
                thread.interrupt();
                thread.join(KILLWAIT);
                if (thread.isAlive()) {
                    ret.status = RESULT.TIMEOUTKILLED;
                    try {
                        // Where Thread.stop throws UnsupportedOperationException, the catch
                        // swallows it, so the final wait still decides whether the status becomes
                        // ZOMBIE.
                        thread.stop();
                    } catch (UnsupportedOperationException e) {
                    }
                    thread.join(KILLWAIT);
                    if (thread.isAlive()) ret.status = RESULT.ZOMBIE;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt of the waiting caller is passed on to the worker and set again on the
            // caller, so code above still sees it.
            thread.interrupt();
            Thread.currentThread().interrupt();
            ret.status = RESULT.TIMEOUT;
        }
        // Throwables are only looked at when no timeout happened, so a call that threw after its
        // limit keeps its timeout status.
        if (ret.status == RESULT.OK) {
            if (ret.runtimeException != null) ret.status = RESULT.RUNTIMEEXCEPTION;
            else if (ret.exception != null) ret.status = RESULT.EXCEPTION;
            else if (ret.error != null) ret.status = RESULT.ERROR;
        }
        // Elapsed time includes both escalation waits, e.g. a ZOMBIE after a 60000 ms limit logs
        // at least about 62000 ms.
        log(ret.status == RESULT.OK ? LogLevel.DEBUG : LogLevel.ERROR, "Ende " + adapter.getMethodeName() + " " + ret.status
                + " nach " + (System.currentTimeMillis() - start) + "ms");
        return ret;
    }

    /**
     * Ruft die öffentliche Methode methodName mit den Parametern params am Objekt handler in einem eigenen Thread
     * mit einer Zeitbegrenzung von timeoutms ms auf
     */
    public static CallResult exec(Object handler, int timeoutms, String methodName, Object... params) {
        // A null varargs array becomes empty, so only parameterless methods can match.
        Object[] p = params == null ? new Object[0] : params;
        return callMethode(new CallAdapter() {
            @Override
            public Object callMethode(Object... objects) throws Exception {
                // The lookup runs on the worker, so a missing method becomes EXCEPTION holding a
                // NoSuchMethodException instead of being thrown to the caller.
                Method method = findMethod(handler.getClass(), methodName, p);
                if (method == null) throw new NoSuchMethodException(handler.getClass().getName() + "." + methodName);
                try {
                    return method.invoke(handler, p);
                } catch (InvocationTargetException e) {
                    // Unwrapping puts the target's own throwable into CallResult, e.g. an
                    // IllegalStateException thrown by the target yields RUNTIMEEXCEPTION.
                    Throwable t = e.getCause();
                    if (t instanceof Exception) throw (Exception) t;
                    if (t instanceof Error) throw (Error) t;
                    throw e;
                }
            }

            @Override
            public String getMethodeName() {
                return "TimerCall.exec-" + handler.getClass().getName() + "." + methodName;
            }

            @Override
            public String getMethodeInfo() {
                return p.length + "-Parameter";
            }
        }, timeoutms);
    }

    /** sucht eine öffentliche Methode, deren Parameter zu den Argumenten passen */
    private static Method findMethod(Class<?> c, String name, Object[] args) {
        // The first public method, inherited ones included, whose name, count and argument types
        // fit wins; among several fitting overloads the getMethods order decides.
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++) {
                // Arguments arrive boxed, so a primitive parameter type is checked via its
                // wrapper, e.g. int as Integer.
                Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
                // null fits only reference parameters, since invoke cannot unbox it.
                ok = args[i] == null ? !types[i].isPrimitive() : t.isInstance(args[i]);
            }
            if (ok) return m;
        }
        return null;
    }
}
