// Stand-in for the JacoMax library's exception (not served by Maven Central): thrown when a call to
// the Maxima process does not answer within its time-out.
package uk.ac.ed.ph.jacomax;

public class MaximaTimeoutException extends Exception {
    public MaximaTimeoutException(String message) {
        super(message);
    }
}
