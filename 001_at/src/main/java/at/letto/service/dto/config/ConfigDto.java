package at.letto.service.dto.config;

import at.letto.data.dto.enums.ConfigTyp;

public class ConfigDto {
    private int id;

    /**
     * Field initializers run before this body, so every argument, including null, replaces the
     * defaults declared below.
     */
    public ConfigDto(int id, String name, String help, String text, ConfigTyp typ, boolean editable, boolean disableSchoolEdit, boolean visible, int idSchule) {
        this.id = id;
        this.name = name;
        this.help = help;
        this.text = text;
        this.typ = typ;
        this.editable = editable;
        this.disableSchoolEdit = disableSchoolEdit;
        this.visible = visible;
        this.idSchule = idSchule;
    }

    private String name="";

    private String help="";

    private String text="";

    private ConfigTyp typ=ConfigTyp.TEXT;

    private boolean editable; // Dient zur Steuerung, ob der Schüler das Feld verändern darf

    private boolean disableSchoolEdit; // verhindert, dass eine Schule das Feld verändern darf

    private boolean visible;

    private int idSchule;

}
