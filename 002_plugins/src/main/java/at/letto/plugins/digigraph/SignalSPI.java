/*
 * Draws one line of an SPI transfer in mode 0, either SS, SCK, MOSI or MISO, chosen by signal. It
 * reuses bit rate, bits, levels and the MOSI words of the parent class and adds MISO words from
 * parameter group 2, which setWerte resolves next to the parent's words. The transfer starts after
 * one idle bit time and is followed by another. SS reports the shared variables, datasets and
 * text; MISO reports its own data as well; SCK and MOSI report nothing.
 */
package at.letto.plugins.digigraph;

import at.letto.math.VarHash;
import at.letto.plugins.dto.PluginDatasetDto;

import java.util.List;
import java.util.Vector;

/**
 * eine Leitung einer SPI-Übertragung (Modus 0): spi,name:Takt,Bits,Low,High:MOSI-Daten:MISO-Daten
 * SS ist während der Übertragung low, Daten werden mit dem höchstwertigen Bit zuerst übertragen.
 */
public class SignalSPI extends SignalBit {
    private final SIGNAL signal;
    private final Vector<DigitalData> miso;
    private Vector<DigitalDataWord> misoWords = new Vector<>();

    public SignalSPI(SIGNAL signal, String name, Vector<Vector<String>> pars) {
        super(name, pars);
        this.signal = signal;
        // Only when pars is null or has fewer than two groups is the data read again under the
        // name mosi; otherwise the parent's data stays.
        if (pars == null || pars.size() < 2) data = parData(pars, 1, "mosi");
        miso = parData(pars, 2, "miso");
    }

    @Override
    public void setWerte(VarHash vars) {
        super.setWerte(vars);
        misoWords = words(miso, vars);
    }

    /**
     * Adds one idle bit time before and after; for example 1 word of 8 bits at 1000 Bd gives 10 /
     * 1000 = 0.01 s.
     */
    @Override
    public double getTmax() { return (dataWords.size() * (int) bits + 2) / bitrate; }

    @Override
    public double getSignal(double t) {
        double T = 1 / bitrate;
        int b = (int) bits, n = dataWords.size() * b;
        // Example: t = 2.5 ms at 1000 Bd gives tb = 1.5, which is bit 1, second half, so SCK is
        // high.
        double tb = t / T - 1;                      // Bitzeit ab Beginn der Übertragung
        // SS goes low half a bit before the first bit and returns high half a bit after the last.
        boolean aktiv = tb >= -0.5 && tb < n + 0.5;
        switch (signal) {
            case SS: return aktiv ? lowPegel : highPegel;
            // SCK is low in the first half and high in the second half of each bit, and low
            // outside the transfer.
            case SCK: return tb >= 0 && tb < n && tb - Math.floor(tb) >= 0.5 ? highPegel : lowPegel;
            default:
                if (tb < 0 || tb >= n) return lowPegel;
                int k = (int) tb;
                Vector<DigitalDataWord> w = signal == SIGNAL.MISO ? misoWords : dataWords;
                // When MISO has fewer words than MOSI, the missing part of the line is low.
                if (k / b >= w.size()) return lowPegel;
                return w.get(k / b).getBit(b - 1 - k % b) ? highPegel : lowPegel;
        }
    }

    @Override
    public Vector<String> getVars() {
        Vector<String> ret = super.getVars();
        if (signal == SIGNAL.MISO) for (DigitalData d : miso) ret.addAll(d.getVars());
        // The SS list holds the shared variables, MISO adds its own data variables, and SCK and
        // MOSI return an empty list.
        return signal == SIGNAL.SS || signal == SIGNAL.MISO ? ret : new Vector<>();
    }

    @Override
    public void generateDatasets(List<PluginDatasetDto> datasetDtoList) {
        if (signal == SIGNAL.SS) super.generateDatasets(datasetDtoList);
        if (signal == SIGNAL.MISO) for (DigitalData d : miso) d.generateDatasets(datasetDtoList);
    }

    @Override
    public String getAngabe(String params) { return signal == SIGNAL.SS ? "SPI " + super.getAngabe(params) : ""; }
}
