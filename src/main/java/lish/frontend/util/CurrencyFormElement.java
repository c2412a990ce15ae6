/*
 * Lets the user pick a currency from the comma-separated list of active currencies in the
 * settings. The plain element always shows a combo box. The nested selection element shows either
 * read-only text or a combo box, chosen each time a selection is set, and returns the choice
 * together with its list of values.
 */
package lish.frontend.util;

import java.util.Arrays;
import java.util.List;

import lish.model.admin.Settings;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Selection;

public class CurrencyFormElement extends AbstractFormElement<String> {

	/**
	 * Read when the element is created; "CHF,EUR" gives [CHF, EUR].
	 */
	private final List<String> values = Arrays.asList(Settings.get().activeCurrencies.split(","));
	private final Input<String> comboBox = Frontend.getInstance().createComboBox(values, ComboBoxFormElement.NO_NULL_STRING, listener());

	public CurrencyFormElement(String key) {
		super(key);
	}

	@Override
	public void setValue(String value) {
		comboBox.setValue(value);
	}

	@Override
	public String getValue() {
		return (String) comboBox.getValue();
	}

	@Override
	public IComponent getComponent() {
		return comboBox;
	}

	public static class CurrencySelectionFormElement extends AbstractFormElement<Selection<String>> {
		private List<String> values;
		private final SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
		private final Input<String> onlyCurrency = Frontend.getInstance().createReadOnlyTextField();
		private Input<String> comboBox;

		public CurrencySelectionFormElement(Selection<String> key) {
			super(key);
			values = Arrays.asList(Settings.get().activeCurrencies.split(","));
			comboBox = Frontend.getInstance().createComboBox(values, ComboBoxFormElement.NO_NULL_STRING, listener());
		}

		@Override
		public void setValue(Selection<String> selection) {
			this.values = selection.values;
			// With zero or one value there is nothing to choose, so the selected value is shown as
			// read-only text and comboBox is set to null, which tells getValue to read the text
			// field.
			if (values.size() < 2) {
				onlyCurrency.setValue(selection.selectedValue);
				switchComponent.show(onlyCurrency);
				comboBox = null;
			} else {
				// A new combo box is built from the values of this selection instead of reusing
				// the one from the constructor, which was built from the settings list.
				comboBox = Frontend.getInstance().createComboBox(values, ComboBoxFormElement.NO_NULL_STRING, listener());
				comboBox.setValue(selection.selectedValue);
				switchComponent.show(comboBox);
			}
		}

		@Override
		public Selection<String> getValue() {
			return new Selection<>(comboBox != null ? comboBox.getValue() : onlyCurrency.getValue(), values);
		}

		@Override
		public IComponent getComponent() {
			return switchComponent;
		}

	}

}
