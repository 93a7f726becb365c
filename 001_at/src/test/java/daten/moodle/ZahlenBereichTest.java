/*
 * Parses range descriptions with ZahlenBereich. The part before the colon selects the dataset type
 * and sizes, and the second argument carries the unit. Each kind is checked for its type, range
 * text, sizes and unit fields.
 */
package daten.moodle;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.math.einheiten.ZielEinheit;

import daten.database.MoodleDatasetDefinition.DATASETTYPE;

import org.junit.jupiter.api.Test;

class ZahlenBereichTest {

	private static ZahlenBereich zb(String bereich, String einheit) { return new ZahlenBereich(bereich, einheit); }

	@Test
	void typeSizesAndUnitAreReadFromTheRange() {
		assertEquals(DATASETTYPE.INT, zb(": I1-10", "").modi);
		assertEquals(DATASETTYPE.DOUBLE, zb("E12:1k-100k", "").modi);
		ZahlenBereich s = zb("S:rot,grün", "");
		assertEquals(DATASETTYPE.STRING, s.modi);
		assertEquals("rot,grün", s.zb);
		ZahlenBereich r = zb("R3-8:[a-z]+", "");
		assertEquals(DATASETTYPE.REGEXP, r.modi);
		assertEquals(3, r.m1);
		assertEquals(8, r.m2);
		// Without explicit sizes, a regular expression range gets 20 as m2.
		assertEquals(20, zb("R:[a-z]+", "").m2);
		assertEquals(DATASETTYPE.SORTEDINT, zb("sI:1,5,3", "").modi);
		ZahlenBereich m = zb("M2x3:1-9", "");
		assertEquals(DATASETTYPE.MATRIX, m.modi);
		assertEquals(2, m.m1);
		assertEquals(3, m.m2);
		// A single size after M gives a regular matrix instead of rows by columns.
		assertEquals(DATASETTYPE.REGULARMATRIX, zb("M3:1-9", "").modi);
		assertEquals(DATASETTYPE.VECTOR, zb("V3:1-9", "").modi);
		assertEquals(DATASETTYPE.COMPLEX, zb("C:1-10", "").modi);
		// For complex ranges the semicolon splits the text into zb and zbw, and the digit after C
		// fills ziffernGen.
		ZahlenBereich pol = zb("C2:1-10;0-90", "V");
		assertEquals(DATASETTYPE.COMPLEXPOL, pol.modi);
		assertEquals("1-10", pol.zb);
		assertEquals("0-90", pol.zbw);
		assertEquals(2, pol.ziffernGen);
		assertNotNull(pol.einheit);
		// A unit text ending in ,kart selects cartesian mode.
		ZahlenBereich kart = zb("C:1-10;0-5", "=V,kart");
		assertEquals(DATASETTYPE.COMPLEXKAR, kart.modi);
		assertEquals(ZielEinheit.COMPLEXMODE.kart, kart.cm);
		assertNotNull(kart.einheit);
		// A blank range is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> zb(" ", ""));
	}
}
