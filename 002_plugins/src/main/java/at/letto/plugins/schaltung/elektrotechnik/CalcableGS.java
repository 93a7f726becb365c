package at.letto.plugins.schaltung.elektrotechnik;

/** Kennzeichnet Schaltungen, die nach den Gleichstromgesetzen (Laplace) gerechnet werden */
public interface CalcableGS {
}
