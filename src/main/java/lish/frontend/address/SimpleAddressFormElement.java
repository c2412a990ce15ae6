/*
 * Edits an address held as a single string line. setValue parses it with Address.of into names,
 * street, country, zip and city inputs, and getValue assembles a new Address from the inputs and
 * serialises it with toLine. Layout, field sizes and per-field validation routing match the
 * object-based address element. Every input here, though, reports straight to listener(), so a zip
 * change triggers no city lookup. setEnabled switches the editability of all five inputs together.
 */
package lish.frontend.address;

import java.util.List;
import java.util.stream.Collectors;

import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;
import lish.model.admin.Settings;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.validation.ValidationMessage;

public class SimpleAddressFormElement extends AbstractFormElement<String> implements Indication, Enable{
	private final Frontend.Input<String> names;
	private final Frontend.Input<String> street;
	private final Frontend.Input<String> country;
	private final Frontend.Input<String> zip;
	private final Frontend.Input<String> city;
	private final IComponent addressComponent;

	/**
	 * key names the String property that holds the address line, not an Address property.
	 */
	public SimpleAddressFormElement(String key) {
		super(key);
		
		names = Frontend.getInstance().createAreaField(AnnotationUtil.getSize(Keys.getProperty(Address.$.names)), null, this.listener());
		street = createTextField(Address.$.street);
		country = createTextField(Address.$.country);
		zip = createTextField(Address.$.zip);
		city = createTextField(Address.$.city);
		IComponent countryZipCity = Frontend.getInstance().createHorizontalGroup(country, zip, city);
		LisheaneFrontend.setCssClass(countryZipCity, "countryZipCity");
		
		this.addressComponent = Frontend.getInstance().createVerticalGroup(names, street, countryZipCity);
		LisheaneFrontend.setCssClass(addressComponent, "addressFormElement");
		
		// The names area gets no placeholder, and the other texts are fixed strings rather than
		// resource lookups.
		LisheaneFrontend.setPlaceHolder(street, "Strasse Nr");
		LisheaneFrontend.setPlaceHolder(country, Settings.get().country);
		LisheaneFrontend.setPlaceHolder(zip, "PLZ");
		LisheaneFrontend.setPlaceHolder(city, "Ort");
	}

	private Frontend.Input<String> createTextField(Object keyAdress) {
		return Frontend.getInstance().createTextField(AnnotationUtil.getSize(Keys.getProperty(keyAdress)), null, null, this.listener());
	}

	@Override
	public void setValue(String addressLine) {
		// Address.of decides how the line is split into fields; setTexts then writes those fields
		// into the inputs.
		Address address = Address.of(addressLine);
		setTexts(address);
	}
	
	private void setTexts(Address address) {
		names.setValue(address.names);
		street.setValue(address.street);
		zip.setValue(address.zip);
		city.setValue(address.city);
		country.setValue(address.country);
	}

	@Override
	public String getValue() {
		Address address = new Address();
		address.names = names.getValue();
		address.street = street.getValue();
		address.zip = zip.getValue();
		address.city = city.getValue();
		address.country = country.getValue();
		// The value the form stores is the toLine form of the current inputs, rebuilt on every
		// call.
		return address.toLine();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// All five inputs are toggled together, so a disabled element still shows its values but
		// accepts no edits in any field.
		names.setEditable(enabled);
		street.setEditable(enabled);
		zip.setEditable(enabled);
		city.setEditable(enabled);
		country.setEditable(enabled);
	}
	
	@Override
	public void setValidationMessages(List<ValidationMessage> validationMessages, FormContent formContent) {
		// Messages are matched against Address property keys. A message attached to the string
		// property itself matches none of them and is not shown on any input.
		formContent.setValidationMessages(names, filterValidationMessage(validationMessages, Address.$.names));
		formContent.setValidationMessages(street, filterValidationMessage(validationMessages, Address.$.street));
		formContent.setValidationMessages(city, filterValidationMessage(validationMessages, Address.$.city));
		formContent.setValidationMessages(country, filterValidationMessage(validationMessages, Address.$.country));
		formContent.setValidationMessages(zip, filterValidationMessage(validationMessages, Address.$.zip));
	}

	/**
	 * Works the same way as in the object-based element: filter by the resolved property, then
	 * keep the formatted texts.
	 */
	private List<String> filterValidationMessage(List<ValidationMessage> validationMessages, Object keyAdress) {
		List<ValidationMessage> filteredMessages = ValidationMessage.filterValidationMessage(validationMessages, Keys.getProperty(keyAdress));
		return filteredMessages.stream().map(ValidationMessage::getFormattedText).collect(Collectors.toList());
	}

	@Override
	public IComponent getComponent() {
		return addressComponent;
	}
	
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(3, 5);
	}
}
