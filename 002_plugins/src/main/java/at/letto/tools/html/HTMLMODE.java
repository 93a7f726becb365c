package at.letto.tools.html;

import at.letto.tools.tex.TexPrintContext;

/**
 * Ausgabeformat eines HTML-Textes: GUI (HTML für die Anzeige), TEXT, XML (Moodle-Export), XHTML, TEXA (LaTeX der
 * Angabe) und TEXN (LaTeX mit eingesetzten Werten)
 */
public enum HTMLMODE {
    /**
     * Each constant is a single shared instance, so context is shared by every user of that mode.
     */
    GUI, TEXT, XML, XHTML, TEXA, TEXN;

    /** Druckkontext der laufenden LaTeX-Ausgabe (für die temporären Bilder) */
    public TexPrintContext context;
}
