/*
 * Edits the global Settings on the object CloneHelper.clone returns for Settings.get(), and stores
 * it with Backend.save. The main form lays out address, basics and sale groups in three columns,
 * and form dependencies keep the postal address in step with the name and country fields. The
 * nested AddressSettingsEditor keeps the same loading and saving but shows only a hint text and
 * the address, and it reports a result even when cancelled.
 */
package lish.frontend.admin;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.CountryFormElement;
import lish.frontend.util.UidFormElement;
import lish.model.address.Address;
import lish.model.admin.Settings;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.util.CloneHelper;

public class SettingsEditor extends Editor.SimpleEditor<Settings> {

	public SettingsEditor() {
	}

	@Override
	protected Settings createObject() {
		Settings settings = Settings.get();
		return CloneHelper.clone(settings);
	}

	@Override
	protected Form<Settings> createForm() {
		Form<Settings> form = new Form<>(3);

		form.group("base");

		// Listing the same key or element twice in a line makes it span two of the three columns,
		// and an empty string fills a cell with nothing.
		AddressObjectFormElement address = new AddressObjectFormElement(Settings.$.postal);
		form.line(Settings.$.name, Settings.$.name, new CountryFormElement(Settings.$.country));
		form.line(address, address, Settings.$.language);
		form.line(Settings.$.email, Settings.$.email, new UidFormElement(Settings.$.uid));

		form.group("basics");
		form.line(Form.readonly(Settings.$.currency), new StringFormElement(Settings.$.activeCurrencies, 1));
		form.line(Form.noNull(Settings.$.dimensionUnit), new StringFormElement(Settings.$.activeUnits, 1));
		form.line(Settings.$.barcodeNotEmpty, Settings.$.emailNotEmpty);

		form.group("sale");
		form.line(Form.noNull(Settings.$.defaultVatType), Form.noNull(Settings.$.centRounding), Form.noNull(Settings.$.rounding));
		form.line(Settings.$.saleCustomerAddressNotEmpty, Settings.$.salePositionArticleNotEmpty, Settings.$.deliveryDateWithTime);
		form.line(Form.noNull(Settings.$.saleCreateStatus), new EnumFormElement<>(Settings.$.purchaseCreateStatus, false), "");
		
		// The technical group with the geminiApiKey field appears only when the running
		// application class has the simple name Lish.
		if(Application.getInstance().getClass().getSimpleName().equals("Lish")) {
			form.group("technical");
			form.line(Settings.$.geminiApiKey, Settings.$.geminiApiKey, "");
		}
		
		// A country change is written into postal.country, and postal is returned as the changed
		// property so the address element shows it. For example, choosing CH sets postal.country
		// to CH. This assumes postal is not null.
		form.addDependency(Settings.$.country, (String country, Settings settings) -> {
			settings.postal.country = country;
			return settings.postal;
		}, Settings.$.postal);
		// The same applies to the name: it becomes postal.names and overwrites any names entered
		// in the address.
		form.addDependency(Settings.$.name, (String name, Settings settings) -> {
			settings.postal.names = name;
			return settings.postal;
		}, Settings.$.postal);

		return form;
	}

	@Override
	protected Settings save(Settings settings) {
		return Backend.save(settings);
	}

	/**
	 * Reuses createObject and save. Its own createForm adds no dependencies, so nothing syncs into
	 * the address here.
	 */
	public static class AddressSettingsEditor extends SettingsEditor {
		public AddressSettingsEditor() {
		}

		@Override
		protected Form<Settings> createForm() {
			Form<Settings> form = new Form<>(2);

			// Captions are off only for the hint text and are switched back on before the address
			// element is added, so the address keeps its caption.
			form.setIgnoreCaption(true);
			form.line("Für Ihre Belege sollten Sie eine gültige Adresse hinterlegen.\n"
					+ "Diese erscheint später auf allen Drucksachen.\n"
					+ "Die Adresse kann jederzeit unter \"Einstellungen\" geändert werden.");
			form.setIgnoreCaption(false);
			AddressObjectFormElement address = new AddressObjectFormElement(Settings.$.postal);
			form.line(address);

			return form;

		}

		@Override
		protected void cancel() {
			// After the normal cancel handling, the current object is passed to finished, so a
			// caller waiting on finished gets a result even when the user cancels.
			super.cancel();
			finished(getObject());
		}
	}
}
