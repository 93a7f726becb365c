package at.letto.tools.tex;

import lombok.Getter;

import java.util.List;
import java.util.Vector;

/** Art des Ausdrucks und die auszugebenden Datensätze */
@Getter
public class TexPrintMode {

    /**
     * Printmode and datasets are kept as given and are never checked for null.
     */
    private final Tex.PRINTMODE printmode;
    private final List<Integer> datasets;
    /** jede Frage auf einer neuen Seite */
    private final boolean newPage;
    /** Trennlinie nach jeder Frage */
    private final boolean line;
    /** Unterkategorien mit ausgeben */
    private final boolean recurse;

    public TexPrintMode(Tex.PRINTMODE printmode, Vector<Integer> datasets, boolean newPage, boolean line, boolean recurse) {
        this.printmode = printmode;
        // Keeps the caller's Vector itself, so later changes to it show through getDatasets.
        this.datasets = datasets;
        this.newPage = newPage;
        this.line = line;
        this.recurse = recurse;
    }

    /**
     * No page breaks, no separator lines and no subcategories.
     */
    public TexPrintMode(Tex.PRINTMODE printmode, Vector<Integer> datasets) {
        this(printmode, datasets, false, false, false);
    }
}
