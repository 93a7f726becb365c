/*
 * Stores an image keyed by an md5 string and keeps its Base64 content either in the inhalt column
 * or as a file through the image service. Each call chooses between the two by calling
 * checkFilesystem, where a non-empty result means the filesystem is not usable. The content
 * setters derive the key: in database mode it is computed from inhalt, and in filesystem mode it
 * is the file name returned by the service minus its extension. The getters follow the same
 * switch, reading the file when it exists and otherwise falling back to inhalt. getBufferedImage
 * decodes that content by extension. The extension must be set before content is stored, because
 * the file name is md5 plus extension.
 */
package daten.database;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.ImageService;
import at.letto.tools.Datum;
import at.letto.tools.ENCRYPT;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.components.Msg;
import letto.xml.XMLnode;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name="images")

@NamedQueries({
	@NamedQuery(name="Image.findAll", query="SELECT i FROM Image i"),
	@NamedQuery(name="Image.findMd5", query="SELECT i FROM Image i where i.md5 like :md5"),
})
@Getter
@Setter
@EqualsAndHashCode
public class Image implements Serializable {
	private static final long serialVersionUID = 1L;

	// The md5 is both primary key and base of the file name, so changing it points the entity at a
	// different file.
	@Id  
	@Column(length = 100, unique = true, nullable = false)
	private String  md5="";
	
	private long idUser;

	// Lazily fetched Base64 text; setInhaltImg leaves it unchanged when the content goes to the
	// filesystem.
	@Basic(fetch=FetchType.LAZY)
	@Lob
	private String  inhalt="";
	
	// getBufferedImage compares it case-sensitively, so lower-case values such as those from
	// setExtensionFromName match while "JPG" does not.
	@Column(length = 10)
	private String extension="";

	// Zuordnungen
	@OneToMany(mappedBy="image")
	private List<MoodleFile> moodleFiles = new ArrayList<MoodleFile>();

	@Lob
	private String javascript="";
		
	// *************************************************************************************************************
	
	public Image() {		
	}

	public Image(MoodleFile parent, Node n) {
		moodleFiles.add(parent);
		NamedNodeMap attr_list=n.getAttributes();
		for (int i=0; i<attr_list.getLength(); i++)
			if (attr_list.item(i).getNodeType()==Node.ATTRIBUTE_NODE) {
				String name=attr_list.item(i).getNodeName();
				String value=attr_list.item(i).getNodeValue();
				switch (name) {
				case "md5":
					this.md5 = value;
					break;
				case "idUser":
					this.idUser = Long.parseLong(value);
				    break;
				case "ext":
					this.extension = value;
					break;
				}
		}
		
		NodeList c=n.getChildNodes();
		for (int i=0; i<c.getLength(); i++) {
			Node quest=c.item(i);
		    // Each child node's result from XMLnode.LettoImportCData goes to setInhaltImg, which
		    // returns at once on null or empty content and otherwise sets a new md5.
		    setInhaltImg(XMLnode.LettoImportCData(inhalt, quest, "inhalt"),true);
		}
	}
 
	public Image clone() {
		// Copies only extension, inhalt, idUser and md5; moodleFiles and javascript stay at their
		// defaults.
		Image ret = new Image();
		ret.extension = this.extension;
		ret.inhalt = this.inhalt;
		ret.idUser = this.idUser;
		ret.md5 = this.md5;
		return ret;
	}
	
	public BufferedImage getBufferedImage() {
		// Rückgabe der Bilddaten als BufferedImage
		byte[] img = null;
		BufferedImage bimage = null;
		// Content shorter than two characters counts as no image and gives null; getInhaltImg may
		// read the file here.
		if (getInhaltImg().length()<2) return null;
		byte[] b = getInhaltImg().getBytes();
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
		img = Base64.getMimeDecoder().decode(b);
		InputStream is = new ByteArrayInputStream(img);
		// The format is chosen by extension alone; a null or unknown extension prints a message
		// and gives null.
		if (extension==null)  {
			System.out.println("Bild ist fehlerhaft!");
		} else
		if (extension.equals("jpg") 
			|| extension.equals("png")
		    || extension.equals("bmp")
		    || extension.equals("gif")) {
			// Java default Formate
			try {
				bimage = ImageIO.read(is);
			} catch (IOException e) {
				System.out.println("Bild kann nicht gelesen werden!");
			}	catch (IllegalArgumentException e) {
				System.out.println("Bild ist fehlerhaft!");
			}
		} else
		if (extension.equals("svg")) {
			try {
				// Batik renders SVG to a JPEG 600 pixels wide at quality 0.8, which is then read
				// back; if transcoding fails, the stream is empty and ImageIO.read returns null.
				JPEGTranscoder t = new JPEGTranscoder();
				t.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(.80));
				t.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, new Float(600.0f));

				TranscoderInput input = new TranscoderInput(is);
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				TranscoderOutput output = new TranscoderOutput(ostream);
				try {
					t.transcode(input, output);
				} catch (TranscoderException e) {
					e.printStackTrace();
					System.out.println("Transcodefehler");
				}
				is = new ByteArrayInputStream(ostream.toByteArray());
				ostream.close();
				bimage = javax.imageio.ImageIO.read(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else 
		if (extension.equals("pdf")) {
				try{	
					PDDocument document = PDDocument.load(is);
					// Only the first page of a PDF is rendered.
					PDPage page = (PDPage) document.getDocumentCatalog().getAllPages().get(0);
					bimage = page.convertToImage();
					document.close();
				}
				catch(IOException e){
					System.out.println("PDF Parser kann die Datei nicht parsen! Inhalt:"+inhalt);
				}
			}
		else System.out.println("Dateityp unbekannt!");
		return bimage;
	}

	public void calcMD5() {
		// The key comes from inhalt, so this must run after inhalt is set, and it replaces the
		// primary key.
		setMd5(ENCRYPT.md5falsch(inhalt));
	}
	
	public void setInhaltImg(byte[] fileContent) {
		String img="";
		ImageService imgService = ServerConfiguration.service.getImageService();
		// In database mode the raw bytes are Base64-encoded into inhalt and the md5 is computed
		// from that text.
		if (!imgService.checkFilesystem().isEmpty()) {
			System.out.println(Datum.formatSimple(new Date()) +" - Bild in DB importieren #### FEHLER im IMG-Service");
			// das Filesystem ist nicht gemountet
			Msg.err("Bild konnte nicht am Filesystem abgelgt werden!", "");
			img = Base64.getEncoder().encodeToString(fileContent);
			inhalt = img;
			calcMD5();
		} else {
			// Das Bild als File abspeichern und die Adresse merken
			System.out.println(Datum.formatSimple(new Date()) +" Hochladen IMAGE-Service");
			md5 = imgService.saveByteArrayImage(fileContent, extension);
			System.out.println(Datum.formatSimple(new Date()) +" - MD5-Prüfsumme:"+md5);
			// The service returns a file name; removing "." plus the extension leaves the key,
			// e.g. "abc.png" with extension png becomes "abc".
			md5 = md5.replaceAll("\\."+extension,"");
			System.out.println(Datum.formatSimple(new Date()) +" - MD5-Prüfsumme:"+md5);
		}
	}
	
	/**
	 * @param inhalt enthält ein BASE64-kodiertes Image
	 * @param saveToDisk wird nicht ausgewertet
	 */
	public void setInhaltImg(String inhalt, boolean saveToDisk) {
		if (inhalt == null || inhalt.isEmpty()) return;
		setExtension(extension);
		// Unlike the byte[] overload, this content is already Base64 and is stored or saved as
		// given.
		if (!ServerConfiguration.service.getImageService().checkFilesystem().isEmpty()) {
			// das Filesystem ist nicht gemountet, Bild in der Datenbank ablegen
			this.inhalt = inhalt;
			calcMD5();
			return;
		}
		md5 = ServerConfiguration.service.getImageService().saveBase64Image(inhalt, extension);
		md5 = md5.replaceAll("\\."+extension,"");
	}
	
	public Question searchMD5() {
		EntityManager em;
		try {
			em = LettoDatabase.em();
		} catch (SQLException e1) {
			return null;
		}
		
		try {
			// Finds a Question with the same md5; when several match, a second query lists them
			// and the first is returned.
			Question sel = (Question) em.createNamedQuery("Question.findMd5").setParameter("md5", getMd5()).getSingleResult();
			return sel;
		} catch (NoResultException e) {
			return null;
		} catch (NonUniqueResultException e) {
			List<Question> questions = em.createNamedQuery("Question.findMd5",Question.class).setParameter("md5", getMd5()).getResultList();
			return questions.get(0);
		}
	}

	
	
	public String getInhaltImg() {
		ImageService imgService = ServerConfiguration.service.getImageService();
		if (!imgService.checkFilesystem().isEmpty()) {
			return inhalt;
		} else {
			// In filesystem mode the file md5.extension is preferred, with inhalt as the fallback
			// for content held in the column.
			if (imgService.existImage(getFileName())) {
				return imgService.loadImageBase64(getFileName()); 
			} else {
				return inhalt;
			}
		}
	}
	
	public long getSize() {
		ImageService imgService = ServerConfiguration.service.getImageService();
		if (!imgService.checkFilesystem().isEmpty()) {
			// das Filesystem ist nicht gemountet, Größe aus der Datenbank
			return inhalt==null?0l:inhalt.length();
		} else {
			return imgService.getImageSize(getFileName());
		}
	}

	public void setExtensionFromName(String name) {
		// Takes the text after the last dot and lower-cases it, e.g. "Foto.JPG" gives "jpg"; a
		// name with no dot or ending in a dot gives "none".
		Pattern p = Pattern.compile(".*\\.([^\\.]+)$");
		Matcher m = p.matcher(name);
		if (m.find()) {
			extension = m.toMatchResult().group(1).toLowerCase();
		} else {
			System.out.println("Extension von "+name+" kann nicht gefunden werden!");
			extension = "none";
		}
	}
	
	@Override
	public String toString() {
		return "Image[md5="+md5+", idUser="+idUser+", extension="+extension+"]";
	}
	
	public String getFileName() {
		return getMd5() + "." + getExtension();
	}	
	
	public String getWebPath() {
		ImageService imageService = ServerConfiguration.service.getImageService();
		if (!imageService.existImage(getFileName())) {
			// An image held only in inhalt is first written out as its file, so content from the
			// database also gets a URL.
			if (inhalt!=null && !inhalt.isEmpty()) imageService.saveImage(inhalt, getFileName());
		}
		return ServerConfiguration.service.getImageService().getURL(getFileName());
	}

	public String getAbsWebPath() {
		ImageService imageService = ServerConfiguration.service.getImageService();
		if (!imageService.existImage(getFileName())) {
			// Same write-out as getWebPath, but returns the service's absolute URL.
			if (inhalt!=null && !inhalt.isEmpty()) imageService.saveImage(inhalt, getFileName());
		}
		return ServerConfiguration.service.getImageService().getAbsURL(getFileName());
	}	
}
