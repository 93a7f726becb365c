package at.letto.plugins.multimeter;

/** Messgeräte des Multimeter-Plugins, die Namen sind die Schlüssel in MultimeterSetup.setupMG */
public enum MG {
    /**
     * The names are lookup keys, so renaming a constant breaks finding its setup.
     */
    UNIGOR, NORMAMETER, CA5001, CA5011, GANZUNIV1, LM1010, EPM8705, ESCORT97, MX0090, PX120,
    STA100, STHz, STV, STV2, STV500, STcosf, WATTMETER, WM01
}
