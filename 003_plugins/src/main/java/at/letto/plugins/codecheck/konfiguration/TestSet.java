/*
 * Holds one test case: a list of input value strings, an expected loesung and points. The no-arg
 * constructor leaves testwerte null, and TestwerteString, werteArray and clone then throw
 * NullPointerException.
 */
package at.letto.plugins.codecheck.konfiguration;

import java.util.ArrayList;

public class TestSet implements Cloneable{
	private ArrayList<String> testwerte;
	private String loesung;
	private int punkte;
	
	public TestSet() {} 
	public TestSet(ArrayList<String> testwerte) {
		super();
		this.testwerte = testwerte;
	}
	public TestSet(ArrayList<String> testwerte,String loesung) {
		super();
		this.testwerte = testwerte;
		this.loesung = loesung;
	}

	public ArrayList<String> getTestwerte() {
		return testwerte;
	}
	
	/**
	 * Joins the values with " ; " inside brackets. For example, ["3", "5"] gives "[3 ; 5]", and an
	 * empty list gives "[]".
	 */
	public String TestwerteString() {
		String ret="";
		
		for(String s:testwerte) {
			if (ret.length()>0){
				ret+=" ; "+s;
			}else {
				ret=s;
			}
		
		}
		return "["+ret+"]";
	}
	
	public void setTestwerte(ArrayList<String> testwerte) {
		this.testwerte = testwerte;
	}
	public String getLoesung() {
		return loesung;
	}
	public void setLoesung(String loesung) {
		this.loesung = loesung;
	}
	public int getPunkte() {
		return punkte;
	}
	public void setPunkte(int punkte) {
		this.punkte = punkte;
	}
	
	public String[] werteArray(){
		// Copies the values into a new array of the exact list size.
		String[] werte = new String[testwerte.size()];
		testwerte.toArray(werte);
		return werte;
	}

	public TestSet clone() throws CloneNotSupportedException{
		TestSet ret = (TestSet) super.clone();
		// ArrayList.clone makes a shallow copy, so the clone can add or remove values without
		// touching this list. loesung and punkte are copied by super.clone.
		ret.testwerte=(ArrayList<String>) this.testwerte.clone();
		return ret;
	}
	
}
