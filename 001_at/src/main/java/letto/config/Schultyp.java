/*
 * Holds the school type chosen in the configuration dialogs for the duration of the session.
 */
package letto.config;

import daten.database.SchulTyp;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

/** der in den Konfigurationsdialogen ausgewählte Schultyp */
@Named("schultyp")
@SessionScoped
public class Schultyp implements Serializable {
	private SchulTyp selSchulTyp;

	public SchulTyp getSelSchulTyp() { return selSchulTyp; }

	public void setSelSchulTyp(SchulTyp selSchulTyp) { this.selSchulTyp = selSchulTyp; }
}
