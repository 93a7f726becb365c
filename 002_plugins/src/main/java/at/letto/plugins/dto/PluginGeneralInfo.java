/*
 * General information about one plugin type: help texts, whether it uses maths or JavaScript, its
 * startup script and the JavaScript libraries it needs.
 */
package at.letto.plugins.dto;

import at.letto.plugins.enums.InputElement;
import at.letto.tools.JavascriptLibrary;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * allgemeine Informationen eines Plugin-Typs
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginGeneralInfo {
    private String version;
    private String wikiHelp;
    private String help;
    private boolean math;
    private boolean javaScript;
    private String initPluginJS;
    /**
     * TextField is the default and the only value of InputElement.
     */
    private InputElement inputElement = InputElement.TextField;
    private List<JavascriptLibrary> javascriptLibraries;
    private List<JavascriptLibrary> javascriptLibrariesLocal;
}
