/*
 * Holds the answer text for the plot plugin as a session bean named "plot", passing it through
 * getAnswer and setAnswer unchanged.
 */
package at.letto.plugins.plot;

import at.letto.plugins.PluginHandlerInput;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

@Named("plot")
@SessionScoped
public class PlotHandler extends PluginHandlerInput implements Serializable {

    private String werte;     // Eingaben im Antwortfeld
    /**
     * Initial plot text, only stored and returned here.
     */
    private String initPlot;

    /*************************************************************************************
     * abstrakte Methoden
     *************************************************************************************/

    @Override
    public String getAnswer() {
        return werte;
    }

    @Override
    public void setAnswer(String answer) {
        werte = answer;
    }

    @Override
    public String getImg() {
        // This handler produces no image, so callers always receive null.
        return null;
    }

    @Override
    public void setPluginDef(String piDef) {
        // Adds nothing to the base class behaviour.
        super.setPluginDef(piDef);
    }

    /*************************************************************************************
     *          Getters und Setters
     *************************************************************************************/

    public String getWerte() {
        return werte;
    }

    public void setWerte(String werte) {
        this.werte = werte;
    }

    public String getInitPlot () {
        return initPlot;
    }
    public void setInitPlot (String plot){
        this.initPlot = plot;
    }
}
