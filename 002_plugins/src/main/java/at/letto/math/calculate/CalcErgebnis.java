package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.calculate.symbolic.SymbolInfix;
import at.letto.math.complex.Complex;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.ValidationInfoDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCERGEBNISTYPE;

import java.util.Vector;

/**
 * Ergebnis einer Berechnung: Zahl, physikalische Größe, Vektor, Matrix, Text, Wahrheitswert,
 * Fehler oder symbolischer Ausdruck. Die Rechenoperationen verknüpfen beliebige Ergebnisse.
 */
public abstract class CalcErgebnis implements Cloneable {

    /** Art, wie ein Text als Ergebnis gelesen wird */
    public enum ParseMode { LOESUNG }

    /** Ergebnis von parse(String,ParseMode): der gelesene Wert und der nicht gelesene Rest */
    public static class ParseResult {
        public CalcErgebnis ergebnis;
        public String rest;
        public ParseResult(CalcErgebnis ergebnis, String rest) { this.ergebnis = ergebnis; this.rest = rest; }
    }

    /**
     * Object.clone makes a shallow copy, so array and object fields are shared with the original.
     */
    @Override
    public CalcErgebnis clone() throws CloneNotSupportedException { return (CalcErgebnis) super.clone(); }

    // ------------------------------------------------------------ Umwandlung

    public double toDouble() { throw new RuntimeException(this + " ist keine reelle Zahl"); }

    /**
     * Accepts only whole values: 3.0 gives 3, 2.5 throws, and NaN throws because NaN differs from
     * itself.
     */
    public long toLong() {
        double d = toDouble();
        if (d != Math.rint(d)) throw new RuntimeException(this + " ist keine ganze Zahl");
        return (long) d;
    }

    public Complex toComplex() { return new Complex(toDouble(), 0); }

    public boolean toBoolean() { return toDouble() != 0; }

    /**
     * A scalar acts as a one-element array, which equals relies on when comparing element by
     * element.
     */
    public CalcErgebnis[] toArray() { return new CalcErgebnis[]{this}; }

    public boolean isNumeric() { return false; }

    public boolean isDouble() { return false; }

    public boolean isNull() { return false; }

    /** Recheneinheit (Dimension) des Ergebnisses */
    public RechenEinheitNumeric rechenEinheit() { return RechenEinheitNumeric.EINS; }

    /** Einheit, mit der der Wert angegeben wurde, oder null */
    public Einheit originalEinheit() { return null; }

    /**
     * A null unit stands for EINS, so the test then asks whether the result is dimensionless.
     */
    public boolean equalsEinheitDimension(Einheit e) {
        return rechenEinheit().equalsDimension(new RechenEinheitNumeric(e == null ? Einheit.EINS : e));
    }

    /**
     * An unparsable unit text gives false rather than an exception.
     */
    public boolean equalsEinheitDimension(String einheit) {
        try { return equalsEinheitDimension(Einheit.parseEinheit(einheit)); } catch (Exception e) { return false; }
    }

    /** Variablen aus der VarHash einsetzen, ohne weiter zu rechnen */
    public CalcErgebnis insertVars(VarHash vars, CalcParams cp) { return this; }

    public CalcErgebnis optimize(CalcParams cp) { return optimize(null, cp); }

    /** Variablen einsetzen und so weit wie möglich ausrechnen */
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) { return this; }

    /** liefert das Ergebnis ohne Einheit (Werte in SI) */
    public CalcErgebnis entferneEinheit(CalcParams cp) { return this; }

    /** Namen aller freien Variablen */
    public Vector<String> varsVector() { return new Vector<>(); }

    /** Wert als Angabe in der Einheit e interpretieren */
    public CalcErgebnis setEinheit(Einheit e, boolean ehforce) {
        // A missing or dimensionless unit leaves nothing to convert.
        if (e == null || e.equals(Einheit.EINS)) return this;
        if (this instanceof CalcComplex || this instanceof CalcComplexEinheit) {
            Complex c = toComplex();
            // The real part goes through wertToSIwert, while the imaginary part is only multiplied
            // by calcFaktor; the printmode is kept.
            Complex si = new Complex(e.wertToSIwert(c.getReal()), c.getImag() * e.calcFaktor());
            si.printmode = c.printmode;
            return new CalcComplexEinheit(si, new RechenEinheitNumeric(e), e, ehforce);
        }
        if (isNumeric()) return new CalcDoubleEinheit(e.wertToSIwert(toDouble()), new RechenEinheitNumeric(e), e, ehforce);
        return this;
    }

    /** Ergebnis, das in der Einheit der Zieleinheit ausgegeben wird (wenn deren Dimension passt) */
    public CalcErgebnis setZielEinheit(ZielEinheit ze) {
        Einheit e = ze == null ? null : ze.getEinheit();
        // Only physical results whose dimension matches the target unit are changed. The SI value
        // is kept, and only the output unit and the force flag are replaced.
        if (!(this instanceof CalcPhysical) || e == null || !rechenEinheit().equalsDimension(new RechenEinheitNumeric(e))) return this;
        // The Complex is copied so that the new object does not share its printmode with this one.
        if (this instanceof CalcComplexEinheit) return new CalcComplexEinheit(CalcComplex.kopie(toComplex()), rechenEinheit(), e, ze.isForcemodeForce());
        return new CalcDoubleEinheit(toDouble(), rechenEinheit(), e, ze.isForcemodeForce());
    }

    // ------------------------------------------------------------ Rechnen

    public CalcErgebnis plus(CalcParams cp, CalcErgebnis b) { return rechne("+", this, b, cp); }
    public CalcErgebnis sub(CalcParams cp, CalcErgebnis b) { return rechne("-", this, b, cp); }
    public CalcErgebnis mul(CalcParams cp, CalcErgebnis b) { return rechne("*", this, b, cp); }
    public CalcErgebnis sqrt(CalcParams cp) { return Calculate.function("sqrt", new CalcErgebnis[]{this}, cp); }

    /** verknüpft zwei Ergebnisse mit einem Operator (+ - * / ^ . = # &lt; &gt; &lt;= &gt;= and or) */
    public static CalcErgebnis rechne(String op, CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        // The order of the checks matters. Errors pass through first (a before b). Then any
        // symbolic operand builds a SymbolInfix, and any vector or matrix operand goes to
        // CalcNumericAlgebra, all before the scalar rules below.
        if (a instanceof CalcError) return a;
        if (b instanceof CalcError) return b;
        if (a instanceof CalcSymbol || b instanceof CalcSymbol) return SymbolInfix.create(op, a, b);
        if (a instanceof CalcNumericAlgebra || b instanceof CalcNumericAlgebra) return CalcNumericAlgebra.rechneAlgebra(op, a, b, cp);
        switch (op) {
            case "and": return new CalcBoolean(a.toBoolean() && b.toBoolean());
            case "or": return new CalcBoolean(a.toBoolean() || b.toBoolean());
            // For = and # with a non-numerical operand, the texts are compared: two equal strings
            // give true for = and false for #. Numerical pairs leave the switch and are compared
            // numerically.
            case "=": case "#":
                if (!(a instanceof CalcNumerical && b instanceof CalcNumerical)) {
                    boolean eq = a.toString().equals(b.toString());
                    return new CalcBoolean(op.equals("=") == eq);
                }
        }
        // Booleans take part in arithmetic as 1 or 0, so true+1 becomes 1+1.
        if (a instanceof CalcBoolean) a = new CalcLong(a.toBoolean() ? 1 : 0);
        if (b instanceof CalcBoolean) b = new CalcLong(b.toBoolean() ? 1 : 0);
        if (a instanceof CalcNumerical && b instanceof CalcNumerical) return CalcNumerical.rechneNumerisch(op, (CalcNumerical) a, (CalcNumerical) b);
        // + with a string operand concatenates the unquoted texts, so a string and 2 give the
        // string followed by 2.
        if (op.equals("+") && (a instanceof CalcString || b instanceof CalcString)) return new CalcString(a.toStringUnquoted() + b.toStringUnquoted());
        // Other combinations yield a CalcError value rather than throwing.
        return new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, "Operator " + op + " ist für " + a + " und " + b + " nicht definiert");
    }

    // ------------------------------------------------------------ Vergleich

    /** vergleicht mit einem Sollwert innerhalb der Toleranz; die Einheit muss dieselbe Dimension haben */
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis soll, CalcToleranz tol) {
        if (soll == null) return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        // The default tolerance is 1 percent, relative.
        if (tol == null) tol = new CalcToleranz(0.01, at.letto.math.enums.TOLERANZMODE.RELATIV);
        CalcErgebnis a = this, b = soll;
        if (a instanceof CalcNumerical && b instanceof CalcNumerical) {
            Complex x = a.toComplex(), y = b.toComplex();
            // Real and imaginary parts are each checked against the magnitude of the Sollwert.
            // Example: Soll 100 and Ist 100.9 differ by 0.9, which is ≤ 0.01·100 = 1, so they are
            // equal.
            boolean eq = equals(x.getReal(), y.getReal(), tol, y.getAbs()) && equals(x.getImag(), y.getImag(), tol, y.getAbs());
            if (!eq) return CalcBewertung.EQUAL_WITH_EH.NotEqual;
            // A numerically matching value with another dimension is reported as EqualOhneEinheit,
            // not as NotEqual.
            return a.rechenEinheit().equalsDimension(b.rechenEinheit()) ? CalcBewertung.EQUAL_WITH_EH.Equal : CalcBewertung.EQUAL_WITH_EH.EqualOhneEinheit;
        }
        CalcErgebnis[] x = a.toArray(), y = b.toArray();
        // Vectors and matrices of the same length are compared element by element, matrices row by
        // row through toArray. A NotEqual ends the loop, and one EqualOhneEinheit downgrades the
        // overall result.
        if ((a instanceof CalcNumericAlgebra) && (b instanceof CalcNumericAlgebra) && x.length == y.length) {
            CalcBewertung.EQUAL_WITH_EH ret = CalcBewertung.EQUAL_WITH_EH.Equal;
            for (int i = 0; i < x.length; i++) {
                CalcBewertung.EQUAL_WITH_EH e = x[i].equals(y[i], tol);
                if (e == CalcBewertung.EQUAL_WITH_EH.NotEqual) return e;
                if (e == CalcBewertung.EQUAL_WITH_EH.EqualOhneEinheit) ret = e;
            }
            return ret;
        }
        // If either side is a string, the trimmed unquoted texts are compared; anything else falls
        // back to an exact comparison of toString.
        if (a instanceof CalcString || b instanceof CalcString)
            return a.toStringUnquoted().trim().equals(b.toStringUnquoted().trim()) ? CalcBewertung.EQUAL_WITH_EH.Equal : CalcBewertung.EQUAL_WITH_EH.NotEqual;
        return a.toString().equals(b.toString()) ? CalcBewertung.EQUAL_WITH_EH.Equal : CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }

    private static boolean equals(double ist, double soll, CalcToleranz tol, double bezug) {
        // Equal values pass first. This also covers a zero Sollwert under relative tolerance,
        // where the allowed difference is 0.
        if (ist == soll) return true;
        double d = Math.abs(ist - soll);
        // The factor 1+1e-12 lets differences lying exactly on the limit pass despite rounding.
        if (tol.isRelativ()) return d <= tol.getToleranz() * Math.abs(bezug) * (1 + 1e-12);
        return d <= tol.getToleranz() * (1 + 1e-12);
    }

    /** Vergleich zweier Zahlen innerhalb der Toleranz (relativ zum Sollwert b) */
    public static boolean equals(double ist, double soll, CalcToleranz tol) { return equals(ist, soll, tol, soll); }

    /** Gleichheit zweier Werte auf 12 signifikante Stellen, null ist nur null gleich */
    public static boolean equals(Double a, Double b) {
        // Two nulls give true and a single null gives false. Otherwise the difference may be at
        // most 1e-12 of the larger magnitude, so 1.0 and 1.0+1e-13 are equal.
        if (a == null || b == null) return a == b;
        return a.equals(b) || Math.abs(a - b) <= 1e-12 * Math.max(Math.abs(a), Math.abs(b));
    }

    // ------------------------------------------------------------ Ausgabe

    /** Text, der vom Parser wieder gelesen werden kann */
    @Override
    public abstract String toString();

    /**
     * This default ignores the precision; subclasses holding numbers override it.
     */
    public String toString(PrintPrecision pp) { return toString(); }

    public String toString(ZielEinheit ze) {
        if (ze == null) return toString();
        return toString(ze.getPrintPrec());
    }

    public String toStringUnquoted() { return toString(); }

    public String toTex() { return toTex(new PrintPrecision()); }

    public String toTex(PrintPrecision pp) { return toString(pp); }

    public String toTex(ZielEinheit ze) {
        if (ze == null) return toTex();
        return toTex(ze.getPrintPrec());
    }

    /**
     * Sets one flag per class test, and several can be true at once, since a CalcDouble is also a
     * CalcNumber.
     */
    public ValidationInfoDto getValidationInfo() {
        ValidationInfoDto v = new ValidationInfoDto();
        v.setCalcBoolean(this instanceof CalcBoolean);
        v.setCalcComplex(this instanceof CalcComplex);
        v.setCalcComplexEinheit(this instanceof CalcComplexEinheit);
        v.setCalcDouble(this instanceof CalcDouble);
        v.setCalcDoubleEinheit(this instanceof CalcDoubleEinheit);
        v.setCalcError(this instanceof CalcError);
        v.setCalcLong(this instanceof CalcLong);
        v.setCalcMatrix(this instanceof CalcMatrix);
        v.setCalcNumber(this instanceof CalcNumber);
        v.setCalcPhysical(this instanceof CalcPhysical);
        v.setCalcRational(this instanceof CalcRational);
        v.setCalcSymbol(this instanceof CalcSymbol);
        v.setCalcVector(this instanceof CalcVector);
        return v;
    }

    // ------------------------------------------------------------ Serialisierung

    abstract CALCERGEBNISTYPE getType();

    /**
     * Strings are stored unquoted and errors by message only, so parse restores these two by type;
     * every other kind is stored as its parseable toString.
     */
    public CalcErgebnisDto toCalcErgebnisDto(boolean allowJson) {
        return new CalcErgebnisDto(this instanceof CalcString ? toStringUnquoted() : this instanceof CalcError ? ((CalcError) this).getMeldung() : toString(), null, getType());
    }

    public static CalcErgebnis parse(CalcErgebnisDto dto) {
        if (dto == null || dto.getString() == null) return null;
        // An error comes back with the default kind BERECHNUNGSFEHLER, because the DTO holds only
        // the message.
        if (dto.getType() == CALCERGEBNISTYPE.STRING) return new CalcString(dto.getString());
        if (dto.getType() == CALCERGEBNISTYPE.ERROR) return new CalcError(dto.getString());
        // Other types are re-evaluated from their text in numeric mode, without variables.
        return parse(dto.getString(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
    }

    /** Text ohne Variablen ausrechnen */
    public static CalcErgebnis parse(String s, CalcParams cp) {
        return Calculate.calculate(s, new VarHash(), cp);
    }

    /** liest einen Wert vom Anfang des Textes, der Rest bleibt in ParseResult.rest */
    public static ParseResult parse(String s, ParseMode mode) {
        // parseAnfang reads one value from the start of the text and rest keeps the unread text.
        // The value is then optimized with an empty VarHash in numeric mode.
        Calculate.Formel f = new Calculate.Formel(s);
        CalcErgebnis e = f.parseAnfang();
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        return new ParseResult(e.optimize(new VarHash(), cp), f.rest());
    }
}
