/*
 * Parses a circuit formula with the ZPParser keywords and returns a WSSchaltung instead of the
 * GSSchaltung built by ZPParser.parseSchaltung. The covariant return type lets callers receive a
 * WSSchaltung without a cast.
 */
package at.letto.plugins.schaltung.zweipol;

import at.letto.math.parser.Element;
import at.letto.plugins.schaltung.elektrotechnik.WSSchaltung;

public class WSParser extends ZPParser {

    public WSParser() throws Exception {
        super();
    }

    /**
     * übernimmt den Text als die Formel des Stromkreises
     * Format:  Formel;Parameter1=x;parameter2=y;...
     * @param s
     * @return
     */
    @Override
    public WSSchaltung parseSchaltung(String s) throws Exception {
        String[] ts = s.split(";");
        Element e = parse(ts[0]);
        if (e==null) throw new RuntimeException(s + " kann nicht geparst werden!");
        WSSchaltung ret = new WSSchaltung(e);
        ret.setSchaltungsParameter(ts);
        return ret;
    }

}
