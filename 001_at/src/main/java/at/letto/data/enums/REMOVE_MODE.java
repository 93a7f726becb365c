package at.letto.data.enums;

/** Umfang beim Entfernen alter Schuljahre */
public enum REMOVE_MODE {
    All
}
