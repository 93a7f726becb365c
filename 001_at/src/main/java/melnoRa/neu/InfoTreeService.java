/*
 * Result of a tree operation. The id constructor marks success with an empty message; the message
 * constructor marks failure with id 0. A category can be attached afterwards.
 */
package melnoRa.neu;

import daten.database.Category;

/** Ergebnis einer Operation des TreeService: Erfolg mit id (und Kategorie) oder Fehlermeldung */
public class InfoTreeService {
	private final boolean success;
	private final String errMsg;
	private final int id;
	private Category category;

	public InfoTreeService(int id) {
		this.success = true;
		this.errMsg = "";
		this.id = id;
	}

	public InfoTreeService(String errMsg) {
		this.success = false;
		this.errMsg = errMsg;
		this.id = 0;
	}

	public boolean isSuccess() { return success; }

	public String getErrMsg() { return errMsg; }

	public int getId() { return id; }

	public Category getCategory() { return category; }

	public void setCategory(Category category) { this.category = category; }
}
