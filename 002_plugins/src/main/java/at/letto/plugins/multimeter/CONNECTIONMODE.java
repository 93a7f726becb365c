package at.letto.plugins.multimeter;

/** gemessene Größe: Spannung, Strom, Widerstand, Kapazität, Induktivität, Frequenz, Temperatur, Leistungen, keine */
public enum CONNECTIONMODE { U, I, R, C, L, F, T, P, Q, S, N }
