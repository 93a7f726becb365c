/*
 * Draws a function or time diagram on an oscilloscope-style grid, set up entirely through
 * ';'-separated draw parameters such as the template ch1(t):csin(10V,50Hz). parseDrawParams must
 * run before paint. It strips width tokens, builds a new Oszi, takes its size, turns autoscale on,
 * passes the remaining pieces to the oszi and then autoscales. The description and Maxima text are
 * always empty.
 */
package at.letto.plugins.graph;

import at.letto.math.VarHash;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.plugintools.Paintable;
import at.letto.plugins.plugintools.graphic.Oszi;
import at.letto.plugins.service.BasePluginDrawExtension;

import java.awt.Graphics2D;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

public class PluginGraph extends BasePluginDrawExtension {

	@Getter private String version="1.0";
	@Getter private String[] helpfiles= new String[]{"plugins/graph/Graph.html"};
	@Getter private String [] javascriptLibs = new String[]{ "plugins/plugintools.js"};
	/**
	 * Null until parseDrawParams builds it; paint dereferences it.
	 */
	private Oszi oszi = null;

    @Getter private String initPluginJS = "initPluginGraph";

	public PluginGraph(String name, String params) {
		super(name, params);
        parsePluginParameters(params);
	}

	/**
	 * Liefert eine Beschreibung des Bildes wie das Bild beschrieben werden muss
	 */
	@Override
	public String getAngabe(String params) {
        return "";
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		Vector<String[]> ret = new Vector<>();
		ret.add(new String[]{"Zeitdiagramm ","[PIG "+name+" \"ch1(t):csin(10V,50Hz)\"]","Zeitdiagramm in voller Breite"});
		return ret;
	}

    @Override
    public String getMaxima(String params, PluginQuestionDto q, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
        return "";
    }

	/**
	 * Zeichnet das Diagramm auf dem Graphics Objekt g.
	 */
	@Override
	public void paint(Graphics2D g, PluginImageResultDto pluginImageResultDto) {
		//--- Hintergrund 
		Paintable pe = oszi;
		// Elements flagged true are drawn behind the diagram, the rest on top after the oszi has
		// painted.
		pe.preparePaint(g,null);
        paintDrawElements(g,true);
		pe.paint(g);
        paintDrawElements(g,false);
	}

	/**
	 * Parameter des Diagramms setzen
	 */
	@Override
	public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
        super.parseDrawParams(params,q,pluginImageResultDto);
        // A null parameter string is handled as empty.
        if (params==null) params="";
        String[] par = params.split(";");

        Vector<String> pars = new Vector<String>();

        for (String p : par)
            pars.add(p);

        // Breitenangabe wN auswerten und aus den Parametern entfernen
        Matcher m;
        // Width tokens are removed so the oszi never sees them, and i-- keeps the loop on the
        // element that moved into the freed slot. Example: w80;ch1(t):... sets 80 and leaves only
        // the channel piece.
        for (int i=0; i<pars.size(); i++) {
            String p = pars.get(i);
            if ((m=Pattern.compile("^[wW](\\d+)$").matcher(p.trim())).find()) {
                imageWidthProzent = Integer.parseInt(m.group(1));
                if (imageWidthProzent < 0) imageWidthProzent = 1;
                if (imageWidthProzent > 100) imageWidthProzent = 100;
                pars.remove(i); i--;
            }
        }

		// Size is computed before any parameter is applied, so width and height come from a fresh
		// oszi.
		oszi=new Oszi();
		//Oszi Zeichnen
		oszi.calcSize(null);
		width=oszi.getWidth();
		height=oszi.getHeight();
		
		//Default
		oszi.autoscale=true;

        // Die besonderen Parameter holen
        for (String p : pars)
            oszi.parseDrawParam(p,q);

		// Skalieren
		oszi.autoScale();
		VarHash vars = new VarHash(q.getVars());
        // Gets the unfiltered array, width tokens included.
        parseDrawParameters(par);
        calculateDrawParameters(vars,q);
	}
	
}
