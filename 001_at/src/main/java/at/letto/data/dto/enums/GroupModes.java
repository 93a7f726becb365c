package at.letto.data.dto.enums;

/** welcher Versuch einer Testgruppierung in den Katalog übernommen wird */
public enum GroupModes {
    /**
     * Bester_Versuch has ordinal 0. Reordering shifts every later position.
     */
    Bester_Versuch, Erster_Versuch, Letzter_Versuch
}
