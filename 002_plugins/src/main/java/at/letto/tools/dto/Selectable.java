package at.letto.tools.dto;

/** Objekt, das in einer Auswahlliste über seine Id gefunden und mit seinem Text angezeigt wird */
public interface Selectable {
    /**
     * The id finds the object in its list; the text is only shown.
     */
    int getId();

    String getText();
}
