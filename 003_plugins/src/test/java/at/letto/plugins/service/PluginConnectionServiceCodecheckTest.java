package at.letto.plugins.service;

import at.letto.plugins.codecheck.PluginCodeCheck;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.restclient.BasePluginConnectionService;
import at.letto.plugins.restclient.BasePluginManagerService;
import at.letto.plugins.restclient.PluginManagerService;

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
}
