package daten.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** Reihenfolgen und Zufallszahlen */
public class VectorTools {

	/** Zahlen 0 bis anz-1 aufsteigend */
	public static int[] getSortedZahlen(int anz) {
		// A negative count gives an empty array instead of an exception.
		int[] r = new int[Math.max(anz, 0)];
		for (int i = 0; i < r.length; i++) r[i] = i;
		return r;
	}

	/** Zahlen 0 bis anz-1 in zufälliger Reihenfolge */
	public static int[] getZufallszahlen(int anz) {
		List<Integer> l = new ArrayList<>();
		// For anz of zero or less the loop does not run and the result is empty.
		for (int i = 0; i < anz; i++) l.add(i);
		Collections.shuffle(l);
		return l.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Zufallszahl von min bis max-1 */
	public static int random(int min, int max) {
		// An empty or inverted range returns min instead of throwing, e.g. random(5, 5) is 5.
		return max <= min ? min : ThreadLocalRandom.current().nextInt(min, max);
	}
}
