/*
 * Describes one method that a dynamic check calls: its points, its parameter type names, whether
 * it returns void, its name and its test sets. getParameterTypes turns the stored type names into
 * Class objects once and then keeps the result for later calls.
 */
package at.letto.plugins.codecheck.konfiguration;

import java.util.ArrayList;

import org.apache.commons.lang.ClassUtils;

public class CheckMethode {
	private int punkte;
	
	private ArrayList<String> parameter;
	
	private boolean isVoid;
	
	private String name;
	
	private ArrayList<TestSet> testSets;
	private Class<?>[] parameterTypes;
	
	public CheckMethode(int punkte, ArrayList<String> parameter, boolean isVoid, String name,
			ArrayList<TestSet> testSets) {
		// Keeps the given list references as they are. parameterTypes is not set here and is
		// resolved on the first call to getParameterTypes.
		this.punkte = punkte;
		this.parameter = parameter;
		this.isVoid = isVoid;
		this.name = name;
		this.testSets = testSets;
	}

	public CheckMethode(){
		// Both lists start empty, so getParameterTypes yields a zero-length array when no
		// parameters are added.
		testSets= new ArrayList<TestSet>();
		parameter = new ArrayList<String>();
	}
	
	//getter und setter
	public int getPunkte() {
		return punkte;
	}

	public void setPunkte(int punkte) {
		this.punkte = punkte;
	}

	public ArrayList<String> getParameter() {
		return parameter;
	}

	public void setParameter(ArrayList<String> parameter) {
		this.parameter = parameter;
	}

	public boolean isVoid() {
		return isVoid;
	}

	public void setVoid(boolean isVoid) {
		this.isVoid = isVoid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<TestSet> getTestSets() {
		return testSets;
	}

	public void setTestSets(ArrayList<TestSet> testSets) {
		this.testSets = testSets;
	}
	
	//liest die Parameter von einem String vector aus und liefert diese als Klassen
	//array wenn sie als java reservierte typen (zb.: int,String,float,....)  vorhanden sind
	//wirft eine exeption wenn sie nicht konvertiert werden können
	public Class<?>[] getParameterTypes() throws ClassNotFoundException {
		// Index of the name being resolved, kept outside the loop so the catch block can name the
		// parameter that failed.
		int count=0;
			try {
				// After a first successful call, the stored array is returned without resolving
				// the names again.
				if(this.parameterTypes!=null)
					return parameterTypes;
				Class<?>[] paramTypes = new Class<?>[parameter.size()];
				for(String param:parameter) {
					// commons-lang ClassUtils.getClass also resolves primitive names. For example,
					// ["int", "java.lang.String"] gives {int.class, String.class}.
					paramTypes[count]=ClassUtils.getClass(param);
					count++;
				}
				parameterTypes= paramTypes;
				return paramTypes;

			} catch (ClassNotFoundException e) {
				// If the second name fails, count is 1, so the message quotes parameter.get(1).
				// The original exception is not attached as a cause.
				throw new ClassNotFoundException("Der Parameter "+parameter.get(count)+" konnte nicht konvertiert werden.");
			}

	}
}
