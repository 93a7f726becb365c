/*
 * Holds the display and input settings of a plot plugin on top of the AbstractPluginDTO data, with
 * defaults of cursor "CNUM", input mode "NONE", empty axis lists, zero offsets and counter, full
 * image width and no multiple-choice data. It only stores values through plain getters and
 * setters.
 */
package at.letto.plugins.plot;

import at.letto.plugins.dto.AbstractPluginDTO;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.interfaces.PluginService;

import java.util.ArrayList;

public class PlotPluginDto extends AbstractPluginDTO {

    private String cursor = "CNUM";
    private String inputmode = "NONE";
    private ArrayList<PlotAchseDto> hachsen = new ArrayList<>();
    private ArrayList<PlotAchseDto> vachsen = new ArrayList<>();
    private int xtranslate = 0;
    private int ytranslate = 0;
    private int inputcounter = 0;
    private int imageWidthProzent = 100;
    /**
     * Stays null until setMc is called, so readers must allow for a missing value.
     */
    private PlotMCDto mc = null;

    /**
     * Only the superclass receives the arguments; every field here keeps its default.
     */
    public PlotPluginDto(String params, PluginService pi, PluginQuestionDto q, int nr) {
        super(params, pi, q, nr);
    }

    // ------------------------------- Getter und Setter -------------------------------------

    public String getCursor() {
        return cursor;
    }

    public String getInputmode() {
        return inputmode;
    }

    public ArrayList<PlotAchseDto> getHachsen() {
        return hachsen;
    }

    public ArrayList<PlotAchseDto> getVachsen() {
        return vachsen;
    }

    public int getXtranslate() {
        return xtranslate;
    }

    public int getYtranslate() {
        return ytranslate;
    }

    public int getInputcounter() {
        return inputcounter;
    }

    public int getImageWidthProzent() {
        return imageWidthProzent;
    }

    public PlotMCDto getMc() {
        return mc;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setInputmode(String inputmode) {
        this.inputmode = inputmode;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes through either reference
     * show up in getHachsen. setVachsen works the same way.
     */
    public void setHachsen(ArrayList<PlotAchseDto> hachsen) {
        this.hachsen = hachsen;
    }

    public void setVachsen(ArrayList<PlotAchseDto> vachsen) {
        this.vachsen = vachsen;
    }

    public void setXtranslate(int xtranslate) {
        this.xtranslate = xtranslate;
    }

    public void setYtranslate(int ytranslate) {
        this.ytranslate = ytranslate;
    }

    public void setInputcounter(int inputcounter) {
        this.inputcounter = inputcounter;
    }

    public void setImageWidthProzent(int imageWidthProzent) {
        this.imageWidthProzent = imageWidthProzent;
    }

    public void setMc(PlotMCDto mc) {
        this.mc = mc;
    }

    // ------------------------------ Konstruktoren ------------------------------------------
    public PlotPluginDto() {
    }
}
