/*
 * Session-scoped bean that decides once, at creation, whether the browser's User-Agent header
 * marks a mobile device, and exposes that flag, which the view of matching questions also uses.
 */
package letto.login;

import java.io.Serializable;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;

/** erkennt am User-Agent des Browsers, ob ein mobiles Gerät verwendet wird */
@Named
@SessionScoped
public class UserAgentProcessor implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The match is case-insensitive, and the leading and trailing .* let matches() succeed when
	 * any listed word appears anywhere in the header.
	 */
	private static final Pattern MOBILE = Pattern.compile("(?i).*(android|iphone|ipad|ipod|mobile|blackberry|opera mini|iemobile|windows phone|silk|kindle).*");
	private boolean mobile;

	@PostConstruct
	public void init() {
		FacesContext fc = FacesContext.getCurrentInstance();
		// With no current FacesContext or no header, the device counts as not mobile.
		String ua = fc == null ? null : fc.getExternalContext().getRequestHeaderMap().get("User-Agent");
		mobile = ua != null && MOBILE.matcher(ua).matches();
	}

	public boolean isMobile() { return mobile; }

	public void setMobile(boolean mobile) { this.mobile = mobile; }

	/** Zuordnungsfragen werden in der mobilen Ansicht dargestellt */
	public boolean isMatchMobile() { return mobile; }
}
