package at.letto.math.enums;

/** Whether a tolerance is an absolute value or relative to the expected value. */
public enum TOLERANZMODE {
    /**
     * RELATIV scales with the expected value, e.g. 1% of 200 is 2.
     */
    ABSOLUT, RELATIV
}
