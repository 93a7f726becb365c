/*
 * Holds functional interfaces, here one taking three arguments, for use with lambdas.
 */
package at.letto.tools.rest;

public class FunctionInterfaces {

    /** Funktion mit drei Parametern */
    @FunctionalInterface
    public interface ThreeParameterFunction<T, U, V, R> {
        R apply(T t, U u, V v);
    }
}
