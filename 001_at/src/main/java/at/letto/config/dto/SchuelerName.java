/*
 * Two name-building modes read by StudentImportDto.defineName, each Selectable with its ordinal as
 * id.
 */
package at.letto.config.dto;

import at.letto.tools.dto.Selectable;

public enum SchuelerName implements Selectable {
    Vorname_Nachname, SokratesID;

    public String getText(){
        // The pattern "$" matches the end of the text, so Vorname_Nachname becomes
        // "Vorname.Nachname " with a trailing space.
        return this.toString().replaceAll("_",".").replaceAll("$"," ");
    }

    @Override
    public int getId() {
        return this.ordinal();
    }
}
