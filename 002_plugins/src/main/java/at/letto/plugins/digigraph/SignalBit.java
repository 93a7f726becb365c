/*
 * Turns a list of data words into a serial bit waveform that can be sampled at any time. The
 * constructor reads four numeric settings (bit rate, bits per word, low and high level), each with
 * an optional variable name, plus the data. setWerte replaces the settings by variable values and
 * builds dataWords, so it must run before getTmax and getSignal. getSignal maps a time to one bit
 * of one word, with the highest bit first. getVars, generateDatasets and getAngabe report the
 * variables, their value sets and the task text.
 */
package at.letto.plugins.digigraph;

import at.letto.math.VarHash;
import at.letto.plugins.dto.PluginDatasetDto;

import java.util.List;
import java.util.Vector;

/**
 * einfache Bitfolge: bit,name:Bitrate,Bits,Low,High:Daten,...
 * Jedes Datenwort wird mit der angegebenen Bitanzahl, höchstwertiges Bit zuerst, ausgegeben.
 */
public class SignalBit extends Signal {
    /**
     * Current numeric settings, overwritten by setWerte whenever a matching variable name is set.
     */
    protected double bitrate, bits, lowPegel, highPegel;
    /**
     * A null name means the setting is a fixed number; getVars, generateDatasets and getAngabe
     * skip or inline those.
     */
    protected String bitrateVar, bitsVar, lowPegelVar, highPegelVar;
    protected Vector<DigitalData> data;
    /**
     * Stays empty until setWerte runs, so getTmax is 0 and getSignal returns lowPegel before that.
     */
    protected Vector<DigitalDataWord> dataWords = new Vector<>();

    public SignalBit(String name, Vector<Vector<String>> pars) {
        this.name = name;
        // The four settings come from positions 0 to 3 of parameter group 0 and the data from
        // group 1, matching the format in the class comment.
        bitrate = parWert(pars, 0, 0, 1000); bitrateVar = parVar(pars, 0, 0);
        bits = parWert(pars, 0, 1, 8); bitsVar = parVar(pars, 0, 1);
        lowPegel = parWert(pars, 0, 2, 0); lowPegelVar = parVar(pars, 0, 2);
        highPegel = parWert(pars, 0, 3, 5); highPegelVar = parVar(pars, 0, 3);
        data = parData(pars, 1, "data");
    }

    @Override
    public void setWerte(VarHash vars) {
        bitrate = wert(vars, bitrateVar, bitrate); bits = wert(vars, bitsVar, bits);
        lowPegel = wert(vars, lowPegelVar, lowPegel); highPegel = wert(vars, highPegelVar, highPegel);
        dataWords = words(data, vars);
    }

    @Override
    public double getTmax() { return dataWords.size() * (int) bits / bitrate; }

    @Override
    public double getSignal(double t) {
        // n is the bit index counted from time 0; for example t = 0.0105 s at 1000 Bd gives n =
        // 10, so with b = 8 it is word 1, bit 8 - 1 - 2 = 5.
        int n = (int) Math.floor(t * bitrate), b = (int) bits;
        // Before the first bit and after the last the line rests at the low level.
        if (n < 0 || n >= dataWords.size() * b) return lowPegel;
        return dataWords.get(n / b).getBit(b - 1 - n % b) ? highPegel : lowPegel;
    }

    @Override
    public double[] getMinMax(double tmin, double tmax) {
        // Uses min and max so the range is right even when lowPegel is above highPegel.
        return new double[]{Math.min(lowPegel, highPegel), Math.max(lowPegel, highPegel)};
    }

    @Override
    public Vector<String> getVars() {
        Vector<String> ret = new Vector<>();
        // Only variables that are set are listed.
        for (String v : new String[]{bitrateVar, bitsVar, lowPegelVar, highPegelVar}) if (v != null) ret.add(v);
        for (DigitalData d : data) ret.addAll(d.getVars());
        return ret;
    }

    @Override
    public void generateDatasets(List<PluginDatasetDto> datasetDtoList) {
        // Each variable gets its unit and a fixed set of offered values; the data words add their
        // own datasets.
        if (bitrateVar != null) datasetDtoList.add(new PluginDatasetDto(bitrateVar, "I:1000,2000,5000,10000", "Bd", false));
        if (bitsVar != null) datasetDtoList.add(new PluginDatasetDto(bitsVar, "4,8", "", false));
        if (lowPegelVar != null) datasetDtoList.add(new PluginDatasetDto(lowPegelVar, "0", "V", false));
        if (highPegelVar != null) datasetDtoList.add(new PluginDatasetDto(highPegelVar, "3.3,5", "V", false));
        for (DigitalData d : data) d.generateDatasets(datasetDtoList);
    }

    @Override
    public String getAngabe(String params) {
        // The bit rate appears as {variable} when it is variable, otherwise as an integer with Bd.
        String ret = name + ": " + (bitrateVar != null ? "{" + bitrateVar + "}" : (int) bitrate + "Bd") + ", ";
        for (DigitalData d : data) ret += d.angabe() + " ";
        // The trailing space is trimmed and "; " separates this signal from the next.
        return ret.trim() + "; ";
    }
}
