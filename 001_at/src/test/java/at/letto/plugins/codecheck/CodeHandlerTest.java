/*
 * Checks that a CodeHandler takes its width and height from the JSON part of a plugin definition.
 */
package at.letto.plugins.codecheck;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CodeHandlerTest {

    @Test
    void sizeIsTakenFromTheParameterPartOfTheDefinition() {
        CodeHandler code = new CodeHandler();
        // The definition has three parts separated by ;#;, and only the third, the dequoted JSON,
        // holds breite 40 and hoehe 12, which the asserts expect as width and height.
        code.setPluginDef("at.letto.plugins.codecheck.PluginCodeCheck;#;Code;#;"
                + ConfCodeHandler.deQuoteJSON("{\"sprache\":\"Java\",\"breite\":\"40\",\"hoehe\":\"12\"}"));
        assertEquals(40, code.getWidth());
        assertEquals(12, code.getHeight());
    }
}
