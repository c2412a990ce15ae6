/*
 * Text field for an identifier in the CHE-xxx.xxx.xxx pattern. The value is stored without
 * separators and shown with them.
 */
package lish.frontend.util;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;

public class UidFormElement extends FormatFormElement<String> {

	public UidFormElement(String key) {
		super(Keys.getProperty(key),  true);
	}

	@Override
	public Frontend.IComponent getComponent() {
		// The placeholder is set again each time the component is asked for.
		Frontend.IComponent component = super.getComponent();
		LisheaneFrontend.setPlaceHolder(component, "CHE-xxx.xxx.xxx");
		return component;
	}
	
	@Override
	public void mock() {
		setValue("CHE-123.456.783");
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		return "ACDHEM0123456789.-";
	}

	@Override
	protected int getAllowedSize(Property property) {
		return 15;
	}

	@Override
	protected String parse(String text) {
		if (text != null) {
			// Upper-cases every character and drops dots and hyphens, so "che-123.456.783" is
			// stored as "CHE123456783".
			StringBuilder s = new StringBuilder(12);
			for (int i = 0; i < text.length(); i++) {
				char c = Character.toUpperCase(text.charAt(i));
				if (c != '.' && c != '-') {
					s.append(c);
				}
			}
			return s.toString();
		} else {
			return null;
		}
	}

	@Override
	protected String render(String value) {
		if (value != null) {
			// Adds '-' after index 2 and '.' after indexes 5 and 8. "CHE123456783" thus becomes
			// "CHE-123.456.783", whose 15 characters match the allowed size.
			StringBuilder s = new StringBuilder(15);
			for (int i = 0; i < value.length(); i++) {
				s.append(value.charAt(i));
				if (i == 2) {
					s.append('-');
				} else if (i == 5 || i == 8) {
					s.append('.');
				}
			}
			return s.toString();
		} else {
			return null;
		}
	}

}
