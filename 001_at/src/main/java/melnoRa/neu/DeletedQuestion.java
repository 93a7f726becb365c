package melnoRa.neu;

import java.io.Serializable;

/** gelöschte Frage im Mistkübel, als LeTTo-XML gespeichert, damit sie wiederhergestellt werden kann */
public class DeletedQuestion implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final Integer categoryId;
	private final String xml;

	public DeletedQuestion(String name, Integer categoryId, String xml) {
		this.name = name;
		this.categoryId = categoryId;
		// All fields are final, so an entry in the bin never changes.
		this.xml = xml;
	}

	public String getName() { return name; }

	public Integer getCategoryId() { return categoryId; }

	public String getXml() { return xml; }
}
