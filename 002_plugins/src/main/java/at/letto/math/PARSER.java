package at.letto.math;

/** Rechenprogramme, mit denen Formeln ausgewertet werden */
public enum PARSER { MAXIMA, LETTO }
