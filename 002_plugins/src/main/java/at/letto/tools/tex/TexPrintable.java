package at.letto.tools.tex;

import java.io.File;

/** Objekt, das als LaTeX-Dokument ausgegeben und zu einem PDF übersetzt werden kann */
public interface TexPrintable {

    /** schreibt die TeX-Datei context.getFilename()+".tex" */
    void generateTEX(TexPrintContext context);

    /** erzeugt die TeX-Datei und übersetzt sie, liefert das PDF oder null */
    File generateFile(TexPrintContext context);
}
