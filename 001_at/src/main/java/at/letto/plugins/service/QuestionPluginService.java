/*
 * Represents one plugin instance from a question, identified by its type, name and configuration
 * string. Almost every operation is forwarded to the plugin manager, which receives those three
 * values with each call; questions, variables and results are converted to and from DTOs along the
 * way. The constructor picks the JSF configuration dialog and the name of its handler bean from
 * the type. setDefaultPluginConfig can replace both with the generic dialog, and
 * getPluginHandlerConfig resolves the handler bean through CDI by that name. The static
 * loadPlugins splits a plugin definition string into instances kept in definition order and keyed
 * by plugin name.
 */
package at.letto.plugins.service;

import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.globalinterfaces.LettoVarHash;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.plugins.PluginInfo;
import at.letto.plugins.PluginHandlerConfig;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.enums.InputElement;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.interfaces.PluginJSFdialog;
import at.letto.plugins.interfaces.PluginService;
import at.letto.plugins.restclient.BasePluginConnectionService;
import at.letto.plugins.restclient.PluginConnectionService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.service.MicroServiceConfiguration;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.dto.ImageBase64Dto;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

public class QuestionPluginService implements LettoPlugin, PluginJSFdialog {
	
	/**
	 * Dialog page and handler bean name stay null for any type not listed in the constructor,
	 * unless they are set later.
	 */
	private String jsfRessourceConfigDialog;
	private String handlerNameConfigDialog;
	private boolean defaultPluginConfig = false;

	private String typ;
	private String name;
	private String config;

	/**
	 * Taken once from the configuration in the constructor; every plugin call below goes through
	 * it.
	 */
	private PluginManagerService pm;
	
	/**
	 * Only stored and returned by the accessors here.
	 */
	private String tempConfig;
	private String tempTyp;
	
	public QuestionPluginService(MicroServiceConfiguration microServiceConfiguration, String typ, String name, String config) {
		this.typ = typ;
		this.name = name;
		this.config = config;
		this.pm = microServiceConfiguration.getPluginManagerService();
		// hier werden - wenn vorhanden - die Dialogfenster für die Konfiguration des Plugins hinterlegt.
		switch (typ) {
			case "CodeCheck":
			case "SourceCode" : 
								  jsfRessourceConfigDialog="codecheck/confCode.xhtml";
	                              handlerNameConfigDialog = "confCode";
								  break;
			case "Plot" :         jsfRessourceConfigDialog="confPlugin.xhtml";
			                      handlerNameConfigDialog = "confPlugin";
			                      break;
			case "Dsr":
			case "Gsr":
			case "Wsr":
			case "Zp":
			case "Elektronik":
			case "MultiMeter" :   jsfRessourceConfigDialog="confPlugin.xhtml";
		                          handlerNameConfigDialog = "confPlugin";
		                          break;
			default :
		}
	}

	/**
	 * Returns the manager's info for this type; loadPlugins treats null here as an unknown type
	 * and drops the plugin.
	 */
	public PluginGeneralInfo getPluginGeneralInfo() {
		return pm.getPluginGeneralInfo(typ);
	}

	/**
	 * Only true rewrites both dialog fields to the generic dialog; false just clears the flag and
	 * leaves the current fields as they are.
	 */
	public void setDefaultPluginConfig(boolean defConfig) {
		defaultPluginConfig = defConfig;
		if (defConfig) {
			setJsfRessourceConfigDialog();
			setHandlerNameConfigDialog();
		}
	}
	
	public String getWikiHelp() {
		return getPluginGeneralInfo().getWikiHelp();
	}
	
	@Override
	public boolean isAllowJson() {
		return getPluginGeneralInfo().isMath();
	}

	@Override
	public boolean isJavaScript() { return getPluginGeneralInfo().isJavaScript(); }

	public String getPluginType() {
		// Klassenname als Plugin-Typ
		return this.getClass().toString();
	}

	public String getTag() {
		// Example: name p1, typ Plot and config x=1 give [PI p1 Plot "x=1"]; quotes inside config
		// are not escaped.
		return "[PI "+name+" "+typ+" \""+config+"\"]";
	}
	
	public String getPluginVersion() {
		return pm.getPluginGeneralInfo(typ).getVersion();
	}

	public String getPluginImageDescription(String imageParams, LettoQuestion q) {
		return pm.getPluginImageDescription(typ, name, config, imageParams, q.toPluginQuestionDto());
	}
	
	// Bild über den Plugin-Manager erzeugen, bei einem Fehler null
	@Override
	public FileDTO getImage(String params, LettoQuestion q, ImageService imageService) {
		try {
			ImageBase64Dto imageBase64Dto = pm.getImage(imageService, typ, name, config, params, q.toPluginQuestionDto());
			FileDTO fileDTO = new FileDTO(imageBase64Dto);
			return fileDTO;
		} catch (Exception e) {
			return null;
		}  
	}

	// Bild als BufferedImage, bei einem Fehler null
	public BufferedImage getAWTImage(String params, LettoQuestion q, PluginImageResultDto pluginImageResultDto) {
		try {
			ImageBase64Dto imageBase64Dto = pm.getImage(typ, name, config, params, q.toPluginQuestionDto());
			// The base64 image text is decoded locally into an AWT image, and any exception ends
			// in null.
			BufferedImage image = ImageService.base64StringToImg(imageBase64Dto.getBase64Image());
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getHelp() {
		try {
			return pm.getPluginGeneralInfo(typ).getHelp();
		} catch (Exception e) {}
		// Falls back to an empty string when the general info cannot be fetched.
		return "";
	}
	
	public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {
		try {
			// The isMath flag decides whether arguments and variables are sent in JSON form; it is
			// fetched from the manager on every call.
			boolean allowJson = pm.getPluginGeneralInfo(typ).isMath();
			CalcErgebnisDto[] pArray = new CalcErgebnisDto[p.length];
			for (int i=0;i<p.length;i++) pArray[i]=p[i].toCalcErgebnisDto(allowJson);
			CalcErgebnisDto retDto = pm.parserPlugin(typ, name, config, vars.toVarHashDto(allowJson), cp.toCalcParamsDto(), pArray);
			return CalcErgebnis.parse(retDto);
		} catch (Exception e) {}
		return null;
	}

	public RechenEinheit parserPluginEinheit(RechenEinheit... p) {
		try {
			String pArray[] = new String[p.length];
			// Units travel as their string form, and the reply is parsed back into a numeric unit;
			// errors give null.
			for (int i=0;i<p.length;i++) pArray[i]=p[i].toString();
			String s = pm.parserPluginEinheit(typ, name, config, pArray);
			return new RechenEinheitNumeric(Einheit.parseEinheit(s));
		} catch (Exception e) {}
		return null;
	}
	
	@Override
	public String modifyAngabe(String text, LettoQuestion q) {
		return pm.modifyAngabe(typ, name, config, text, q.toPluginQuestionDto());
	}
	
	public String modifyAngabeTextkomplett(String text, LettoQuestion q) {
		return pm.modifyAngabeTextkomplett(typ, name, config, text, q.toPluginQuestionDto());
	}
		
	@Override
	public ScoreInfoDto score(PluginDto pluginDto, String antwort, CalcToleranz toleranz, LettoVarHash varsQuestion, PluginAnswerDto pluginAnswerDto, double grade) {
		// Unlike parserPlugin, failures here are not caught and reach the caller.
		boolean allowJson = pm.getPluginGeneralInfo(typ).isMath();
		PluginScoreInfoDto dto = pm.score(typ, name, config, pluginDto, antwort, toleranz.toDto(), varsQuestion.getVars().toVarHashDto(allowJson), pluginAnswerDto, grade);
		return new ScoreInfoDto(dto);
	}

	public String updatePluginstringJavascript(String pluginDef, String jsResult) {
		return pm.updatePluginstringJavascript(typ, name, config, pluginDef, jsResult);
	}

	@Override
	public String getAngabe(String s) {
		return pm.getAngabe(typ, name, config, s);
	}

	public String getHTML(String s, LettoQuestion lettoQuestion) {
		return pm.getHTML(typ, name, config, s, lettoQuestion.toPluginQuestionDto());
	}

	public String getMaxima(String s, LettoQuestion lettoQuestion, PluginMaximaCalcModeDto pluginMaximaCalcMode) {
		return pm.getMaxima(typ, name, config, s, lettoQuestion.toPluginQuestionDto(), pluginMaximaCalcMode);
	}
	
	public void generateDatasets(LettoQuestion lettoQuestion) {
		List<PluginDatasetDto> datasetList = pm.generateDatasets(typ, name, config);
		// Each dataset is added to the question in list order; a null list throws here.
		for (PluginDatasetDto ds : datasetList) {
			lettoQuestion.addDataset(ds.getName(), ds.getBereich(), ds.getEinheit(), ds.isUseTemplate());
		}		
	}

	@Override
	public Vector<String> getVars() {
		return pm.getVars(typ, name, config);
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		return pm.getImageTemplates(typ, name, config);
	}	
	
	public List<JavascriptLibrary> javascriptLibraries() {
		return pm.getPluginGeneralInfo(typ).getJavascriptLibraries();
	}
	
	public List<JavascriptLibrary> javascriptLibrariesLocal() {
		return pm.getPluginGeneralInfo(typ).getJavascriptLibrariesLocal();
	}
	
	@Override
	public PluginDto loadPluginDto(String params, LettoQuestion lettoQuestion, ImageService imageService, int nr) {
		PluginDto pluginDto = pm.loadPluginDto(typ, name, config, params, lettoQuestion.toPluginQuestionDto(), nr);
		return pluginDto;
	}

	public String getInitPluginJS() {
		return pm.getPluginGeneralInfo(typ).getInitPluginJS();
	}

	@Override
	public InputElement getInputElement() {
		return pm.getPluginGeneralInfo(typ).getInputElement();
	}

	/**
	 * These no-argument setters reset from defaultPluginConfig: the generic dialog when the flag
	 * is set, an empty string otherwise.
	 */
	public void setJsfRessourceConfigDialog () {
		this.jsfRessourceConfigDialog = defaultPluginConfig ? "confPlugin.xhtml" : "";
	}
	
	public void setHandlerNameConfigDialog() {
		this.handlerNameConfigDialog = defaultPluginConfig ? "confPlugin" : "";
	}

	@Override
	public PluginHandlerConfig getPluginHandlerConfig() {
		try {
			// Looks the bean up by its EL name; for example, typ Plot gives confPlugin, which is
			// ConfPlotHandler. When no bean matches, next() throws, and that ends in null.
			BeanManager bm = CDI.current().getBeanManager();
			Bean<?> bean = bm.getBeans(getHandlerNameConfigDialog()).iterator().next();
			CreationalContext<?> ctx = bm.createCreationalContext(bean);
			PluginHandlerConfig piHandler = (PluginHandlerConfig) bm.getReference(bean, PluginHandlerConfig.class, ctx);
			return piHandler;
		} catch (Exception e) {}
		return null;
		
	}

	@Override
	public PluginService getPluginService() {
		// Only a BasePluginConnectionService can build a PluginService; any other connection, or
		// null, yields null.
		PluginConnectionService pc = pm.getPluginConnectionService(typ);
		if (pc instanceof BasePluginConnectionService) {
			BasePluginConnectionService bpc = (BasePluginConnectionService)pc;
			PluginService pluginService = bpc.createPluginService(typ, name, config);
			return pluginService;
		}
		return null;
	}

	public static LinkedHashMap<String, LettoPlugin> loadPlugins(MicroServiceConfiguration msc, String piDef) {
		LinkedHashMap<String, LettoPlugin> pluginHash = new LinkedHashMap<String, LettoPlugin>();
		// wenn keine Pluginkomponente übergeben wird -> keine Komponenten verfügbar und Ende
		if (piDef==null) return pluginHash;
		
		// Splits between definitions written as "],[ or ">,< with optional spaces around the
		// comma; the split consumes the quote and both brackets.
		String[] piDefs = piDef.split("\"(?:\\]\\s*,\\s*\\[|>\\s*,\\s*<)");
		for (int i=0; i<piDefs.length; i++) {
		    String pd = piDefs[i];
			// Restores the closing quote and bracket on every piece but the last, and the opening
			// bracket on every piece but the first. Example: [PI a Plot "x"],[PI b Dsr "y"] splits
			// into [PI a Plot "x and PI b Dsr "y"], which become [PI a Plot "x"] and [PI b Dsr
			// "y"].
			if (i<piDefs.length-1) pd = pd + "\"]";
			if (i>0) pd = "[" + pd;
			// Only the outer ends can still carry angle brackets, because inner ones were already
			// rebuilt as square brackets above.
			if (pd.startsWith("<")) pd = "["+pd.substring(1);
			if (pd.endsWith(">")) pd = pd.substring(0,pd.length()-1)+"]";
			Matcher m = PluginInfo.pluginPatternPI.matcher(pd);
			// Pieces the pattern does not match are skipped silently; runtime errors are printed
			// and only that plugin is skipped.
			if (m.find()) try {
				QuestionPluginService pluginClass = new QuestionPluginService(msc, m.group("obj"),m.group("name"), m.group("par"));
				// Types for which the manager returns no general info are left out.
				if (pluginClass.getPluginGeneralInfo()==null) continue;
				// A repeated name replaces the earlier plugin but keeps the earlier position in
				// the map.
				pluginHash.put(m.group("name"), pluginClass);				
			} catch(RuntimeException e) {
				e.printStackTrace();
			}
		}
		return pluginHash;
	}	

	/**************************************************************************************************************************
	 * Getter/Setter
	 **************************************************************************************************************************/
	@Override
	public String getJsfRessourceConfigDialog() {
		return jsfRessourceConfigDialog;
	}
	@Override
	public void setJsfRessourceConfigDialog(String jsfRessourceConfigDialog) {
		this.jsfRessourceConfigDialog = jsfRessourceConfigDialog;
	}
	public String getHandlerNameConfigDialog() {
		return handlerNameConfigDialog;
	}
	public void setHandlerNameConfigDialog(String handlerNameConfigDialog) {
		this.handlerNameConfigDialog = handlerNameConfigDialog;
	}
	public boolean isDefaultPluginConfig() {
		return defaultPluginConfig;
	}
	@Override
	public String getTyp() {
		return typ;
	}
	/**
	 * Changing typ does not reselect the dialog fields chosen in the constructor.
	 */
	public void setTyp (String typ) {
		this.typ = typ;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName (String name) {
		this.name = name;
	}
	@Override
	public String getConfig() {
		return config;
	}
	/**
	 * Later manager calls and getTag use the new config.
	 */
	public void setConfig (String config) {
		this.config = config;
	}
	public PluginManagerService getPm() {
		return pm;
	}
	public String getTempConfig() {
		return tempConfig;
	}
	public void setTempConfig(String tempConfig) {
		this.tempConfig = tempConfig;
	}
	public String getTempTyp() {
		return tempTyp;
	}
	public void setTempTyp(String tempTyp) {
		this.tempTyp = tempTyp;
	}
}
