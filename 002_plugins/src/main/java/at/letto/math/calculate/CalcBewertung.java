package at.letto.math.calculate;

/** Ergebnis des Vergleichs zweier Ergebnisse */
public class CalcBewertung {

    /** gleich mit passender Einheit, gleich nur im Zahlenwert, oder ungleich */
    public enum EQUAL_WITH_EH { Equal, EqualOhneEinheit, NotEqual }
}
