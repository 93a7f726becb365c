/*
 * Checks the formula calculator through calc, which evaluates with the MATH constants in numeric
 * mode: unit and prefix arithmetic, JSON and DTO round trips, complex numbers, tolerance
 * comparisons with scoring, and a Maxima result fed back into the calculator.
 */
package at.letto.math;

import at.letto.math.calculate.CalcBewertung;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.ScoreTools;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.TOLERANZMODE;
import at.letto.tools.enums.Score;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Regeln der Formelberechnung, auf denen Bewertung und Plugins aufbauen */
class MathEngineTest {

    private static CalcErgebnis calc(String f) {
        return Calculate.calculate(f, Calculate.getConstants(Calculate.CONST.MATH), new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
    }

    @Test
    void einheitenUndPraefixe() {
        assertEquals(4700, calc("4.7kOhm").toDouble(), 1e-9);
        assertEquals(3300, calc("3.3 kV").toDouble(), 1e-9);
        // 0.01 A times 1000 Ω gives 10 with the dimension of volt.
        CalcErgebnis u = calc("10mA*1kOhm");
        assertEquals(10, u.toDouble(), 1e-9);
        assertTrue(u.equalsEinheitDimension("V"));
        // 50 Hz times 0.02 s is 1, and the unit cancels to one.
        assertEquals(1, calc("50Hz*20ms").toDouble(), 1e-12);
        assertTrue(calc("50Hz*20ms").rechenEinheit().isEins());
        // Adding volt and ampere yields a CalcError value rather than an exception.
        assertTrue(calc("1V+1A") instanceof CalcError);
        assertEquals(0.5, calc("sin(30°)").toDouble(), 1e-12);
        assertEquals(1500, calc("1kOhm+500Ohm").toDouble(), 1e-9);
        // The value stays 1500 Ω; the target unit only chooses the printed form.
        assertEquals("1.5 kOhm", calc("1500Ohm").toString(zielEinheit("kOhm")));
        // The prefix letter takes the decimal point's place: 4k7 is 4.7k, i.e. 4700.
        assertEquals(4700, Werte.parseWert("4k7"), 1e-9);
    }

    private static ZielEinheit zielEinheit(String e) {
        ZielEinheit ze = new ZielEinheit();
        ze.setEinheit(Einheit.parseEinheit(e));
        return ze;
    }

    /** JSON-Form der Variablen, wie sie PluginSchnittstelle.main liest */
    @Test
    void varHashJson() {
        VarHash v = new VarHash();
        v.put("R", calc("4.7kOhm"));
        v.put("Z", calc("3+4j"));
        // Serialising to JSON and back must keep the keys, the numeric value, the unit dimension
        // and the complex part.
        VarHash w = at.letto.tools.JSON.jsonToObj(at.letto.tools.JSON.objToJson(v), VarHash.class);
        assertEquals(v.keySet(), w.keySet());
        assertEquals(4700, w.getErgebnis("R").toDouble(), 1e-9);
        assertTrue(w.getErgebnis("R").equalsEinheitDimension("Ohm"));
        assertEquals(4, w.getErgebnis("Z").toComplex().getImag(), 1e-12);
    }

    @Test
    void komplexeRechnung() {
        // (3+4j)(1−2j) = 3 − 6j + 4j − 8j² = 11 − 2j.
        Complex c = calc("(3+4j)*(1-2j)").toComplex();
        assertEquals(11, c.getReal(), 1e-12);
        assertEquals(-2, c.getImag(), 1e-12);
        assertEquals(5, calc("abs(3+4j)").toDouble(), 1e-12);
        // A negative root gives a complex result instead of an error: sqrt(−4) = 2j.
        assertEquals(2, calc("sqrt(-4)").toComplex().getImag(), 1e-12);
        // Polar input: 5·cos 53.13° ≈ 3 and 5·sin 53.13° ≈ 4.
        Complex p = calc("5∠53.13010235°").toComplex();
        assertEquals(3, p.getReal(), 1e-9);
        assertEquals(4, p.getImag(), 1e-9);
        VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
        v.put("R", calc("100Ohm"));
        v.put("L", calc("318.30988618mH"));
        v.put("f", calc("50Hz"));
        // With these values 2·π·50 Hz·0.3183 H ≈ 100 Ω, so Z is 100 + 100j Ω.
        CalcErgebnis z = Calculate.calculate("R+j*2*pi*f*L", v, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
        assertEquals(100, z.toComplex().getReal(), 1e-6);
        assertEquals(100, z.toComplex().getImag(), 1e-6);
        assertTrue(z.equalsEinheitDimension("Ohm"));
        // The DTO round trip must reproduce z within a relative 1e-12, unit included.
        CalcErgebnis back = CalcErgebnis.parse(z.toCalcErgebnisDto(true));
        assertEquals(CalcBewertung.EQUAL_WITH_EH.Equal, back.equals(z, new CalcToleranz(1e-12, TOLERANZMODE.RELATIV)));
        assertTrue(calc("3+4j") instanceof CalcComplex);
    }

    @Test
    void toleranzVergleich() {
        CalcErgebnis soll = calc("1kOhm");
        CalcToleranz prozent = new CalcToleranz("1%");
        assertEquals(0.01, prozent.getToleranz(), 1e-15);
        // 1005 Ω is 0.5 % off 1 kΩ, inside 1 %; 1020 Ω on the next line is 2 % off.
        assertEquals(CalcBewertung.EQUAL_WITH_EH.Equal, calc("1005Ohm").equals(soll, prozent));
        assertEquals(CalcBewertung.EQUAL_WITH_EH.NotEqual, calc("1.02kOhm").equals(soll, prozent));
        // The right number without a unit is reported separately as EqualOhneEinheit.
        assertEquals(CalcBewertung.EQUAL_WITH_EH.EqualOhneEinheit, calc("1000").equals(soll, prozent));
        assertEquals(CalcBewertung.EQUAL_WITH_EH.Equal, calc("1.04").equals(calc("1"), new CalcToleranz("0.05")));
        assertTrue(CalcErgebnis.equals(99.5, 100, prozent));
        // The answer 0.999k is parsed against the expected value and the Ω target; being 0.1 % off
        // it scores OK.
        ScoreInfoDto ok = ScoreTools.scoreAnswer("0.999k", ScoreTools.parseAnswer("0.999k", soll, zielEinheit("Ohm"), false, null),
                soll, zielEinheit("Ohm"), 2, prozent, null, 0.25, false);
        assertEquals(Score.OK, ok.getStatus());
        // 1000 A has the right number but the wrong unit; the 2 points shrink to 1.5, which equals
        // 2·(1−0.25) with the 0.25 passed here.
        ScoreInfoDto eh = ScoreTools.scoreAnswer("1000A", calc("1000A"), soll, new ZielEinheit(), 2, prozent, null, 0.25, false);
        assertEquals(Score.EINHEITENFEHLER, eh.getStatus());
        assertEquals(1.5, eh.getPunkte(), 1e-12);
    }

    @Test
    void maximaRundlauf() throws Exception {
        boolean installiert = false;
        // Looks for an executable maxima in each PATH directory; without one the test is skipped,
        // not failed.
        for (String d : System.getenv("PATH").split(File.pathSeparator)) installiert |= new File(d, "maxima").canExecute();
        assumeTrue(installiert, "maxima ist nicht installiert");
        at.letto.plugins.dto.PluginQuestionDto q = new at.letto.plugins.dto.PluginQuestionDto();
        // Defines k(e)=3e before the call, so integrate(k(x^2),x) is ∫3x² dx = x^3.
        q.setMoodlemac("ratprint:false$ k(e):=3*e$");
        CalcMaxima m = new CalcMaxima(PARSER.MAXIMA, false, new at.letto.plugins.service.PluginCalcParamsQuestionInfo(q));
        String out = m.execute("integrate(k(x^2),x)").getOut();
        m.close();
        assertEquals("x^3", out);
        VarHash v = new VarHash();
        v.put("x", calc("2"));
        // Maxima's output is valid calculator input: x^3 at x=2 gives 8.
        assertEquals(8, Calculate.calculate(out, v, new CalcParams(ZielEinheit.OPTMODE.NUMERIC)).toDouble(), 1e-12);
    }
}
