/*
 * Session-scoped dialog bean for editing a freehand drawing stored in a MoodleFile. set or setFile
 * loads the file and its saved script state into save, and the view fills img with the drawing
 * markup. close writes both back and returns the file to the dialog's opener, while abbruch
 * returns null.
 */
package melnoRa.dialoge;

import daten.database.MoodleFile;

import java.io.Serializable;
import java.util.Base64;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import org.primefaces.PrimeFaces;

@Named(value="fh")
@SessionScoped
public class FreihandBean implements Serializable  {
	private static final long serialVersionUID = 1L;

	private String save;
	private String img;
	private MoodleFile file;
	
	public void close() {
		// close stores img Base64-encoded through setImage.
		String img = Base64.getEncoder().encodeToString(this.img.getBytes());
		file.setImage(img, true);
		file.getImage().setJavascript(save);
		PrimeFaces.current().dialog().closeDynamic(file);
	}
	
	public void abbruch() {
		PrimeFaces.current().dialog().closeDynamic(null);
	}
	
	public MoodleFile get() {
		// get stores img as raw bytes instead and forces the extension to svg.
		file.getImage().setInhaltImg(img.getBytes());
		file.getImage().setJavascript(save);
		file.getImage().setExtension("svg");
		return file;
	}
	
	public void set(MoodleFile f) {
	    file = f;
	    this.save = f.getImage().getJavascript();
	}
	
	
	public String getSave() {
		return save;
	}
	public void setSave(String save) {
		this.save = save;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public MoodleFile getFile() {
		return file;
	}
	public void setFile(MoodleFile file) {
		this.file = file;
		set(file);
	}

	

  
}
