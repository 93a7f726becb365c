/*
 * Backs an image preview with a zoom slider over one of three sources: a FileDTO, a single
 * MoodleFile, or an index into the files of a MoodleText. getImg picks the first source present in
 * that order and returns an empty string when none fits or loading fails. Width and unit setters
 * forward to every source that is set, while the getters read from the FileDTO first. isDisabled
 * reports whether the preview works on a FileDTO.
 */
package daten.database;

import at.letto.globalinterfaces.ImageService;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.dto.IMAGEUNIT;
import at.letto.tools.enums.Breite;

import org.primefaces.event.SlideEndEvent;

public class Preview {
	
	private int zoom = 100;
	private int selImage = -1;
	private MoodleText text;
	private MoodleFile file;
	private FileDTO fileDTO;

	
	public void setSelImage(int selImage) {
		this.selImage = selImage;
		// Selecting an index also replaces file with that entry, so text must be set and the index
		// valid or get throws.
		file = text.getFiles().get(selImage);
	}


	public Preview(MoodleText text, int nr) {
		this.text = text;
		this.selImage = nr;
		this.file = text.getFiles().get(nr);
		this.fileDTO = null;
	}

	public Preview(MoodleFile file) {
		this.text = null;
		this.selImage = -1;
		this.file = file;
		this.fileDTO = null;
	}

	public Preview(FileDTO fileDTO) {
		this.text = null;
		this.selImage = -1;
		this.file = null;
		this.fileDTO = fileDTO;
	}

	/**
	 * All exceptions from image creation are turned into an empty string. The third branch is
	 * reached only when file is null but text and a non-negative index remain, for example after
	 * setFile(null).
	 */
	public String getImg() {
		try {
			if (fileDTO != null)
				return ImageService.getImageWeb(fileDTO, true);
			else if (file != null)
				return file.getImageWeb(new BildAngaben(100.0,Breite.Prozent), true);
			else if (selImage >= 0 && text != null)
				return text.getFiles().get(selImage).getImageWeb(new BildAngaben(100.0,Breite.Prozent), true);
			else
				return "";
		} catch (Exception e) {
			return "";
		}
	}

	public void setZoomImg(SlideEndEvent event) {
		try {
			// If reading the slider value fails, zoom keeps its previous value.
			zoom = (int) event.getValue();
		} catch (Exception e) {
		}
	}

	public void resetZoomImg() {
		zoom = 100;
	}

	
	public void setTagWidth(double width) {
		if (fileDTO != null) fileDTO.setWidth(width);
		// The MoodleFile stores whole numbers, so 33.7 becomes 33 there.
		if (file != null) file.setTagWidth((int)width);
	}
	
	public double getTagWidth() {
		if (fileDTO != null) return fileDTO.getWidth();
		if (file != null) return file.getTagWidth();
		return 0.0;
	}

	public void setBreite(Breite width) {
		// Prozent maps to percent and every other Breite to px.
		if (fileDTO != null) fileDTO.setUnit(width==Breite.Prozent ? IMAGEUNIT.percent : IMAGEUNIT.px);
		if (file != null) file.setBreite(width);
	}
	
	public Breite getBreite() {
		// Any unit other than percent reads back as Pixel; with no source the default is Prozent
		// and the width is 0.0.
		if (fileDTO != null) return fileDTO.getUnit().equals(IMAGEUNIT.percent) ? Breite.Prozent : Breite.Pixel;
		if (file != null) return file.getBreite();
		return Breite.Prozent;
	}


	public boolean isDisabled() {
		return  fileDTO != null;
	}

	
	
	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getSelImage() {
		return selImage;
	}

	public MoodleText getText() {
		return text;
	}

	public void setText(MoodleText text) {
		this.text = text;
	}

	public MoodleFile getFile() {
		return file;
	}

	public void setFile(MoodleFile file) {
		this.file = file;
	}

	public FileDTO getFileDTO() {
		return fileDTO;
	}

	public void setFileDTO(FileDTO fileDTO) {
		this.fileDTO = fileDTO;
	}

}
