/*
 * Parser for three-phase circuit expressions. The constructor registers brackets, a separator,
 * series and parallel operators, components as object variables, and functions that build
 * two-terminal or three-phase parts. parseDSSchaltung parses the text before the first ';' and
 * wraps the result in a DSSchaltung, which also receives all ';' parts as parameters.
 */
package at.letto.plugins.schaltung.drehstrom;

import at.letto.math.parser.Block;
import at.letto.math.parser.Element;
import at.letto.math.parser.Function;
import at.letto.math.parser.Klammer;
import at.letto.math.parser.ObjektVariable;
import at.letto.math.parser.OperatorInfix;
import at.letto.math.parser.Parser;
import at.letto.math.parser.Separator;
import at.letto.plugins.schaltung.zweipol.GSParser;
import at.letto.plugins.schaltung.zweipol.ZPBruecke;
import at.letto.plugins.schaltung.zweipol.ZPC;
import at.letto.plugins.schaltung.zweipol.ZPDraht;
import at.letto.plugins.schaltung.zweipol.ZPKS;
import at.letto.plugins.schaltung.zweipol.ZPKlammer;
import at.letto.plugins.schaltung.zweipol.ZPL;
import at.letto.plugins.schaltung.zweipol.ZPLL;
import at.letto.plugins.schaltung.zweipol.ZPParallel;
import at.letto.plugins.schaltung.zweipol.ZPParser;
import at.letto.plugins.schaltung.zweipol.ZPR;
import at.letto.plugins.schaltung.zweipol.ZPSerie;
import at.letto.plugins.schaltung.zweipol.ZPVariable;
import at.letto.plugins.schaltung.zweipol.ZPWert;

public class DSParser extends Parser  {

	/**
	 * Sets the variable and value classes before registering the grammar entries.
	 */
	public DSParser() throws Exception {
		super();
		this.setVariableClass(new ZPVariable());
		this.setWertClass(new ZPWert());
		// Each entry pairs a token with an instance of its class and a description. Several tokens
		// share one class: *, .*., |, || and Par for parallel; + and Ser for series; Lamp and X; B
		// and BS; N and N4. The numbers 10, 15 and 200 decide how mixed series and parallel
		// expressions group.
		this.register(new Element[] {
				new Klammer("(",")",new ZPKlammer(),""),
				new Block("'",null,""),
				new Separator(",",""),
				new OperatorInfix("+",10,new ZPSerie(),"Serienschaltung"),
				new ObjektVariable("KS",new ZPKS(),"Kurzschluss"),
				new ObjektVariable("DB",new ZPDraht(),"Drahtbrücke ohne besondere Funktion"),
				new ObjektVariable("LL",new ZPLL(),"Leerlauf"),
				new OperatorInfix("*",15,new ZPParallel(),"Parallelschaltung"),
				new OperatorInfix(".*.",200,new ZPParallel(),"Parallelschaltung"),
				new OperatorInfix("|",15,new ZPParallel(),"Parallelschaltung"),
				new OperatorInfix("||",15,new ZPParallel(),"Parallelschaltung"),
				new ObjektVariable("R",new ZPR(),"ohmscher Widerstand"),
				new ObjektVariable("C",new ZPC(),"Kondensator"),
				new ObjektVariable("L",new ZPL(),"Induktivität"),
				new ObjektVariable("U",new ZPParser.ZPUwR(),"ideale Spannungsquelle"),
				// Amperemeter
				new ObjektVariable("A",new ZPParser.ZPAmpere(),"Amperemeter für die Strommmessung"),
				new ObjektVariable("AR",new ZPParser.ZPAmpereR(),"Amperemeter für die Strommmessung in Rückwärtsrichtung"),
				// Voltmeter
				new ObjektVariable("V",new ZPParser.ZPVolt(),"Voltmeter für die Spannungsmessung"),
				new ObjektVariable("VR",new ZPParser.ZPVoltR(),"Voltmeter für die Spannungsmessung in Rückwärtsrichtung"),
				// Glühbirne
				new ObjektVariable("Lamp",new GSParser.ZPLamp(),"Glühbirne, Lampe"),
				new ObjektVariable("X",new GSParser.ZPLamp(),"Glühbirne, Lampe"),
				// Schlieser
				new ObjektVariable("S",new GSParser.ZPSchliesser(),"Schließender Schaltkontakt"),
				new ObjektVariable("O",new GSParser.ZPOeffner(),"Öffnender Schaltkontakt"),
				// Schaltungsfunktionen
				new Function("Par",new ZPParallel(),"Parallelschaltung"),
				new Function("Ser",new ZPSerie(),"Serienschaltung"),
				new Function("B",new ZPBruecke(),"Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"),
				new Function("BS",new ZPBruecke(),"Brückenschaltung B(Z1,Z2,Z3,Z4,Z5)"),
				// Drehstrom-Schaltungen
				new Function("DS",new DSstern(),"Drehstrom Stern ohne N DS(Z1,Z2,Z3)"),
				new Function("DSE",new DSsternE(),"Drehstrom Stern ohne N DS(Z1,Z2,Z3) mit Sternpunktsspannung"),
				new Function("DSN",new DSsternN(),"Drehstrom Stern mit  N DS(Z1,Z2,Z3) oder DS(Z1,Z2,Z3,ZN)"),
				new Function("DSNE",new DSsternNE(),"Drehstrom Stern mit  N DS(Z1,Z2,Z3) oder DS(Z1,Z2,Z3,ZN) mit Sternpunktsspannung"),
				new Function("DD",new DSdreieck(),"Drehstrom Dreieck DD(Z12,Z23,Z31)"),
				new Function("N3",new DSN3(),"Drehstromnetz 3-Leiter Netz N3(U12,U23,U31) odr N3()"),
				new Function("DSU",new DSU(),"Drehstrom-4-Leiter-Netz mit Einzelspannungsquellen DSU(U1,U2,U3) oder DSU()"),
				new Function("N",new DSN4(),"Drehstrom-4-Leiter-Netz N(U1,U2,U3) oder N()"),
				new Function("N4",new DSN4(),"Drehstrom-4-Leiter-Netz N4(U1,U2,U3) oder N4()"),
				new Function("DZ",new DSimpedanz(),"Drehstrom Serienimpeanz im Leiter DZ(Z1,Z2,Z3,ZN)"),
				});
	}


	// Parsen und Schaltungsparameter einbauen:
	public DSSchaltung parseDSSchaltung(String s) throws Exception {
		// Everything after the first ';' is a parameter. For example, "DS(R,R,R);x" gives ts =
		// ["DS(R,R,R)", "x"]; only ts[0] is parsed, but the whole array is passed on.
		String[] ts = s.split(";");
		Element e = this.parse(ts[0]);
		// A null parse result is reported with the full input text.
		if(e==null) throw new RuntimeException(s+" kann nicht geparst werden!");
		DSSchaltung ret = new DSSchaltung(e);
		ret.setSchaltungsParameter(ts);
		return ret;
	}
}
