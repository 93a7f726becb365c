/*
 * Keeps two separate name-to-value tables, one for ints and one for strings, which XML readers and
 * writers pass around as a settings bag. Unset names read as 0 or as the empty string, and a null
 * string is stored as empty, so the getters never return null.
 */
package letto.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class XMLconfig {
	private HashMap<String,Integer> intWerte = new HashMap<String,Integer>();
	private HashMap<String,String> stringWerte = new HashMap<String,String>();
	
	public void set(String name,int value) {
		intWerte.put(name, value);
	}
	public int getInt(String name) {
		if (intWerte.containsKey(name))
			return intWerte.get(name);
		// An unset name and an explicit 0 give the same result here.
		return 0;
	}
	public void set(String name,String value) {
		if (value==null) value = "";
		stringWerte.put(name, value);
	}
	public String getString(String name) {
		if (stringWerte.containsKey(name))
			return stringWerte.get(name);
		return "";
	}
	/**
	 * Returns a sorted copy of the names, so toString lists entries in a fixed order.
	 */
	public Vector<String> getIntNames(){
		Vector<String> ret = new Vector<String>();
		ret.addAll(intWerte.keySet());
		Collections.sort(ret);
		return ret;
	}
	public Vector<String> getStringNames(){
		Vector<String> ret = new Vector<String>();
		ret.addAll(stringWerte.keySet());
		Collections.sort(ret);
		return ret;
	}
	@Override
	public String toString() {
		// Example: int a=1 and string b="x" give "XMLconfig[a=1,b=x]"; an empty config gives
		// "XMLconfig[]".
		String ret = "";
		for (String n : getIntNames())
			ret += (ret.length()==0 ? "XMLconfig[" : ",")+n+"="+getInt(n);
		for (String n : getStringNames())
			ret += (ret.length()==0 ? "XMLconfig[" : ",")+n+"="+getString(n);
		ret += (ret.length()==0 ? "XMLconfig[" : "") + "]";
		return ret;
	}
}
