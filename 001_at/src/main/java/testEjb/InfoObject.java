package testEjb;

import java.io.Serializable;

/** Fortschrittsmeldung einer länger laufenden Aufgabe, die der Aufrufer laufend abfragen kann */
public class InfoObject implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Volatile so a polling thread sees the latest text; starts empty, never null.
	 */
	private volatile String info = "";

	public String getInfo() { return info; }

	public void setInfo(String info) { this.info = info; }
}
