/*
 * Turns a typed subject abbreviation into a GegenstandImportDto through the userimport bean, and
 * back into the abbreviation.
 */
package letto.login;

import at.letto.config.dto.GegenstandImportDto;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

/** Die Gegenstände der Lehrer-Eingabe (userimport): ein Kürzel ist ein Gegenstand der Schule oder aller Schulen, ein
 *  unbekanntes Kürzel wird als neuer Gegenstand aufgenommen (userimport.addNewGegenstand) */
@FacesConverter("gegenstandImportConverter")
public class GegenstandImportConverter implements Converter<GegenstandImportDto> {

    @Override
    public GegenstandImportDto getAsObject(FacesContext context, UIComponent component, String value) {
        // Blank input means no subject.
        if (value == null || value.trim().isEmpty()) return null;
        UserImport imp = context.getApplication().evaluateExpressionGet(context, "#{userimport}", UserImport.class);
        // Trimmed and upper-cased, so " m " and "M" find the same entry.
        String abk = value.trim().toUpperCase();
        // The school's own subjects are checked first, then the general list; only an abbreviation
        // found in neither is created through addNewGegenstand.
        if (imp.getGegenstaendeSchule().containsKey(abk)) return imp.getGegenstaendeSchule().get(abk);
        if (imp.getGegenstaende().containsKey(abk)) return imp.getGegenstaende().get(abk);
        return imp.addNewGegenstand(abk, true);
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, GegenstandImportDto value) {
        // Null is shown as an empty string.
        return value == null ? "" : value.getKuerzel();
    }
}
