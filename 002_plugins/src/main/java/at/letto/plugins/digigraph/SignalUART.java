/*
 * Produces the voltage of an asynchronous serial (UART or RS232) transmission as a function of
 * time. The constructor reads a first parameter row of line settings, each either a literal or a
 * variable name, and a second row of data items. setWerte then resolves those variables from a
 * VarHash and expands the data into words. getTmax derives the bit and frame durations from the
 * resolved settings and getSignal reads them, so calls must run setWerte, then getTmax, then
 * getSignal. getVars, generateDatasets and getAngabe expose the variable names, their value lists
 * and a short text of the line format.
 */
package at.letto.plugins.digigraph;

import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.plugins.dto.PluginDatasetDto;

import java.math.BigInteger;
import java.util.List;
import java.util.Vector;

public class SignalUART extends Signal {

        /**
         * Sets only the default levels in the constructor: RS232 uses 12 for low and -12 for high,
         * UART uses 0 and 5, and both idle at the high level.
         */
        public enum UARTMODE {UART,RS232};

        /**
         * Each line setting comes as a literal plus an optional variable name. When the name is
         * set and the VarHash holds a result for it, setWerte overwrites the literal; otherwise
         * the literal stays.
         */
        protected int baudrate=9600;
        protected String baudrateVar=null;
        protected int datenbits=8;
        protected String datenbitsVar=null;
        protected int parity=0; // 0=kein Parity-Bit 1=Odd 2=Even
        protected String parityVar=null;
        /**
         * A double, so fractional stop lengths such as 1.5 bit times enter the frame length.
         */
        protected double stopbits=1;
        protected String stopbitsVar=null;
        /**
         * Levels are plain numbers and may be negative, as RS232 mode sets them. High is the level
         * of a 1 bit and of the stop bits; low is that of a 0 bit and of the start bit.
         */
        protected double lowPegel=0;
        protected String lowPegelVar=null;
        protected double highPegel=5;
        protected String highPegelVar=null;
        protected double idlePegel=5;
        protected String idlePegelVar=null;
        /**
         * Count of idle bit times before the first frame; getTmax and getSignal multiply it by
         * TBit.
         */
        protected double startIdle=0;
        protected String startIdleVar=null;
        /**
         * Bit time 1/baudrate and frame time, derived in getTmax and read by getSignal; both stay
         * 0 until getTmax runs.
         */
        protected double TBit=0;
        protected double TFrame=0;
        /**
         * Data items as parsed from the second parameter row, literals or variables, still
         * unresolved.
         */
        protected Vector<DigitalData> data = new Vector<DigitalData>();
        /**
         * One entry per transmitted frame, rebuilt on every setWerte call; null before the first
         * call.
         */
        public Vector<DigitalDataWord> dataWords;

        public SignalUART() {
        }

        /**
         * Row 0 of pars holds up to eight settings by position: baud rate, data bits, parity, stop
         * bits, low, high, idle level and leading idle bits. Positions past 7 are ignored. Row 1
         * holds the data items. Any entry that fits no accepted form throws a RuntimeException.
         */
        public SignalUART(UARTMODE mode, String name, Vector<Vector<String>> pars) {
                this();

                // Numeric, non-symbolic evaluation, used only to turn 0b and 0x literals into
                // numbers.
                CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.MAXIMA).setSymbolicMode(false);
                if (pars==null) pars=new Vector<Vector<String>>();
                switch (mode) {
                        case RS232:
                                lowPegel=12;
                                highPegel=-12;
                                idlePegel=highPegel;
                                break;
                        case UART:
                                lowPegel=0;
                                highPegel=5;
                                idlePegel=highPegel;
                                break;
                }
                this.name=name;

                // A missing, null or empty first row, or one holding a single empty string, binds
                // the four main settings to the variables baud, databit, parity and stop. The
                // numeric defaults stay in place until setWerte finds those variables.
                if (pars.size()<1 || pars.get(0)==null || pars.get(0).size()==0 || (pars.get(0).size()==1 && pars.get(0).get(0).length()==0)) {
                        // Standardgrößen wenn kein Modus vorgegebenen wurde
                        baudrateVar="baud";
                        datenbitsVar="databit";
                        parityVar="parity";
                        stopbitsVar="stop";
                } else {

                        // In each position a pure digit string is taken as a literal, and anything
                        // else starting with a word character as a variable name. So "9600" sets
                        // the rate, while "b1" names a variable.
                        for (int i = 0; i < pars.get(0).size(); i++) {
                                String p = pars.get(0).get(i);
                                switch (i) {
                                        case 0: if (p.matches("^\\d+$"))
                                                baudrate=Integer.parseInt(p);
                                        else if (p.length()>0 && p.matches("^\\w.*$"))
                                                baudrateVar=p;
                                        else
                                                throw new RuntimeException("baudrate kann nicht gesetzt werden");
                                                break;
                                        case 1: if (p.matches("^\\d+$"))
                                                datenbits=Integer.parseInt(p);
                                        else if (p.length()>0 && p.matches("^\\w.*$"))
                                                datenbitsVar=p;
                                        else
                                                throw new RuntimeException("Datenbits können nicht gesetzt werden");
                                                break;
                                        // Digit parity maps by (n+1)%2+1: 0 gives 2 (even), 1
                                        // gives 1 (odd) and 2 gives 2, so a digit never selects no
                                        // parity. The letters e, o and n are tested before the
                                        // variable case, so these single letters cannot serve as
                                        // variable names here.
                                        case 2: if (p.matches("^\\d+$"))
                                                parity=(Integer.parseInt(p)+1)%2+1;
                                        else if (p.equalsIgnoreCase("e"))
                                                parity=2;
                                        else if (p.equalsIgnoreCase("o"))
                                                parity=1;
                                        else if (p.equalsIgnoreCase("n"))
                                                parity=0;
                                        else if (p.length()>0 && p.matches("^\\w.*$"))
                                                parityVar=p;
                                        else
                                                throw new RuntimeException("Parität kann nicht gesetzt werden");
                                                break;
                                        // Decimal settings accept only unsigned forms such as 1,
                                        // 1.5 or 2. A leading minus matches neither pattern and
                                        // throws, so negative levels come only from the mode
                                        // defaults or from a variable.
                                        case 3: if (p.matches("^\\d+\\.?\\d*$"))
                                                stopbits=Double.parseDouble(p);
                                        else if (p.length()>0 && p.matches("^\\w.*$"))
                                                stopbitsVar=p;
                                        else
                                                throw new RuntimeException("Stopbit kann nicht gesetzt werden");
                                                break;
                                        case 4: if (p.matches("^\\d+\\.?\\d*$"))
                                                lowPegel=Double.parseDouble(p);
                                        else if (p.length()>0 && p.matches("^\\w.*$"))
                                                lowPegelVar=p;
                                        else
                                                throw new RuntimeException("Lowpegel kann nicht gesetzt werden");
                                                break;
                                        case 5: if (p.matches("^\\d+\\.?\\d*$"))
                                                highPegel=Double.parseDouble(p);
                                        else if (p.length()>0 && p.matches("^\\w.*$"))
                                                highPegelVar=p;
                                        else
                                                throw new RuntimeException("Highpegel kann nicht gesetzt werden");
                                                break;
                                        case 6: if (p.matches("^\\d+\\.?\\d*$"))
                                                idlePegel=Double.parseDouble(p);
                                        else if (p.length()>0 && p.matches("^\\w.*$"))
                                                idlePegelVar=p;
                                        else
                                                throw new RuntimeException("Idlepegel kann nicht gesetzt werden");
                                                break;
                                        case 7: if (p.matches("^\\d+\\.?\\d*$"))
                                                startIdle=Double.parseDouble(p);
                                        else if (p.length()>0 && p.matches("^\\w.*$"))
                                                startIdleVar=p;
                                        else
                                                throw new RuntimeException("führende Idle-Bits können nicht gesetzt werden");
                                                break;
                                };
                        }
                }
                // Without a second row, the data comes from a single variable named data.
                if (pars.size()<2) {
                        data.add(new DigitalData("data", DigitalData.DATAMODE.VARIABLE));
                } else {
                        for (String d : pars.get(1)) {
                                // Forms are checked in order. A string wrapped in single quotes
                                // becomes a text item without the quotes, and pure digits become a
                                // decimal number. 0b and 0x literals are evaluated through
                                // CalcErgebnis, and any other token starting with a word character
                                // is a variable name.
                                if (d.matches("^\\'.+\\'"))
                                        data.add(new DigitalData(d.substring(1,d.length()-1), DigitalData.DATAMODE.STRING));
                                else if (d.matches("^\\d+$"))
                                        data.add(new DigitalData(Long.parseLong(d)));
                                else if (d.matches("^0b[01]+$"))
                                        data.add(new DigitalData(CalcErgebnis.parse(d, cp).toLong()));
                                else if (d.matches("^0x[0-9a-fA-F]+$"))
                                        data.add(new DigitalData(CalcErgebnis.parse(d, cp).toLong()));
                                else if (d.matches("^\\w.*")) {
                                        data.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
                                }
                                else throw new RuntimeException("Daten können nicht gesetzt werden");
                        }
                }

        }

        @Override
        public double getTmax() {
                // Example: 9600 Bd gives a TBit of about 104.2 microseconds.
                TBit=1.0/baudrate;
                // Start bit plus data bits, plus one parity bit when parity is on, plus stop bits.
                // With 8 data bits, parity off and 1 stop bit this gives 10 TBit, about 1.042 ms
                // at 9600 Bd.
                TFrame=TBit*(1+datenbits+(parity==0?0:1)+stopbits);
                // Frames follow each other with no gap after the leading idle time; two words with
                // startIdle 3 give 23 TBit. Reads dataWords, so setWerte must have run first.
                return TFrame*dataWords.size()+startIdle*TBit;
        }

        @Override
        public void setWerte(VarHash vars) {
                // Variable values are read through getErgebnis on each call; the baud rate and
                // data bits are cut to int.
                if (baudrateVar!=null && vars.getErgebnis(baudrateVar) !=null) {
                        baudrate=(int)vars.getErgebnis(baudrateVar).toLong();
                }
                if(datenbitsVar!=null && vars.getErgebnis(datenbitsVar) !=null) {
                        datenbits=(int)vars.getErgebnis(datenbitsVar).toLong();
                }
                if (parityVar!=null && vars.getErgebnis(parityVar) !=null) {
                        // Any value other than e or o, including n, turns parity off.
                        String p = vars.getErgebnis(parityVar).toStringUnquoted();
                        if (p.equalsIgnoreCase("e"))
                                parity=2;
                        else if (p.equalsIgnoreCase("o"))
                                parity=1;
                        else parity=0;
                }
                if (stopbitsVar!=null && vars.getErgebnis(stopbitsVar) !=null) {
                        stopbits=vars.getErgebnis(stopbitsVar).toDouble();
                }
                if (lowPegelVar!=null && vars.getErgebnis(lowPegelVar) !=null) {
                        lowPegel=vars.getErgebnis(lowPegelVar).toDouble();
                }
                if (highPegelVar!=null && vars.getErgebnis(highPegelVar) !=null) {
                        highPegel=vars.getErgebnis(highPegelVar).toDouble();
                }
                if (idlePegelVar!=null && vars.getErgebnis(idlePegelVar) !=null) {
                        idlePegel=vars.getErgebnis(idlePegelVar).toDouble();
                }
                if (startIdleVar!=null && vars.getErgebnis(startIdleVar) !=null) {
                        startIdle=vars.getErgebnis(startIdleVar).toDouble();
                }
                // Daten ermitteln
                dataWords=new Vector<DigitalDataWord>();
                // Each data item resolves itself first, then every value in its data list becomes
                // one frame, in order.
                for (DigitalData d : data) {
                        d.setWerte(vars);
                        for (BigInteger dx : d.data) {
                                dataWords.add(new DigitalDataWord(dx));
                        }
                }
        }

        /**
         * Lists the setting variables in a fixed order, followed by those of each data item; a
         * name that appears twice is not merged.
         */
        @Override
        public Vector<String> getVars() {
                Vector<String> ret = new Vector<String>();
                if (baudrateVar!=null)
                        ret.add(baudrateVar);
                if(datenbitsVar!=null)
                        ret.add(datenbitsVar);
                if(parityVar!=null)
                        ret.add(parityVar);
                if(stopbitsVar!=null)
                        ret.add(stopbitsVar);
                if(lowPegelVar!=null)
                        ret.add(lowPegelVar);
                if(highPegelVar!=null)
                        ret.add(highPegelVar);
                if(idlePegelVar!=null)
                        ret.add(idlePegelVar);
                if(startIdleVar!=null)
                        ret.add(startIdleVar);
                for (DigitalData d : data) {
                        for (String v : d.getVars()) {
                                ret.add(v);
                        }
                }
                return ret;
        }

        @Override
        public double getSignal(double t) {
                // Before the leading idle time ends, and after the last frame, the line rests at
                // idlePegel.
                if (t<startIdle*TBit) return idlePegel;

                t=t-startIdle*TBit;
                // Frame index and bit index within the frame come from truncating division.
                // Example at 9600 Bd, 8N1, startIdle 0: t = 1.2 ms gives nr = 1. The remaining 1.2
                // - 1.042 = 0.158 ms gives bitnr = 1, the first data bit of the second word.
                int nr = (int)(t/TFrame);
                if (nr>=dataWords.size()) return idlePegel;
                DigitalDataWord d = dataWords.get(nr);
                int bitnr = (int)((t-(double)nr*TFrame)/TBit);

                // Startbit
                if (bitnr==0)
                        return lowPegel;
                // Datenbit
                else if (bitnr<=datenbits) {
                        // Reads data bit index bitnr-1, so index 0 comes right after the start
                        // bit.
                        boolean b = d.getBit(bitnr-1);
                        return b?highPegel:lowPegel;
                // Paritybit bestimmen
                } else if (bitnr==datenbits+(parity==0?0:1)) {
                        // The flag starts true for odd and false for even and flips on each 1 bit,
                        // so the total count of ones including this bit comes out odd or even. Odd
                        // parity with data holding two ones gives true, so the bit is high.
                        boolean par=parity==1;
                        for (int i=0;i<datenbits;i++) {
                                boolean b = d.getBit(i);
                                if (b) par=!par;
                        }
                        if(par) return highPegel; else return lowPegel;
                // Stopbits
                } else {
                        // The remaining positions up to the frame end, including a trailing half
                        // stop bit, are stop bits at the high level.
                        return highPegel;
                }

        }

        /**
         * Bounds come only from the low and high levels, ordered so that RS232's 12 and -12 give
         * [-12, 12]; the time window is not used.
         */
        @Override
        public double[] getMinMax(double tmin, double tmax) {
                double[] ret = new double[2];
                if (highPegel>lowPegel) {
                        ret[0]=lowPegel;
                        ret[1]=highPegel;
                } else {
                        ret[0]=highPegel;
                        ret[1]=lowPegel;
                }
                return ret;
        }

        @Override
        public void generateDatasets(List<PluginDatasetDto> datasetDtoList) {
                // Each setting bound to a variable gets a dataset with a fixed value list and
                // unit; the value-list strings are passed on unchanged.
                if (baudrateVar!=null) datasetDtoList.add(
                        new PluginDatasetDto(baudrateVar,"I:1200,2400,4800,6000,7200,8400,9600,12000,13200,14400,15600,16800,18000,19200", "Bd", false));
                if(datenbitsVar!=null) datasetDtoList.add(
                        new PluginDatasetDto(datenbitsVar,"7,8,9", "", false));
                if (highPegelVar!=null) datasetDtoList.add(
                        new PluginDatasetDto(highPegelVar,"5,9,12,15", "V", false));
                if (idlePegelVar!=null) datasetDtoList.add(
                        new PluginDatasetDto(idlePegelVar,"0", "V", false));
                if (lowPegelVar!=null) datasetDtoList.add(
                        new PluginDatasetDto(lowPegelVar,"0", "V", false));
                if(parityVar!=null) datasetDtoList.add(
                        new PluginDatasetDto(parityVar,"S:E,O,N", "", false));
                if(startIdleVar!=null) datasetDtoList.add(
                        new PluginDatasetDto(startIdleVar,"I:1-10", "", false));
                if(stopbitsVar!=null) datasetDtoList.add(
                        new PluginDatasetDto(stopbitsVar,"1,1.5,2", "", false));

                // The data items then add their own datasets.
                for (DigitalData d : data) d.generateDatasets(datasetDtoList);
        }

        /**
         * Builds a text such as 9600Bd, 8N followed by the stop count from Werte.doubleToString.
         * Each variable-bound setting appears instead as its name in braces, as in {baud},
         * {databit}{parity}{stop}. The params argument is not used.
         */
        @Override
        public String getAngabe(String params) {
                String ret="";
                if (baudrateVar!=null) {
                        ret=ret+"{"+baudrateVar+"}";
                } else {
                        ret=ret+baudrate+"Bd";
                }
                if (datenbitsVar!=null) {
                        ret=ret+", {"+datenbitsVar+"}";
                } else {
                        ret=ret+", "+datenbits;
                }
                if (parityVar!=null) {
                        ret=ret+"{"+parityVar+"}";
                } else {
                        // Parity 1 prints O and 2 prints E.
                        ret=ret+(parity==0?"N":(parity%2==0?"E":"O"));
                }
                if (stopbitsVar!=null) {
                        ret=ret+"{"+stopbitsVar+"}";
                } else {
                        ret=ret+""+Werte.doubleToString(stopbits);
                }
                return ret;
        }

}
