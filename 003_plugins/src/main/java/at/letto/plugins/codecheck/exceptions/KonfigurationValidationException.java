/*
 * Checked exception that carries only a message string and no cause.
 */
package at.letto.plugins.codecheck.exceptions;

public class KonfigurationValidationException extends Exception{
	public KonfigurationValidationException(String msg){
		super(msg);
	}
}
