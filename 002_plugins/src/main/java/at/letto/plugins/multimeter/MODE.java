package at.letto.plugins.multimeter;

/** Messart: Gleichgröße positiv oder negativ, Wechselgröße oder Misch-Größe */
public enum MODE { PLUS, MINUS, WECHSEL, ACDC }
