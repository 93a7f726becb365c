/*
 * Runs Maxima commands by starting a fresh maxima process for each execute call. Output settings,
 * the question's macros and the commands are written to standard input, and the merged output is
 * read on a helper thread under a time limit shared by all instances. close kills the process kept
 * in process, and execute calls it itself on timeout. maximaToTex does not start Maxima; it
 * renders each command with the built-in Calculate.
 */
package at.letto.math;

import at.letto.globalinterfaces.CalcParamsQuestionInfo;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** führt Maxima-Befehle im Programm maxima aus, jeder Aufruf in einem eigenen Prozess mit Zeitlimit */
public class CalcMaxima {

    private static String maximaPath = "maxima";
    private static long timeoutMillis = 30000;

    private final PARSER parser;
    private final String moodlemac;
    /**
     * Holds the last started process so close can kill it; close sets it back to null.
     */
    private Process process;

    public CalcMaxima(PARSER parser, boolean symbolicMode, CalcParamsQuestionInfo q) {
        this.parser = parser;
        // A missing question or missing macros become an empty string, so the input never contains
        // the text null.
        this.moodlemac = q == null || q.getMoodlemac() == null ? "" : q.getMoodlemac();
    }

    public static void setMaximaPath(String path) { if (path != null && !path.trim().isEmpty()) maximaPath = path.trim(); }

    /**
     * führt die Befehle aus; Befehle mit ; liefern je eine Zeile in der Ausgabe, Befehle mit $ nichts
     * @throws MaximaTimeoutException wenn Maxima nicht innerhalb des Zeitlimits fertig wird
     */
    public MaximaLine execute(String befehle) throws MaximaTimeoutException {
        if (parser != PARSER.MAXIMA) throw new IllegalStateException("kein Maxima-Parser");
        String b = befehle == null ? "" : befehle.trim();
        // A final command without a terminator gets ; so its result is printed: a:2+3 becomes
        // a:2+3;.
        if (!b.isEmpty() && !b.endsWith(";") && !b.endsWith("$")) b += ";";
        String input = "display2d:false$ linel:100000$\n" + moodlemac + "\n" + b + "\n";
        try {
            process = new ProcessBuilder(maximaPath, "--very-quiet").redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream is = process.getInputStream();
            // Reading on a separate thread drains the pipe while waitFor blocks, so large output
            // cannot stall the process. As a daemon thread it does not keep the JVM alive.
            Thread reader = new Thread(() -> {
                try { is.transferTo(out); } catch (Exception e) { /* Prozess beendet */ }
            });
            reader.setDaemon(true);
            reader.start();
            // Closing standard input ends Maxima's input, which lets the process exit after the
            // last command.
            try (OutputStream os = process.getOutputStream()) { os.write(input.getBytes(StandardCharsets.UTF_8)); }
            if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                close();
                throw new MaximaTimeoutException("Maxima hat nicht innerhalb von " + timeoutMillis + " ms geantwortet");
            }
            // After exit the reader may still be copying bytes; waiting at most one second
            // collects the rest.
            reader.join(1000);
            String ret = out.toString(StandardCharsets.UTF_8).trim().replaceAll("\\s*\\n\\s*", "\n");
            return new MaximaLine(ret);
        } catch (InterruptedException e) {
            close();
            Thread.currentThread().interrupt();
            throw new MaximaTimeoutException("Maxima wurde unterbrochen");
        } catch (java.io.IOException e) {
            throw new RuntimeException("Maxima kann nicht gestartet werden: " + e.getMessage(), e);
        }
    }

    /** beendet einen noch laufenden Maxima-Prozess */
    public void close() {
        if (process != null && process.isAlive()) process.destroyForcibly();
        process = null;
    }

    /**
     * Maxima-Befehle (durch ; oder $ getrennt) als TeX, Zuweisungen a:b werden zu a=b
     */
    public String maximaToTex(String maxima, VarHash vars, CalcParamsQuestionInfo q) {
        StringBuilder sb = new StringBuilder();
        for (String z : maxima.split("[;$]")) {
            z = z.trim();
            if (z.isEmpty()) continue;
            int i = z.indexOf(':');
            // Only an identifier before the first colon counts as a name: R1: 2*R gives R1=, while
            // f(x):=x^2 is kept whole.
            String name = i > 0 && z.substring(0, i).trim().matches("[A-Za-z_%][A-Za-z0-9_]*") ? z.substring(0, i).trim() : null;
            String expr = name == null ? z : z.substring(i + 1).trim();
            String tex;
            try {
                tex = Calculate.calculate(expr, new VarHash(), new CalcParams(ZielEinheit.OPTMODE.NONE)).toTex();
            } catch (Exception e) { tex = null; }
            // If calculation fails, the text is shown verbatim. Backslashes are escaped first so
            // that the backslashes added for _, ^ and % are not escaped again.
            if (tex == null) tex = "\\texttt{" + expr.replace("\\", "\\textbackslash ").replace("_", "\\_").replace("^", "\\^{}").replace("%", "\\%") + "}";
            if (sb.length() > 0) sb.append("\\\\\n");
            sb.append("$").append(name == null ? "" : new at.letto.math.calculate.symbolic.SymbolVariable(name).toTex() + "=").append(tex).append("$");
        }
        return sb.toString();
    }
}
