/*
 * JSF validator registered as "notenValidierer" that checks a grade input against the
 * BeurteilungsartDTO stored on the component as attribute "ba". BeurteilungService.validate does
 * the check; a non-empty message rejects the input with an error.
 */
package jsf.beurteilung.jsfApi;

import at.letto.beurteilung.service.BeurteilungService;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;
import javax.inject.Inject;

@FacesValidator("notenValidierer")
public class NotenValidierer implements Validator {
	@Inject
	BeurteilungsHandler beurteilungsHandler;

	@Override
	public void validate(FacesContext facesContext, UIComponent uiComponent, Object o)
			throws ValidatorException {

		BeurteilungsartDTO baDto = (BeurteilungsartDTO) uiComponent.getAttributes().get("ba");
		// The submitted value is expected to be a String.
		String wert = (String) o;

		// baDto == null     ==   Validator wird für NICHT BEURTEILUNGEN verwendet -> ignorieren
		if (baDto == null) return;

		// A new service is created for each validation, with both constructor arguments null.
		BeurteilungService service = new BeurteilungService(null, null);
		String validationMsg = service.validate(wert, baDto);

		// A null or empty message means the value is accepted.
		if (validationMsg != null && !validationMsg.isEmpty()) {
			throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
					"Fehlerhafte Eingabe", validationMsg));
		}
	}
}
