/*
 * Serializable progress record of a running import: amount done, file size, percentage, error flag
 * and message.
 */
package letto.login;

import java.io.Serializable;

/** Fortschritt eines laufenden Imports */
public class ProcessInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public long done;
	public long fileSize;
	public int proz_done;
	public boolean error;
	public String importMessage = "";
}
