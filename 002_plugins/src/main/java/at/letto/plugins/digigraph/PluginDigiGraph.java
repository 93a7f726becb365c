/*
 * Turns a semicolon-separated definition into digital signals (bit, UART, RS232, SPI, I2C) and
 * draws them as channels of an oscilloscope-style timing diagram. The constructor builds the
 * signal list once. generateDatasets, getVars and getAngabe join what each signal gives, in list
 * order. parseDrawParams must run before paint. It fills each signal from the question variables,
 * builds a new Oszi with one channel per signal, scales time to the longest signal and sets width
 * and height. paint then draws background elements, the oszi and foreground elements.
 */
package at.letto.plugins.digigraph;

import at.letto.math.VarHash;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.plugintools.Paintable;
import at.letto.plugins.plugintools.graphic.Oszi;
import at.letto.plugins.plugintools.graphic.OsziChannel;
import at.letto.plugins.service.BasePluginDrawExtension;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

public class PluginDigiGraph extends BasePluginDrawExtension {

	@Getter private String version="1.0";
	@Getter private String[] helpfiles= new String[]{"plugins/digigraph/DigiGraph.html"};
	@Getter private String [] javascriptLibs = new String[]{ "plugins/plugintools.js" };
	/**
	 * Filled only in the constructor. Its order fixes channel numbers, dataset order and variable
	 * order, and an SPI or I2C piece adds several entries.
	 */
	private Vector<Signal> signals;
	/**
	 * Null until parseDrawParams builds it; paint dereferences it, so drawing before parsing
	 * fails.
	 */
	private Oszi oszi = null;
	@Getter private String initPluginJS = "initPluginDigiGraph";

	public PluginDigiGraph(String name, String params) {
		super(name, params);
		// Each ';' piece defines one signal as type,name:group:group..., where every group after
		// the first colon is itself comma separated.
		String[] pa = params.split(";");
		signals = new Vector<>();

        //-----------------------------------------------------
        //--- Signale parsen
        //-----------------------------------------------------
        for (String p : pa) {
            String s = p.trim();
            // An exception while parsing one piece drops just that piece; the remaining pieces
            // still load.
            try {
                String ss[] = s.split(":");
                String def[] = ss[0].split(",");
                String signalArt = def[0].trim().toLowerCase();
                String sname = def.length > 1 ? def[1].trim() : "";

                // Example: the piece bit,A:0,1,1:x gives type bit, name A and pars [[0,1,1],[x]].
                Vector<Vector<String>> pars = new Vector<Vector<String>>();
                for (int i = 1; i < ss.length; i++) {
                    Vector<String> subpars = new Vector<>();
                    for (String sp : ss[i].split(","))
                        subpars.add(sp.trim());
                    pars.add(subpars);
                }
                // An unnamed piece is called CH plus the next list position, e.g. CH3 when two
                // signals already exist; SPI and I2C instead use the raw name, possibly empty, as
                // a prefix.
                String sn = sname.length() == 0 ? "CH" + (signals.size() + 1) : sname;
                // A type not listed here adds nothing and raises no error.
                switch (signalArt) {
                    case "bit":
                        signals.add(new SignalBit(sn, pars));
                        break;
                    case "uart":
                        signals.add(new SignalUART(SignalUART.UARTMODE.UART, sn, pars));
                        break;
                    case "rs232":
                        signals.add(new SignalUART(SignalUART.UARTMODE.RS232, sn, pars));
                        break;
                    // SPI expands into four channels that share the same pars, suffixed SS, CK, MO
                    // and MI.
                    case "spi":                           //Vier Signale anzeigen
                        signals.add(new SignalSPI(SignalSPI.SIGNAL.SS, sname + "SS", pars));
                        signals.add(new SignalSPI(SignalSPI.SIGNAL.SCK, sname + "CK", pars));
                        signals.add(new SignalSPI(SignalSPI.SIGNAL.MOSI, sname + "MO", pars));
                        signals.add(new SignalSPI(SignalSPI.SIGNAL.MISO, sname + "MI", pars));
                        break;
                    // I2C expands into two channels, SDA and SCL, with the same pars.
                    case "i2c":
                        signals.add(new SignalI2C(SignalI2C.SIGNAL.SDA, sname + "SDA", pars));
                        signals.add(new SignalI2C(SignalI2C.SIGNAL.SCL, sname + "SCL", pars));
                        break;
                }
            } catch (Exception e) {
            }
        }
        parsePluginParameters(config);
    }

    @Override
    public List<PluginDatasetDto> generateDatasets() {
        List<PluginDatasetDto> datasetDtoList = new ArrayList<>();
        // Each signal appends its own datasets to the shared list.
        for (Signal sig : signals)
            sig.generateDatasets(datasetDtoList);
        return datasetDtoList;
    }

    @Override
    public Vector<String> getVars() {
		Vector<String> ret = new Vector<>();
		for (Signal sig : signals) {
			for (String v : sig.getVars()) {
				ret.add(v);
			}
		}
		return ret;
	}

	/**
	 * Liefert eine Beschreibung des Bildes wie das Bild beschrieben werden muss
	 */
	@Override
	public String getAngabe(String params) {
        // Descriptions are joined without separators, in signal order.
        String ret = "";
		for (Signal sig : signals)
			ret += sig.getAngabe(params);
		return ret;
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		Vector<String[]> ret = new Vector<>();
		ret.add(new String[]{"Zeitdiagramm ","[PIG "+name+" \"\"]","Zeitdiagramm in voller Breite"});
		ret.add(new String[]{"Zeitdiagramm 50%","[PIG "+name+" \"w50\"]","Zeitdiagramm mit 50% Bildschirmbreite"});
		return ret;
	}

	/**
	 * Zeichnet das Digitalgramm auf dem Graphics Objekt g.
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
	 * Parameter des Digitalgramms setzen
	 */
	@Override
	public void parseDrawParams(String params, PluginQuestionDto q, PluginImageResultDto pluginImageResultDto) {
        super.parseDrawParams(params,q,pluginImageResultDto);
        VarHash vars = new VarHash(q.getVars());

        //-----------------------------------------------------
        //--- Standard-Parameter aus Bilddefinition bestimmen
        //-----------------------------------------------------
		String pa[]=null;
        // Only the width token is read here, from comma-separated pieces: w50 gives 50 and w150 is
        // capped to 100.
        if (params!=null && params.length()>0) {
			pa = params.split(",");
            if (pa != null && pa.length>0) {
                for (String p : pa) {
                    p = p.trim();
                    Matcher m;
                    if ((m = Pattern.compile("^[wW](\\d+)$").matcher(p)).find()) {
                        imageWidthProzent = Integer.parseInt(m.group(1));
                        if (imageWidthProzent < 0) imageWidthProzent = 1;
                        if (imageWidthProzent > 100) imageWidthProzent = 100;
                    }
                }
            }
        }

        //-----------------------------------------------------
        //--- Signale verarbeiten
        //-----------------------------------------------------
		double tmax = 0;
		// A new Oszi on each call, so channels from an earlier call are not carried over.
		oszi=new Oszi();

		//Signale eintragen
		for (int ch = 0; ch < signals.size() ; ch++) {
			Signal sig = signals.get(ch);
            // Variable Werte dieses Signals auf Basis der Variablen Q ersetzen
			sig.setWerte(vars);
            // Zeit bestimmen für die rechnerische Skalierung der x-Achse
            double t = sig.getTmax();
			// The longest signal time sets the common x-axis scale.
			if (t>tmax) tmax=t;
            // Signal auf Oszi Channel zuordnen und zum Oszi dazufügen
            OsziChannel oc = oszi.addChannel(new OsziChannel(ch+1));
			oc.number=ch+1;
			oc.kopplung= OsziChannel.KOPPLUNG.DC;
			// Each channel's offset is half of divY.
			oc.offset=oszi.divY/2;
			oc.color=oszi.colors[ch%oszi.colors.length];
			oc.einheit="V";
			oc.signal=sig;
		}
		// With no signals, or only signals of zero length, tmax stays 0; forcing 1 keeps scaleTime
		// from getting zero.
		if (tmax==0)
			tmax=1;
		oszi.scaleTime(tmax);

		//Oszi Zeichnen
		oszi.calcSize(null);
		// Width and height are taken only after calcSize has sized the oszi.
		width=oszi.getWidth();
		height=oszi.getHeight();
		
		//Parameter einsetzen
        String[] par = params != null ? params.split(";") : new String[0];
        Vector<String> pars = new Vector<>();
        if (oszi.channels.size() == 2)
            pars.add("oszi2ch");
        if (oszi.channels.size() == 4)
            pars.add("oszi4ch");
        for (String p : par)
            pars.add(p);
        for (String p : pars) {
            oszi.parseDrawParam(p,q);
        }
        // The base-class draw parameters are parsed from the same pieces, then evaluated against
        // the question variables.
        this.parseDrawParameters(par);
        calculateDrawParameters(vars,q);
    }

}
