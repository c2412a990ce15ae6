/*
 * Edits an Address object through five inputs: a multi-line names area plus street, country, zip
 * and city text fields. They are laid out as a vertical group whose last row holds country, zip
 * and city side by side. setValue spreads an Address over the inputs, and getValue builds a fresh
 * Address from them, so the element keeps no Address of its own. Edits in the text fields go
 * through changed, which refills the city from a Plz lookup when the zip changes and then passes
 * the event on to the form listener. Validation messages are split by Address property and
 * attached to the matching input.
 */
package lish.frontend.address;

import java.util.List;
import java.util.stream.Collectors;

import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;
import lish.model.address.Plz;
import lish.model.address.PlzImport;
import lish.model.admin.Settings;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class AddressObjectFormElement extends AbstractFormElement<Address> implements Indication {
	private final Frontend.Input<String> names;
	private final Frontend.Input<String> street;
	private final Frontend.Input<String> country;
	private final Frontend.Input<String> zip;
	private final Frontend.Input<String> city;
	private final Frontend.IComponent component;

	/**
	 * The argument is the property key handed to AbstractFormElement, not an initial value;
	 * SettingsEditor, for example, passes Settings.$.postal. Input sizes come from the size
	 * annotations on the Address properties.
	 */
	public AddressObjectFormElement(Address address) {
		super(address);
		
		// The names area reports to listener() directly, so edits to it bypass changed and never
		// trigger the city lookup.
		names = Frontend.getInstance().createAreaField(AnnotationUtil.getSize(Keys.getProperty(Address.$.names)), null, this.listener());
		LisheaneFrontend.setCssClass(names, "addressNames");
		street = createTextField(Address.$.street);
		country = createTextField(Address.$.country);
		zip = createTextField(Address.$.zip);
		city = createTextField(Address.$.city);
		IComponent countryZipCity = Frontend.getInstance().createHorizontalGroup(country, zip, city);
		LisheaneFrontend.setCssClass(countryZipCity, "countryZipCity" );
		
		component = Frontend.getInstance().createVerticalGroup(names, street, countryZipCity);
		LisheaneFrontend.setCssClass(component, "addressFormElement");
		
		LisheaneFrontend.setPlaceHolder(names, Resources.getString("AddressObjectFormElement.names.placeHolder"));
		LisheaneFrontend.setPlaceHolder(street, Resources.getString("AddressObjectFormElement.street.placeHolder"));
		// The country placeholder shows the configured settings country, which cityUpdater also
		// falls back on when the country input is empty.
		LisheaneFrontend.setPlaceHolder(country, Settings.get().country);
		LisheaneFrontend.setPlaceHolder(zip, Resources.getString("zip"));
		LisheaneFrontend.setPlaceHolder(city, Resources.getString("city"));
	}
	
	@Override
	public String getCaption() {
		return Resources.getString("AddressObjectFormElement.caption");
	}

	private Frontend.Input<String> createTextField(Object keyAdress) {
		return Frontend.getInstance().createTextField(AnnotationUtil.getSize(Keys.getProperty(keyAdress)), null, null, this::changed);
	}

	/**
	 * Only zip edits rewrite the city. The city is set before the listener fires, so the form sees
	 * the looked-up city within the same change event. getValue() here reads the inputs as they
	 * are now, including the new zip.
	 */
	public void changed(IComponent source) {
		if (source == zip) {
			city.setValue(cityUpdater((String) zip.getValue(), getValue()));
		}
		listener().changed(source);
	};
	
	/**
	 * The lookup runs when address.isSwissOrLichtenstein() is true, or when the address country is
	 * empty and the settings country is CH or LI. For example, a zip typed with country blank and
	 * settings country CH is looked up. If the rule does not apply or no Plz is found, the city
	 * already in the address is returned, so an unknown zip leaves the typed city as it was.
	 */
	public static String cityUpdater(String zip, Address address) {
		if (address.isSwissOrLichtenstein() || (StringUtils.isEmpty(address.country) && StringUtils.equals(Settings.get().country, "CH", "LI"))) {
			PlzImport plzImport = PlzImport.getInstance();
			Plz plz = plzImport.getPlz(zip, "0");
			if (plz != null) {
				return plz.ortsbezeichnung;
			}
		}
		return address.city;
	}

	@Override
	public void setValue(Address address) {
		// Each field is written into its input, and the Address passed in is not kept; later edits
		// only reach the form through getValue.
		names.setValue(address.names);
		street.setValue(address.street);
		zip.setValue(address.zip);
		city.setValue(address.city);
		country.setValue(address.country);
	}

	@Override
	public Address getValue() {
		// A new Address is built on every call from the current input values.
		Address address = new Address();
		address.names = names.getValue();
		address.street = street.getValue();
		address.zip = zip.getValue();
		address.city = city.getValue();
		address.country = country.getValue();
		return address;
	}

	@Override
	public void setValidationMessages(List<ValidationMessage> validationMessages, FormContent formContent) {
		// Each input receives only the messages whose property matches its own Address key, so
		// messages for any other property are not shown by this element.
		formContent.setValidationMessages(names, filterValidationMessage(validationMessages, Address.$.names));
		formContent.setValidationMessages(street, filterValidationMessage(validationMessages, Address.$.street));
		formContent.setValidationMessages(city, filterValidationMessage(validationMessages, Address.$.city));
		formContent.setValidationMessages(country, filterValidationMessage(validationMessages, Address.$.country));
		formContent.setValidationMessages(zip, filterValidationMessage(validationMessages, Address.$.zip));
	}

	private List<String> filterValidationMessage(List<ValidationMessage> validationMessages, Object keyAdress) {
		// Matching uses the property resolved from the key, and each matching message is reduced
		// to its formatted text.
		List<ValidationMessage> filteredMessages = ValidationMessage.filterValidationMessage(validationMessages, Keys.getProperty(keyAdress));
		return filteredMessages.stream().map(ValidationMessage::getFormattedText).collect(Collectors.toList());
	}

	@Override
	public IComponent getComponent() {
		return component;
	}
	
	@Override
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(3, 5);
	}
}
