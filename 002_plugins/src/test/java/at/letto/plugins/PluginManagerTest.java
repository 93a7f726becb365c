/*
 * Drives the registered plugins through a BasePluginManagerService wired to the in-process
 * connection service, sharing one question q whose variables all tests read. The helpers bild,
 * maxima and score each call one manager method with the plugin name P1 and the config under test.
 * bild turns the returned image into a count of non-white pixels, so most drawing tests only
 * compare that count with a threshold or with another drawing.
 */
package at.letto.plugins;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.enums.TOLERANZMODE;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.multimeter.MultimeterSetup;
import at.letto.plugins.restclient.BasePluginManagerService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.plugins.service.PluginConnectionServiceIntern;
import at.letto.tools.enums.Score;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Die Plugins über den Plugin-Manager, so wie 001_at sie aufruft */
class PluginManagerTest {

    /**
     * Static and shared by all tests; uhr swaps q temporarily and restores it.
     */
    static PluginManagerService pm;
    static PluginQuestionDto q;

    @BeforeAll
    static void init() {
        BasePluginManagerService m = new BasePluginManagerService();
        m.registerPluginConnectionService(new PluginConnectionServiceIntern());
        pm = m;
        VarHash v = new VarHash();
        v.put("R1", new CalcDoubleEinheit(100, "Ohm"));
        v.put("R2", new CalcDoubleEinheit(200, "Ohm"));
        v.put("R3", new CalcDoubleEinheit(300, "Ohm"));
        v.put("L1", new CalcDoubleEinheit(0.1, "H"));
        v.put("C1", new CalcDoubleEinheit(1e-6, "F"));
        v.put("f", new CalcDoubleEinheit(50, "Hz"));
        v.put("UQ1", new CalcDoubleEinheit(10, "V"));
        v.put("U1", new CalcDoubleEinheit(5, "V"));
        // 630 min is 10.5 h, the time the Uhr tests expect as 10:30.
        v.put("t", new CalcDoubleEinheit(630, "min"));
        q = new PluginQuestionDto();
        // The same values go into vars, mvars and varsMaxima, so every plugin path sees identical
        // component values.
        q.setVars(v.toVarHashDto());
        q.setMvars(v.toVarHashDto());
        q.setVarsMaxima(v.toVarHashDto());
    }

    /** Bild über den Manager erzeugen, liefert die Anzahl der nicht weißen Bildpunkte */
    static int bild(String typ, String config, String params) throws Exception {
        String b64 = pm.getImage(typ, "P1", config, params, q).getBase64Image();
        // The image arrives Base64-encoded; ImageIO.read returns null for undecodable data, which
        // the assertion reports with the plugin type.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
        assertNotNull(img, typ);
        int n = 0;
        // Masking with 0xffffff drops the alpha channel, so only pixels whose colour is not pure
        // white count.
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) n++;
        return n;
    }

    static String maxima(String typ, String config) {
        return pm.getMaxima(typ, "P1", config, "", q, new PluginMaximaCalcModeDto(true, false));
    }

    static Score score(String typ, String config, String antwort, CalcErgebnis loesung) {
        PluginDto dto = pm.loadPluginDto(typ, "P1", config, "", q, 0);
        // With a null solution the answer DTO carries no expected value; the Uhr tests still score
        // 10:30 as OK that way.
        PluginAnswerDto a = new PluginAnswerDto(loesung == null ? null : loesung.toCalcErgebnisDto(true), antwort, "");
        // Scores with a 1 % relative tolerance and the question's vars, and returns only the
        // status.
        return pm.score(typ, "P1", config, dto, antwort, new ToleranzDto(0.01, TOLERANZMODE.RELATIV), q.getVars(), a, 1.0).getStatus();
    }

    @Test
    void alleRegistriert() {
        // Compares as a List, so the order of registration matters, not just membership.
        assertEquals(List.of("Wsr", "Dsr", "Gsr", "Elektronik", "Zp", "DigiGraph", "Graph", "Plot", "MultiMeter", "Freihand", "Uhr", "TestPlugin"), pm.getPluginList());
    }

    @Test
    void wsr() throws Exception {
        assertTrue(bild("Wsr", "R1+L1", "S W") > 100);
        assertTrue(bild("Wsr", "R1+L1", "ZD") > 100);
        assertTrue(bild("Wsr", "LL,R1,C1,,LL", "bode") > 1000);
        assertTrue(maxima("Wsr", "R1+L1").contains("UL1=s*L1*IL1"));
    }

    @Test
    void dsr() throws Exception {
        assertTrue(bild("Dsr", "N4(),DS(R1,R2,R3)", "S") > 100);
        assertTrue(pm.getVars("Dsr", "P1", "N4(),DS(R1,R2,R3)").contains("R2"));
        assertFalse(maxima("Dsr", "N4(),DS(R1,R2,R3)").isEmpty());
    }

    @Test
    void wsrParserPlugin() {
        // Plugin1("UR1"): die Spannung an R1 mit den Bauteilwerten der Frage, R1+R3 an 1 V
        CalcErgebnisDto ur1 = pm.parserPlugin("Wsr", "P1", "R1+R3", q.getMvars(), new CalcParams(ZielEinheit.OPTMODE.FULL).toCalcParamsDto(),
                new CalcString("UR1").toCalcErgebnisDto(true));
        // With R1 = 100 Ω and R3 = 300 Ω in series at 1 V, UR1 = 100/400 = 0.25.
        assertEquals(0.25, CalcErgebnis.parse(ur1).toComplex().getReal(), 1e-9);
    }

    @Test
    void gsr() throws Exception {
        assertTrue(bild("Gsr", "U1,R1,R2,R3", "S W") > 100);
        // The mesh equation sums the source voltage and all three resistor voltages to zero.
        assertTrue(maxima("Gsr", "U1,R1,R2,R3").contains("+UR3+UR2+UR1+UQ1=0"));
    }

    @Test
    void elektronik() throws Exception {
        assertTrue(bild("Elektronik", "OPVI(R1,R2)", "S") > 100);
        assertTrue(maxima("Elektronik", "OPVI(R1,R2)").contains("+UR2=-Ua"));
    }

    @Test
    void zp() throws Exception {
        assertTrue(bild("Zp", "R1+(R2|C1)", "S") > 100);
        assertTrue(pm.getVars("Zp", "P1", "R1+(R2|C1)").contains("C1"));
    }

    @Test
    void digiGraph() throws Exception {
        assertTrue(bild("DigiGraph", "uart,TX:9600,8,n,1:'A';spi,S:1000,8:0xA5:0x3C;i2c,B:100000:0x48:0x12;bit,B1:1000,4:0b1011", "") > 1000);
    }

    @Test
    void graph() throws Exception {
        // A drawn channel must add pixels compared with the empty graph.
        assertTrue(bild("Graph", "", "ch1(t):csin(10V,50Hz)") > bild("Graph", "", ""));
    }

    @Test
    void plot() throws Exception {
        int ohne = bild("Plot", "f(x):x^2", "");
        assertTrue(ohne > 1000);
        // The extra line and the points drawn by imgfor must add pixels to the plain parabola.
        assertTrue(bild("Plot", "f(x):x^2;line(0,0,2,4,blue);imgfor(k,0,1,3,point(k,k))", "") > ohne);
    }

    /** input=points: jeder angeklickte Punkt muss in x und y einem Punkt der Lösung gleichen, die Reihenfolge ist egal */
    @Test
    void plotPunkte() {
        CalcErgebnis loesung = Calculate.calculate("[[1,1],[2,4]]");
        String punkte = "{\"points\":[{\"mx\":0,\"my\":0,\"x\":%s,\"y\":%s},{\"mx\":0,\"my\":0,\"x\":%s,\"y\":%s}]}";
        // The clicked points come in reverse order of the solution and still score OK.
        assertEquals(Score.OK, score("Plot", "f(x):x^2;input=points", String.format(punkte, 2, 4, 1, 1), loesung));
        // Both y values are 9, matching neither 1 nor 4, so the answer fails.
        assertEquals(Score.FALSCH, score("Plot", "f(x):x^2;input=points", String.format(punkte, 1, 9, 2, 9), loesung));
    }

    @Test
    void multiMeter() throws Exception {
        assertTrue(bild("MultiMeter", "UNIGOR,U1", "") > 100);
        CalcErgebnis u = new CalcDoubleEinheit(5, "V");
        // A DC voltage reading of 5 matches U1 = 5 V; 7 on the next line does not.
        assertEquals(Score.OK, score("MultiMeter", "UNIGOR,U1", "{\"value\":5,\"cm\":\"U\",\"mw\":\"DC\"}", u));
        assertEquals(Score.FALSCH, score("MultiMeter", "UNIGOR,U1", "{\"value\":7,\"cm\":\"U\",\"mw\":\"DC\"}", u));
    }

    @Test
    void freihand() throws Exception {
        // A pixel count is never negative, so only the decodable image checked in bild matters
        // here.
        assertTrue(bild("Freihand", "", "") >= 0);
    }

    @Test
    void uhr() throws Exception {
        assertTrue(bild("Uhr", "t", "") > 1000);
        assertEquals(Score.OK, score("Uhr", "t", "10:30", null));
        // 10:30 and 22:30 both match 630 min, so the dial is read modulo 12 hours.
        assertEquals(Score.OK, score("Uhr", "t", "22:30", null));
        assertEquals(Score.FALSCH, score("Uhr", "t", "11:45", null));
        int mitZeit = bild("Uhr", "t", "");
        PluginQuestionDto frage = q;
        // A question carrying only vars must draw the same clock; the finally restores the full q
        // for later tests.
        q = new PluginQuestionDto();
        q.setVars(frage.getVars()); // die Werte des Editors
        try { assertEquals(mitZeit, bild("Uhr", "t", "")); } finally { q = frage; }
        assertEquals(Score.OK, score("Uhr", "t", "10:30", new CalcDoubleEinheit(630, "min")));
        // A plain number is taken as minutes: 75 is 1 h 15 min, so 1:15 is OK and 0:01 is not.
        assertEquals(Score.OK, score("Uhr", "t", "1:15", new CalcDouble(75)));
        assertEquals(Score.FALSCH, score("Uhr", "t", "0:01", new CalcDouble(75)));
    }

    @Test
    void multimeterSetupMain() {
        PrintStream alt = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is redirected to capture what main prints and is restored in finally even if
        // main throws.
        System.setOut(new PrintStream(out));
        try { MultimeterSetup.main(new String[0]); } finally { System.setOut(alt); }
        assertTrue(out.toString().contains("MSx=822"), out.toString());
        assertTrue(out.toString().contains("MBextra=["));
    }
}
