/*
 * Records a visited view together with a bean name, a method name and arguments, so that the same
 * bean method can be called again through reflection when the view is shown again.
 */
package letto.components;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.faces.context.FacesContext;

/** angezeigte View mit der Bean-Methode, die beim Zurückkehren zur View erneut aufgerufen wird */
public class ViewHistory implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String view;
	private final String beanName;
	private final String methodName;
	private final Object[] params;
	/**
	 * Never null: the setter maps null to an empty string.
	 */
	private String update = "";

	public ViewHistory(String view, String beanName, String methodName, Object[] params) {
		this.view = view;
		this.beanName = beanName;
		this.methodName = methodName;
		// Null arguments become an empty array, so a zero-argument method is then searched for.
		this.params = params == null ? new Object[0] : params;
	}

	public String getView() { return view; }

	public String getUpdate() { return update; }

	public void setUpdate(String update) { this.update = update == null ? "" : update; }

	/** ruft die gemerkte Methode der Bean mit den gemerkten Parametern auf */
	public void callMethod() throws Exception {
		// Without a bean name or method name nothing is called and no error is raised.
		if (beanName == null || beanName.isEmpty() || methodName == null || methodName.isEmpty()) return;
		FacesContext fc = FacesContext.getCurrentInstance();
		// The bean is resolved through an EL expression by its name in the current FacesContext.
		Object bean = fc.getApplication().evaluateExpressionGet(fc, "#{" + beanName + "}", Object.class);
		// Only public methods are searched, and only name and parameter count are compared; with
		// several matching overloads, the first in the unspecified order of getMethods is invoked.
		for (Method m : bean.getClass().getMethods())
			if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
				m.invoke(bean, params);
				return;
			}
		// Reached only when no public method with that name and argument count exists.
		throw new NoSuchMethodException(beanName + "." + methodName);
	}
}
