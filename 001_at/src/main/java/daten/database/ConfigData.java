/*
 * Common read access to a named, typed configuration text entry.
 */
package daten.database;

import at.letto.data.dto.enums.ConfigTyp;

public interface ConfigData {
	String getName();
	ConfigTyp getTyp();
	String getText();
}
