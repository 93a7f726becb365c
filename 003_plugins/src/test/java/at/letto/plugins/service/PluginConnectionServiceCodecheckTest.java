package at.letto.plugins.service;

import at.letto.math.dto.VarHashDto;
import at.letto.plugins.codecheck.PluginCodeCheck;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.plugins.codecheck.konfiguration.RegexTeilergebnis;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.restclient.BasePluginConnectionService;
import at.letto.plugins.restclient.BasePluginManagerService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.tools.enums.Score;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PluginConnectionServiceCodecheckTest {

    @Test
    void codeCheckIsReachableByNameThroughTheManager() {
        PluginManagerService pm = new BasePluginManagerService();
        pm.registerPluginConnectionService(new PluginConnectionServiceCodecheck());

        assertTrue(pm.getPluginList().containsAll(java.util.List.of("SourceCode", "CodeCheck")));
        PluginGeneralInfo info = pm.getPluginGeneralInfo("CodeCheck");
        assertNotNull(info);
        assertEquals("1.0", info.getVersion());
        assertTrue(info.isJavaScript());
        assertEquals("initPluginCodeCheck", info.getInitPluginJS());
        assertEquals("plugins/codecheck/codecheck.js", info.getJavascriptLibrariesLocal().get(0).getName());
        assertNull(pm.getPluginGeneralInfo("Unbekannt"));

        // so wie QuestionPluginService.getPluginService das Plugin holt
        BasePluginConnectionService pcs = (BasePluginConnectionService) pm.getPluginConnectionService("SourceCode");
        assertTrue(pcs.createPluginService("SourceCode", "q1", "") instanceof PluginCodeCheck);
        assertEquals("q1", pcs.createPluginService("CodeCheck", "q1", "").getName());
    }

    /** "test Mustercode" des Dialogs mit dynamischer Prüfung über die Ausgabe: 2 Punkte, der Mustercode gibt {@code ausgabe} aus, erwartet ist 42 */
    static BewertungConfiguration dynamisch(String ausgabe) {
        BewertungConfiguration conf = new BewertungConfiguration();
        conf.setDynamicCodecheckActivated(true);
        conf.setDynamicCheckType(BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN);
        conf.setDynamicCheckPunkte(2);
        conf.setMustercode("public class A { public static void main(String[] args) { System.out.print(\"" + ausgabe + "\"); } }");
        conf.setDynamicLoesung("42");
        return conf;
    }

    /** so wie ConfCodeHandler.testeMustercodeBtnPressed die Konfiguration des Dialogs testet, bewertet wie vom Bewertungsserver */
    static String testeMustercode(BewertungConfiguration conf) throws Exception {
        PluginManagerService pm = new BasePluginManagerService();
        pm.registerPluginConnectionService(new PluginConnectionServiceCodecheck());
        PluginCodeCheck pcc = (PluginCodeCheck) ((BasePluginConnectionService) pm.getPluginConnectionService("CodeCheck")).createPluginService("CodeCheck", "q1", "");
        pcc.useRestService = false;
        return pcc.testeMustercode("java", PluginCodeCheck.deQuoteJSON(new ObjectMapper().writeValueAsString(conf)), new VarHashDto());
    }

    /** exakter Vergleich: gibt der Mustercode genau die erwartete Lösung aus, bekommt er alle Punkte */
    @Test
    void mustercodeExakteAusgabe() throws Exception {
        String out = testeMustercode(dynamisch("42"));
        assertTrue(out.startsWith("Ergebnis: 2.0/2"), out);
    }

    /** Vergleich über einen Regex: findet der Regex in der Ausgabe nichts, fehlt das Teilergebnis 42, also 0 Punkte */
    @Test
    void mustercodeRegexOhneTreffer() throws Exception {
        BewertungConfiguration conf = dynamisch("keine Zahl");
        conf.setErgebnisExakt(false);
        conf.getRegexErgebnisse().add(new RegexTeilergebnis("\\d+", 2));
        String out = testeMustercode(conf);
        assertTrue(out.startsWith("Ergebnis: 0.0/2"), out);
    }

    /** Code-Style nur über die Namenskonventionen: 2 Punkte dafür, keine für die Dokumentation */
    static BewertungConfiguration nurNamenskonventionen() {
        BewertungConfiguration conf = new BewertungConfiguration();
        conf.setSprache("java");
        conf.getNameConvConfiguration().setPunkte(2);
        conf.setMustercode("public class A { int zahl; }");
        return conf;
    }

    /** die Antwort eines Schülers, so wie sie vom Bewertungsserver bewertet wird: hält sie die Namenskonventionen ein, ist sie OK */
    @Test
    void antwortNurMitNamenskonventionen() throws Exception {
        PluginManagerService pm = new BasePluginManagerService();
        pm.registerPluginConnectionService(new PluginConnectionServiceCodecheck());
        String config = PluginCodeCheck.deQuoteJSON(new ObjectMapper().writeValueAsString(nurNamenskonventionen()));
        PluginCodeCheck pcc = (PluginCodeCheck) ((BasePluginConnectionService) pm.getPluginConnectionService("CodeCheck")).createPluginService("CodeCheck", "q1", config);
        pcc.useRestService = false;
        PluginScoreInfoDto si = pcc.score(null, "public class A { int zahl; }", null, new VarHashDto(), null, 1);
        assertEquals(Score.OK, si.getStatus());
    }

    /** der Mustercode hält die Namenskonventionen ein und bekommt deren 2 Punkte */
    @Test
    void mustercodeNurMitNamenskonventionen() throws Exception {
        String out = testeMustercode(nurNamenskonventionen());
        assertTrue(out.startsWith("Ergebnis: 2.0/2"), out);
    }
}
