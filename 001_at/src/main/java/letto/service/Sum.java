package letto.service;

/** zählt, wie oft eine Antwort von wie vielen Versuchen angekreuzt wurde */
public class Sum {
	private int summe;
	private int anzahl;

	/**
	 * summe adds the values and anzahl counts the calls. Three calls with 1, 0 and 1 print "2/3".
	 */
	public void count(int wert) {
		summe += wert;
		anzahl++;
	}

	@Override
	public String toString() {
		return summe + "/" + anzahl;
	}
}
