/*
 * Converts between Selectable objects and their id strings for JSF select components. For
 * rendering, getAsString outputs the id. For submitted values, getAsObject searches the
 * component's child select items for the entry whose id string equals the submitted value.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UISelectItem;
import javax.faces.component.UISelectItems;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

@FacesConverter("genericConverter")
public class GenericConverter implements Converter {
	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		Selectable ret = null;
		UIComponent src = component;
	    if (src != null) {
	        List<UIComponent> childs = src.getChildren();
	        UISelectItems items = null;
	        if (childs != null) {
	            for (UIComponent ui:childs) {
	            	if (ui instanceof UISelectItems) {
	            		try {
	            			items=(UISelectItems)ui;
		            		// The items value is cast to a list of Selectable, and the first entry
		            		// whose id string matches is returned. Exceptions from a wrong value
		            		// type are printed and the search moves on to the next child.
		            		for (Selectable val:(List<Selectable>)items.getValue()) {
		            			if (value.equals(val.getId()+"")) return val;
		            		}
	            		} catch (Exception e) {
	            			e.printStackTrace();
	            		}
	            	}
	            	// A single select item is matched the same way, but any exception here is
	            	// dropped silently.
	            	if (ui instanceof UISelectItem) {
	            		try {
	            			UISelectItem item = (UISelectItem)ui;
	            			Selectable val = (Selectable)item.getItemValue();
	            			if (value.equals(val.getId()+"")) return val;
	            		} catch (Exception e) {
	                    }
	            	}
	            }
	        }
	    }
	    // Null when no child entry matches the submitted value.
	    return ret;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		String ret = "";
		// Null and values that are not Selectable give an empty string; a Selectable with id 7
		// gives "7".
		if (value != null && value instanceof Selectable) {
			Selectable m = (Selectable) value;
			if (m != null) {
				Integer id = m.getId();
				if (id != null) ret = id.toString();
			}
		}
		return ret;
	}
}
