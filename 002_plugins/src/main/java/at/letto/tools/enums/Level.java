package at.letto.tools.enums;

/** Stufe einer Kompetenz */
public enum Level {
    Grundlagen, Erweiterungswissen;

    /** Level zum Namen oder null */
    public static Level getVal(String name) {
        // Compared trimmed and ignoring case: " grundlagen " gives Grundlagen. null or unknown
        // names give null.
        for (Level l : values()) if (l.name().equalsIgnoreCase(name == null ? "" : name.trim())) return l;
        return null;
    }
}
