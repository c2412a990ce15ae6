/*
 * Shows an address line as read-only text built from the names, the street and the zip/city line,
 * or a localized text when the value is the MANY marker.
 */
package lish.frontend.address;

import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;

import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class AddressReadOnlyFormElement extends TextFormElement {
	/**
	 * Constant for "Viele"
	 */
	public static final String MANY = "many";

	public AddressReadOnlyFormElement(String key) {
		super(key, 3);
		LisheaneFrontend.setCssClass(textField, "addressReadOnlyFormElement");
	}

	/**
	 * Always returns null, so this element never hands a value back to the form.
	 */
	@Override
	public String getValue() {
		return null;
	}

	@Override
	public void setValue(Object value) {
		// This is an identity check. MANY matches, as does any compile-time literal "many" since
		// literals are interned, but an equal string built at runtime is parsed as an address
		// instead.
		if (value == MANY) {
			super.setValue(Resources.getString("Sale.deliveryAddress.many"));
		} else if (value instanceof String s && !StringUtils.isEmpty(s)) {
			Address address = Address.of(s);
			StringBuilder sb = new StringBuilder();
			StringUtils.appendLine(sb, address.names);
			StringUtils.appendLine(sb, address.street);
			StringUtils.appendLine(sb, address.getZipCity());
			super.setValue(sb.toString());
		} else {
			// Null, empty and non-string values all blank the text.
			super.setValue(null);
		}
	}
}
