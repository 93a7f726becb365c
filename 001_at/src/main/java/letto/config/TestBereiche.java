package letto.config;

import at.letto.tools.dto.Selectable;

import daten.database.Test;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class TestBereiche  {
	private List<TestBereich> bereiche=new ArrayList<>();
	
	/**
	 * Bereiche of the first test group, if any, come first, followed by the definitions split at
	 * asterisks.
	 */
	public TestBereiche(String defString, Test t) {
		// übernehme Bereiche aus der ersten Testgruppe, wenn diese vorhanden sind
		if (t!=null) { 
			try {
				String ber= t.getTestGruppe().get(0).getBereiche().stream().map(g->g.getBereichsDef()).collect(Collectors.joining(","));
				if (!ber.isEmpty()) bereiche.add(new TestBereich(ber));
			} 
			catch (Exception e) { e.printStackTrace(); }
		}
		for (String ber : defString.split("\\*")) bereiche.add(new TestBereich(ber));
	}
	
	public List<TestBereich> getBereiche() { return bereiche; }
	
	public class TestBereich implements Selectable {
		private String defString;
		private String text;
		private int id;
		public TestBereich(String def) { 
			defString = def;
			// The label keeps only the part before the first dash of each comma-separated range.
			String name = Arrays.stream(def.split(",")).map(ber->ber.split("-")[0]).collect(Collectors.joining(","));
			name=name.trim();
			if (name.isEmpty()) {
				name="Keine Bereiche";
				def=name;
			}
			this.text = name;
			// The id parses the definition with all characters other than digits and Latin letters
			// removed as base 36 (0 if nothing remains); intValue keeps the
			// low 32 bits of large values, so ids may collide.
			String key = def.replaceAll("[^0-9A-Za-z]", "");
			id=key.isEmpty() ? 0 : new BigInteger(key,36).intValue();
		}
		@Override public int getId() { return id; }
		public String getText() { return text; }
		public String getVal() { return defString; }
	}
}
