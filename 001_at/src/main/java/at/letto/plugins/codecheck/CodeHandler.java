package at.letto.plugins.codecheck;

import at.letto.plugins.PluginHandlerInput;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

/**
 * Handler für die Eingabe von Quellcode im CodeCheck-Plugin.
 */
@Named("code")
@SessionScoped
public class CodeHandler extends PluginHandlerInput implements Serializable {


	private static final long serialVersionUID = 1L;
	
	
	private String save;
	private String lang;
	private int width = 70;
	private int height = 30;
	

	
	@Override
	public String getAnswer(){
		return save;
	}
	
	@Override
	public void setAnswer(String answer) {
		save = answer;
	}

	
	@Override
	public String getImg() {
		return "";
	}
	
	@Override
	public void setPluginDef(String piDef) {
		// The definition is re-quoted before it is passed on; its third part, the parameters,
		// is parsed as JSON below.
		piDef=ConfCodeHandler.reQuoteJSON(piDef);
		super.setPluginDef(piDef);
		
		ObjectMapper mapper = new ObjectMapper();
		BewertungConfiguration copy;
		try {
			copy = mapper.readValue(piDef.split(";#;", 3)[2], BewertungConfiguration.class);
		}catch(Exception e) {
			// If the parameter part is missing or its JSON cannot be read, language, width and
			// height keep their previous values.
			return;
		}
		lang=copy.getSprache();

		try {
			// A missing or non-numeric height falls back to 30 rows, and a width to 70.
			height = Integer.parseInt(copy.getHoehe());
		}catch(Exception e) {height = 30;}
		
		try {
			width = Integer.parseInt(copy.getBreite());
		}catch(Exception e) {width = 70;}
		
		
	}
	
	 public String getSave() {
         return save;
     }
     public String getLang() {
    	 
         return lang;
     }
     
     public int getWidth() {
         return width;
     }

	public int getHeight() {
		return height;
	}

	public void setSave(String save) {
		this.save = save;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	
}
