/*
 * Keeps an identical call from running concurrently. A key is built from the data arguments and
 * the method name. The first caller registers the key in runningMethods and runs the function.
 * Later callers with an equal key block until that run ends, then return without running the
 * function. Function results are discarded in both overloads.
 */
package at.letto;

import at.letto.tools.rest.FunctionInterfaces;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class ParallelMethods {

    List<String> runningMethods = new Vector<>();

    /**
     * Joins the parts with commas; for example, 5, "x" and "calc" give "5,x,calc".
     */
    private String  getMethodKey(String ... par) {
        return Arrays.stream(par).collect(Collectors.joining(","));
    }
    /**
     * Tests for and registers a key in one synchronized step. Returns null if an equal key is
     * already registered, otherwise the key itself.
     */
    private synchronized String checkRunning(String ... par) {
        String hash = getMethodKey(par);
        if (runningMethods.contains(hash)) return null;
        runningMethods.add(hash);
        return hash;
    }

    public <T,S,D1,D2> void singleExecute(FunctionInterfaces.ThreeParameterFunction<S,D1,D2,T> function, S service, D1 d1, D2 d2, String method) {
        // d1 and d2 must be non-null, since toString is called on them.
        String hash = checkRunning(d1.toString(),d2.toString(),method);
        if (hash==null) {
            // Methode laeuft bereits ==> warten bis sie fertig ist
            hash = getMethodKey(d1.toString(),d2.toString(),method);
            synchronized (runningMethods) {
                // Loops because notifyAll wakes the waiters for every key, so each waiter rechecks
                // its own key. After an interrupt the flag is set again and the loop keeps
                // checking.
                while (runningMethods.contains(hash)) try {
                    runningMethods.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();  // ThreadKill
                }
            }
        } else {
            // The key is removed even if function throws, so later callers with the same key
            // are released.
            try {
                function.apply(service,d1,d2);
            } finally {
                synchronized (runningMethods) {
                    runningMethods.remove(hash);
                    runningMethods.notifyAll();
                }
            }
        }
    }
    /**
     * Two-argument variant that follows the same protocol with the key "d1,method".
     */
    public <T,S,D1> void singleExecute(BiFunction<S,D1,T> function, S service, D1 d1, String method) {
        String hash = checkRunning(d1.toString(),method);
        if (hash==null) {
            // Methode laeuft bereits ==> warten bis sie fertig ist
            hash = getMethodKey(d1.toString(),method);
            synchronized (runningMethods) {
                while (runningMethods.contains(hash)) try {
                    runningMethods.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();  // ThreadKill
                }
            }
        } else {
            try {
                function.apply(service,d1);
            } finally {
                synchronized (runningMethods) {
                    runningMethods.remove(hash);
                    runningMethods.notifyAll();
                }
            }
        }

    }

}
