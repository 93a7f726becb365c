/*
 * JSF ViewHandler wrapper that delegates everything to the wrapped handler except redirect URLs.
 * It rewrites those to absolute https addresses for the main, double-login and login pages.
 */
package letto;

import java.util.List;
import java.util.Map;

import javax.faces.application.ViewHandler;
import javax.faces.application.ViewHandlerWrapper;
import javax.faces.context.FacesContext;

import letto.config.application.ConfigApplication;

public class LettoViewHandler extends ViewHandlerWrapper {
	
	private ViewHandler wrappped;
	
	public LettoViewHandler(ViewHandler wrappped) {
		super();
		this.wrappped = wrappped;
	}
	
	@Override
	public ViewHandler getWrapped() {
		return this.wrappped;
	}
	
	@Override
	public String getActionURL(FacesContext context, String viewId) {
		return super.getActionURL(context, viewId);
	}
	
	@Override
	public String getRedirectURL(FacesContext context, String viewId,
			Map<String, List<String>> parameters,
			boolean includeViewParams) {
		String url = super.getRedirectURL(context, viewId, parameters, includeViewParams);
		String school = ConfigApplication.leTToProperties.propertyString("school");
		String server = ConfigApplication.leTToProperties.propertyString("servername");
		boolean usehttp = false;
		String uh = System.getenv().get("use_http");
		if (uh!=null && (uh.trim().equals("1") || uh.trim().equalsIgnoreCase("true")) ) usehttp = true;
		if (!usehttp) {
			if (url.contains("main.jsf")) {
				url = "https://"+server+"/letto"+school+"/main.jsf"; 
			} else if (url.contains("doubleLogin.jsf")) {
				url = "https://"+server+"/letto"+school+"/letto/doubleLogin.jsf"; 
			} else if (url.contains("login.jsf")) {
				url = "https://"+server+"/letto"+school+"/letto/login.jsf"; 
			}
		}
		return url;
	}
	
	@Override
	public String getResourceURL(FacesContext context, String path) {
		return super.getResourceURL(context, path);
	}
	
}
