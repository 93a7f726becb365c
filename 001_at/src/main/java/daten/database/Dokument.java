/*
 * Holds an uploaded file together with its name, lower-case extension, size and MD5 sum, which
 * findMD5 uses to look up an already stored copy. setInhalt fills all fields from an upload, while
 * the Node constructor and toXML read and write the same fields as an XML element, with the file
 * content as Base64 text.
 */
package daten.database;

import at.letto.tools.ENCRYPT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.model.file.UploadedFile;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** hochgeladenes Dokument, über seine MD5-Summe eindeutig */
@Entity
@Table(name = "dokument")
@Getter @Setter
public class Dokument implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String XMLTAG = "Dokument";

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Column(length = 255) private String filename = "";
	@Column(length = 20) private String typ = "";
	private int fileSize;
	@Column(length = 40) private String md5 = "";
	/**
	 * The file bytes are loaded lazily, so lists of documents do not read the content until it is
	 * accessed.
	 */
	@Lob @Basic(fetch = FetchType.LAZY) private byte[] content;
	/**
	 * Inverse side of the link; the activities own the foreign key column named by their dokument
	 * field.
	 */
	@OneToMany(mappedBy = "dokument")
	private List<Activity> activities = new ArrayList<>();

	public Dokument() { }

	/**
	 * Every child node is offered to each field import; the current value is passed in and
	 * assigned back, so a tag that is absent keeps the field's default.
	 */
	public Dokument(Activity parent, Node n, XMLconfig conf) {
		if (parent != null) activities.add(parent);
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			filename = XMLnode.NodeImportCData(filename, node, "filename");
			typ = XMLnode.NodeImportCData(typ, node, "typ");
			md5 = XMLnode.NodeImportCData(md5, node, "md5");
			fileSize = XMLnode.NodeImportInt(fileSize, node, "fileSize");
			// A null default marks a node that carries no content tag; only a non-empty text
			// replaces the current content.
			String inhalt = XMLnode.NodeImportCData(null, node, "content");
			// Whitespace around the Base64 text, such as line breaks from indentation, is trimmed
			// before decoding, matching the single-line form that toXML writes.
			if (inhalt != null && !inhalt.isEmpty()) content = Base64.getDecoder().decode(inhalt.trim());
		}
	}

	/** übernimmt Name, Typ, Größe, Inhalt und MD5-Summe der hochgeladenen Datei */
	public void setInhalt(UploadedFile file) {
		content = file.getContent();
		filename = file.getFileName();
		// A missing content gives size 0 instead of failing on the null array.
		fileSize = content == null ? 0 : content.length;
		int p = filename == null ? -1 : filename.lastIndexOf('.');
		// The type is the text after the last dot, in lower case; for example "Bericht.Final.PDF"
		// gives "pdf", and a name without a dot gives "".
		typ = p < 0 ? "" : filename.substring(p + 1).toLowerCase();
		md5 = ENCRYPT.md5(content);
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLCData(tabs + 1, "filename", filename));
		xml.add(XMLnode.XMLCData(tabs + 1, "typ", typ));
		xml.add(XMLnode.XMLCData(tabs + 1, "md5", md5));
		xml.add(XMLnode.XMLInt(tabs + 1, "fileSize", fileSize));
		// The content element is written only when bytes are present; the Node constructor then
		// leaves content null on import.
		if (content != null) xml.add(XMLnode.XMLCData(tabs + 1, "content", Base64.getEncoder().encodeToString(content)));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	/**
	 * When several documents share the sum, the first returned row is used; with no match the
	 * result is null.
	 */
	public static Dokument findMD5(String md5, EntityManager em) {
		return em.createQuery("select d from Dokument d where d.md5 = :md5", Dokument.class).setParameter("md5", md5)
				.getResultStream().findFirst().orElse(null);
	}
}
