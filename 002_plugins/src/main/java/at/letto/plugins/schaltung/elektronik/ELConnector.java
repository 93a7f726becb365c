/*
 * Groups the connectors of an electronic subcircuit: signal and power lists, plus ground and
 * positive and negative supply connectors, and a clone that copies both lists connector by
 * connector.
 */
package at.letto.plugins.schaltung.elektronik;

import java.util.Vector;

public class ELConnector implements Cloneable {
    // signal und Leistung Connectoren
    public Vector<Connector> signal = new Vector<Connector>();
    public Vector<Connector> power  = new Vector<Connector>();

    // GND
    public Connector gnd = new Connector("GND", 4.0, 0.0, true, false);

    // Spannungsversorgungen
    public Connector Upos  = new Connector("pos", 1.0,  15.0, true, false);
    public Connector Uneg  = new Connector("neg", 5.0, -15.0, true, false);

    public ELConnector clone() {
        try {
            ELConnector ret = (ELConnector)super.clone();
            ret.signal = new Vector<Connector>();
            // Only the two lists receive cloned connectors; gnd, Upos and Uneg remain the same
            // objects shared with the original after super.clone.
            for (Connector c : signal) ret.signal.add(c.clone());
            ret.power = new Vector<Connector>();
            for (Connector c : power) ret.power.add(c.clone());
            return ret;
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }
}
