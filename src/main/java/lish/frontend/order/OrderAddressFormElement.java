/*
 * Offers a form element whose value is an address stored as a single text line, shown in a
 * read-only area field inside a lookup whose actions supply the value. setPerson, setAddressLine
 * and the inner actions all go through setValue, which keeps the raw line and puts a rendered copy
 * into the field, and the public setters then fire a change. update rebuilds the action group from
 * the current person and shows a new lookup in the switch component, which is the component the
 * form holds.
 */
package lish.frontend.order;

import java.util.List;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.admin.Settings;
import lish.model.person.Person;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class OrderAddressFormElement extends AbstractFormElement<String> {

	private final boolean secondaryAddress;
	private final Frontend.SwitchComponent switchCompoment;
	private final Frontend.Input<String> textField;
	private Person person;
	private String addressLine;

	/**
	 * Read only by the editor's validate; when true, saving an empty address adds an empty-field
	 * message for names, street, zip and city.
	 */
	private boolean addressNotEmpty;

	public OrderAddressFormElement(String key) {
		this(key, false);
	}

	public OrderAddressFormElement(String key, boolean secondaryAddress) {
		super(key);
		this.secondaryAddress = secondaryAddress;
		// The field length comes from the size annotation of the bound property, so the area field
		// and the model share one limit.
		final int maxLength = AnnotationUtil.getSize(getProperty());
		textField = Frontend.getInstance().createAreaField(maxLength, null, listener());
		// The user cannot type here; the value changes only through the lookup actions or the
		// setters.
		textField.setEditable(false);
		switchCompoment = Frontend.getInstance().createSwitchComponent();
		LisheaneFrontend.setCssClass(textField, "orderAddressFormElement");
		// At this point person is null, so the first lookup offers only the editor and, for a
		// secondary address, the order-address action.
		update();
	}

	@Override
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(4, 5);
	}

	public void setAddressNotEmpty(boolean addressNotEmpty) {
		this.addressNotEmpty = addressNotEmpty;
	}
	
	public void setPerson(Person person) {
		this.person = person;
		// A secondary address is reset to null on a person change instead of copying the person's
		// address, so it shows the order-address placeholder.
		if (person != null && !secondaryAddress) {
			setValue(person.address.toLine());
		} else {
			setValue(null);
		}
		// The lookup is rebuilt so its actions list the new person's addresses; setAddressLine
		// does not do this because the person stays the same.
		update();
		fireChange();
	}

	public void setAddressLine(String addressLine) {
			setValue(addressLine);
			fireChange();
	}
	
	private void update() {
		final ActionGroup actionGroup = new ActionGroup("");
		actionGroup.add(new AddressEditor());
		if (secondaryAddress) {
			actionGroup.add(new OrderAddressAction());
		}
		if (this.person != null) {
			// The main address is offered only when not empty, while every named address is added
			// as it stands.
			if (!person.address.isEmpty()) {
				actionGroup.add(new AddressAction(person.address));
			}
			for (NamedAddress address : person.addresses) {
				actionGroup.add(new AddressAction(address.address));
			}
		}
		// A new lookup replaces the old one inside the same switch component, so the form keeps
		// one component object across person changes.
		final Frontend.IComponent lookup = Frontend.getInstance().createLookup(textField, actionGroup);
		switchCompoment.show(lookup);
	}

	@Override
	public void setValue(String addressLine) {
		this.addressLine = addressLine;
		// A non-empty line is parsed and rendered for display, while getValue still returns the
		// unparsed line; for null or empty input a secondary element shows the order-address text
		// but its value stays empty.
		if (!StringUtils.isEmpty(addressLine)) {
			textField.setValue(Address.of(addressLine).render().toString());
		} else {
			if (secondaryAddress) {
				textField.setValue(Resources.getString("orderAddress"));
			} else {
				textField.setValue(null);
			}
		}
	}

	@Override
	public String getValue() {
		return addressLine;
	}
	
	@Override
	public Frontend.IComponent getComponent() {
		return switchCompoment;
	}

	/**
	 * createObject starts from the current line, or from the person's names plus the configured
	 * default country when there is none; save turns the edited address back into a line, and
	 * finished stores it through setAddressLine.
	 */
	private class AddressEditor extends Editor<Address, String> {
		@Override
		protected Address createObject() {
			Address address = new Address();
			if (!StringUtils.isEmpty(getValue())) {
				address.fromLine(getValue());
			} else {
				if (person != null) {
					address.setNames(person.salutation , person.title, person.firstName, person.getLastName());
				}
				address.country = Settings.get().country;
			}
			return address;
		}

		@Override
		protected Form<Address> createForm() {
			Form<Address> form = new Form<Address>(true, 9, 20) {
				@Override
				public Frontend.FormContent getContent() {
					Frontend.FormContent content = super.getContent();
					LisheaneFrontend.setCssClass(content, "addressForm");
					return content;
				}
			};
			form.line(new StringFormElement(Address.$.names, 3));
			form.line(Address.$.street);
			FormElement<String> country = new StringFormElement(Address.$.country, 1);
			LisheaneFrontend.setCssClass(country.getComponent(), "country");
			FormElement<String> zip = new StringFormElement(Address.$.zip, 1);
			LisheaneFrontend.setCssClass(zip.getComponent(), "zip");
			Object city = Address.$.city;
	        // Repeating an element widens it across the nine-column form: country takes one
	        // column, zip two and city six.
	        form.line(country, zip, zip, city, city, city, city, city, city);
	        // A zip change recomputes the city through the shared city updater.
	        form.addDependency(Address.$.zip, (zipValue, addressValue) -> AddressObjectFormElement.cityUpdater((String) zipValue, (Address) addressValue), Address.$.city);
			return form;
		}

		@Override
		protected void validate(Address address, List<ValidationMessage> validationMessages) {
			if (addressNotEmpty && address.isEmpty()) {
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.names));
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.street));
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.zip));
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.city));
			}
		}

		@Override
		protected String save(Address address) {
			return address.toLine();
		}
		
		@Override
		protected void finished(String addressLine) {
			setAddressLine(addressLine);
		}

	}
	
	/**
	 * Clearing the value makes a secondary element fall back to the order-address placeholder.
	 */
	private class OrderAddressAction extends Action {
		@Override
		public void run() {
			setAddressLine(null);
		}
	}
	
	private class AddressAction extends Action {
		private final Address address;
		
		public AddressAction(Address address) {
			// The action caption is the address rendered on one line.
			super(address.renderAsLine());
			this.address = address;
		}
		
		@Override
		public void run() {
			setAddressLine(address.toLine());
		}
	}
}
