package at.letto.plugins.multimeter;

/** Skalenart eines Messbereichs (Skala in MultimeterSetup.setupMG) */
public enum MBMODE { OFF, LINEAR, INVERS, INVERS2, OHMSCH }
