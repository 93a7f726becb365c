/*
 * Abstract base for checkers that keep a program's source, its name and the grading configuration
 * in protected fields set by the constructor; subclasses implement the two methods that each
 * return a Bewertung.
 */
package at.letto.plugins.codecheck.bewertungSprachen.checkModule;

import at.letto.plugins.codecheck.bewertungSprachen.Bewertung;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;

public abstract class DynamicCodeChecker {

    protected String programm;
    protected BewertungConfiguration bewertungConf;
    protected String programmName;

    public DynamicCodeChecker(String programm, String programmName, BewertungConfiguration bewertungConf) {
        this.programm = programm;
        this.programmName = programmName;
        this.bewertungConf = bewertungConf;
    }

    public abstract Bewertung macheBewertung();

    public abstract Bewertung testeMustercode();

}
