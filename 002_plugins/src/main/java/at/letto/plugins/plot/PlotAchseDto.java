/*
 * Holds the settings of one plot axis as plain mutable values: scale and orientation as strings,
 * pixel size and scaling, variable and display name, a unit with factor, offset and TeX text, and
 * grid, colour and font-size options. Each getter returns its field and each setter overwrites it.
 * An instance is filled either field by field after the no-argument constructor or all at once
 * through the full constructor.
 */
package at.letto.plugins.plot;

public class PlotAchseDto {

    /**
     * Defaults to "LINEAR", the same text as the constant name Achse.SKALA.LINEAR used in this
     * package; the string is stored as given and never checked.
     */
    private String     skala = "LINEAR";

    private int          maxpixel;

    /**
     * The field name starts with a capital letter, so its setter and the full constructor assign
     * it without this, relying on the parameter name pixelProEinheit differing in case.
     */
    private double PixelProEinheit;

    private double origin;

    private String             var;

    private String             name;

    private String             einheit;

    /**
     * Held as given together with einheitoffset, with no conversion here; both stay 0.0 when only
     * the no-argument constructor is used.
     */
    private double einheitfaktor;

    private double einheitoffset;

    private String             einheitTex;

    /**
     * From here on the fields are public as well as having accessors, so callers can bypass the
     * setters; the default matches the name Achse.ORIENTIERUNG.HORIZONTAL.
     */
    public String orientierung = "HORIZONTAL";

    public double                maingrid = 0.0;

    public int                   helpgridlines = 0;

    /**
     * The field and its getter share the name isMasterAchse, which Java allows because fields and
     * methods have separate namespaces; the setter is named setMasterAchse.
     */
    public boolean               isMasterAchse = false;

    public String                colorAchse = "black";

    public String                colorGrid = "black";

    public String                colorHelp = "lightgray";

    public String                colorLegend = "black";

    public String                colorNumbers = "black";

    /**
     * Plain ints with defaults 20 and 15 and no range check, so zero or negative values pass
     * through unchanged.
     */
    public int             sizeLegend   = 20;

    public int             sizeNumbers  = 15;

    // methods

    public String getSkala() {
        return skala;
    }

    public int getMaxpixel() {
        return maxpixel;
    }

    public double getPixelProEinheit() {
        return PixelProEinheit;
    }

    public double getOrigin() {
        return origin;
    }

    public String getVar() {
        return var;
    }

    public String getName() {
        return name;
    }

    public String getEinheit() {
        return einheit;
    }

    public double getEinheitfaktor() {
        return einheitfaktor;
    }

    public double getEinheitoffset() {
        return einheitoffset;
    }

    public String getEinheitTex() {
        return einheitTex;
    }

    public String getOrientierung() {
        return orientierung;
    }

    public double getMaingrid() {
        return maingrid;
    }

    public int getHelpgridlines() {
        return helpgridlines;
    }

    public boolean isMasterAchse() {
        return isMasterAchse;
    }

    public String getColorAchse() {
        return colorAchse;
    }

    public String getColorGrid() {
        return colorGrid;
    }

    public String getColorHelp() {
        return colorHelp;
    }

    public String getColorLegend() {
        return colorLegend;
    }

    public String getColorNumbers() {
        return colorNumbers;
    }

    public int getSizeLegend() {
        return sizeLegend;
    }

    public int getSizeNumbers() {
        return sizeNumbers;
    }

    public void setSkala(String skala) {
        this.skala = skala;
    }

    public void setMaxpixel(int maxpixel) {
        this.maxpixel = maxpixel;
    }

    public void setPixelProEinheit(double pixelProEinheit) {
        PixelProEinheit = pixelProEinheit;
    }

    public void setOrigin(double origin) {
        this.origin = origin;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public void setEinheitfaktor(double einheitfaktor) {
        this.einheitfaktor = einheitfaktor;
    }

    public void setEinheitoffset(double einheitoffset) {
        this.einheitoffset = einheitoffset;
    }

    public void setEinheitTex(String einheitTex) {
        this.einheitTex = einheitTex;
    }

    public void setOrientierung(String orientierung) {
        this.orientierung = orientierung;
    }

    public void setMaingrid(double maingrid) {
        this.maingrid = maingrid;
    }

    public void setHelpgridlines(int helpgridlines) {
        this.helpgridlines = helpgridlines;
    }

    public void setMasterAchse(boolean masterAchse) {
        isMasterAchse = masterAchse;
    }

    public void setColorAchse(String colorAchse) {
        this.colorAchse = colorAchse;
    }

    public void setColorGrid(String colorGrid) {
        this.colorGrid = colorGrid;
    }

    public void setColorHelp(String colorHelp) {
        this.colorHelp = colorHelp;
    }

    public void setColorLegend(String colorLegend) {
        this.colorLegend = colorLegend;
    }

    public void setColorNumbers(String colorNumbers) {
        this.colorNumbers = colorNumbers;
    }

    public void setSizeLegend(int sizeLegend) {
        this.sizeLegend = sizeLegend;
    }

    public void setSizeNumbers(int sizeNumbers) {
        this.sizeNumbers = sizeNumbers;
    }

    /**
     * Keeps every field initialiser: LINEAR scale, HORIZONTAL orientation, black colours except
     * lightgray for help lines, and sizes 20 and 15; the numbers are 0 and var, name, einheit and
     * einheitTex are null.
     */
    public PlotAchseDto(){}

    /**
     * Sets all 21 fields and overrides every default, so passing null for skala, orientierung or a
     * colour leaves that field null instead of falling back to its initial value.
     */
    public PlotAchseDto(String skala, int maxpixel, double pixelProEinheit, double origin, String var, String name, String einheit, double einheitfaktor, double einheitoffset, String einheitTex, String orientierung, double maingrid, int helpgridlines, boolean isMasterAchse, String colorAchse, String colorGrid, String colorHelp, String colorLegend, String colorNumbers, int sizeLegend, int sizeNumbers) {
        this.skala = skala;
        this.maxpixel = maxpixel;
        PixelProEinheit = pixelProEinheit;
        this.origin = origin;
        this.var = var;
        this.name = name;
        this.einheit = einheit;
        this.einheitfaktor = einheitfaktor;
        this.einheitoffset = einheitoffset;
        this.einheitTex = einheitTex;
        this.orientierung = orientierung;
        this.maingrid = maingrid;
        this.helpgridlines = helpgridlines;
        this.isMasterAchse = isMasterAchse;
        this.colorAchse = colorAchse;
        this.colorGrid = colorGrid;
        this.colorHelp = colorHelp;
        this.colorLegend = colorLegend;
        this.colorNumbers = colorNumbers;
        this.sizeLegend = sizeLegend;
        this.sizeNumbers = sizeNumbers;
    }
}
