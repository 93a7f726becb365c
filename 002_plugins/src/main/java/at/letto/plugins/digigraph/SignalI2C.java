/*
 * Draws one line of an I2C write transfer, either SCL or SDA as chosen by signal, from shared
 * clock, level, address and data settings. setWerte flattens the words into the bit list: 7
 * address bits with the highest first followed by two zero bits, then 8 bits and one zero bit per
 * data byte. getSignal divides time into clock periods: idle, start, one period per bit, stop,
 * idle. Only the SDA instance reports variables, datasets and task text; the SCL instance returns
 * empty results, so a pair of lines lists each setting once.
 */
package at.letto.plugins.digigraph;

import at.letto.math.VarHash;
import at.letto.plugins.dto.PluginDatasetDto;

import java.util.List;
import java.util.Vector;

/**
 * eine Leitung einer I2C-Schreibübertragung: i2c,name:Takt,Low,High:Adresse:Daten
 * Start, 7-Bit-Adresse, R/W=0, ACK, je Datenbyte 8 Bit und ACK, Stop.
 */
public class SignalI2C extends Signal {
    /**
     * Chooses which of the two lines getSignal returns; all other settings are the same for both.
     */
    private final SIGNAL signal;
    private double takt, lowPegel, highPegel;
    private final String taktVar, lowPegelVar, highPegelVar;
    private final Vector<DigitalData> adresse, data;
    /**
     * Rebuilt by each setWerte call and empty before the first one.
     */
    private final Vector<Boolean> bits = new Vector<>();

    public SignalI2C(SIGNAL signal, String name, Vector<Vector<String>> pars) {
        this.signal = signal;
        this.name = name;
        takt = parWert(pars, 0, 0, 100000); taktVar = parVar(pars, 0, 0);
        lowPegel = parWert(pars, 0, 1, 0); lowPegelVar = parVar(pars, 0, 1);
        highPegel = parWert(pars, 0, 2, 5); highPegelVar = parVar(pars, 0, 2);
        adresse = parData(pars, 1, "adr");
        data = parData(pars, 2, "data");
    }

    @Override
    public void setWerte(VarHash vars) {
        takt = wert(vars, taktVar, takt);
        lowPegel = wert(vars, lowPegelVar, lowPegel); highPegel = wert(vars, highPegelVar, highPegel);
        bits.clear();
        // Each address word adds bits 6 down to 0, then R/W = 0 and a zero ACK, which is 9 entries
        // per address.
        for (DigitalDataWord a : words(adresse, vars)) { for (int i = 6; i >= 0; i--) bits.add(a.getBit(i)); bits.add(false); bits.add(false); }
        // Each data word adds bits 7 down to 0 and a zero ACK, 9 entries per byte.
        for (DigitalDataWord d : words(data, vars)) { for (int i = 7; i >= 0; i--) bits.add(d.getBit(i)); bits.add(false); }
    }

    /** Ruhe, Start, Bits, Stop und Ruhe je eine Taktzeit */
    @Override
    public double getTmax() { return (bits.size() + 4) / takt; }

    @Override
    public double getSignal(double t) {
        double p = t * takt;
        // Example: at 100000 Hz, t = 25 µs gives p = 2.5, so k = 0 and f = 0.5, which is the
        // second half of the first bit.
        int k = (int) Math.floor(p) - 2;          // Bitnummer, -2 Ruhe, -1 Start
        double f = p - Math.floor(p);
        boolean scl, sda;
        // Idle keeps both lines high. In the start period SDA falls at half the period while SCL
        // stays high until 0.75. In the stop period SCL rises at 0.25 and SDA rises at 0.5 while
        // SCL is high. For a data bit SCL is low in the first half and high in the second, and SDA
        // holds the bit for the whole period.
        if (k < -1 || k > bits.size()) { scl = true; sda = true; }
        else if (k == -1) { scl = f < 0.75; sda = f < 0.5; }
        else if (k == bits.size()) { scl = f >= 0.25; sda = f >= 0.5; }
        else { scl = f >= 0.5; sda = bits.get(k); }
        // Only the selected line's level is returned; the other is computed and dropped.
        return (signal == SIGNAL.SCL ? scl : sda) ? highPegel : lowPegel;
    }

    @Override
    public double[] getMinMax(double tmin, double tmax) {
        return new double[]{Math.min(lowPegel, highPegel), Math.max(lowPegel, highPegel)};
    }

    @Override
    public Vector<String> getVars() {
        Vector<String> ret = new Vector<>();
        // SCL returns an empty list, so the variables of the transfer are counted once, through
        // SDA.
        if (signal != SIGNAL.SDA) return ret;
        for (String v : new String[]{taktVar, lowPegelVar, highPegelVar}) if (v != null) ret.add(v);
        for (DigitalData d : adresse) ret.addAll(d.getVars());
        for (DigitalData d : data) ret.addAll(d.getVars());
        return ret;
    }

    @Override
    public void generateDatasets(List<PluginDatasetDto> datasetDtoList) {
        if (signal != SIGNAL.SDA) return;
        if (taktVar != null) datasetDtoList.add(new PluginDatasetDto(taktVar, "I:100000,400000", "Hz", false));
        if (lowPegelVar != null) datasetDtoList.add(new PluginDatasetDto(lowPegelVar, "0", "V", false));
        if (highPegelVar != null) datasetDtoList.add(new PluginDatasetDto(highPegelVar, "3.3,5", "V", false));
        // Address words give no datasets of their own; only the first variable of each address
        // entry gets an offered value range.
        for (DigitalData d : adresse) if (!d.getVars().isEmpty()) datasetDtoList.add(new PluginDatasetDto(d.getVars().get(0), "I:8-119", "", false));
        for (DigitalData d : data) d.generateDatasets(datasetDtoList);
    }

    @Override
    public String getAngabe(String params) {
        // The SCL line adds no text; the SDA line describes the whole transfer.
        if (signal != SIGNAL.SDA) return "";
        String ret = "I2C " + name + ": Adresse ";
        for (DigitalData d : adresse) ret += d.angabe() + " ";
        ret += "Daten ";
        for (DigitalData d : data) ret += d.angabe() + " ";
        return ret.trim() + "; ";
    }
}
