package daten.database;

/** Element, in dem eine Activity eingehängt ist */
public interface ActivityMember extends Activities {
}
