/*
 * Edits a country as a text field of at most two characters from A to Z, and answers every search
 * with the same four codes whatever the query; the value lives only in the input, which the getter
 * and setter read and write directly.
 */
package lish.frontend.util;

import java.util.List;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.Search;
import org.minimalj.frontend.form.element.AbstractFormElement;

public class CountryFormElement extends AbstractFormElement<String> implements Search<String> {
	private static final List<String> DEFAULT_COUNTRIES = List.of("CH", "DE", "AT", "LI");

	private final Input<String> input;

	public CountryFormElement(String key) {
		super(key);
		input = Frontend.getInstance().createTextField(2, "ABCDEFGHIJKLMNOPQRSTUVWXYZ", this, listener());
	}

	@Override
	public void setValue(String value) {
		input.setValue(value);
	}

	@Override
	public String getValue() {
		return input.getValue();
	}

	@Override
	public IComponent getComponent() {
		return input;
	}

	@Override
	public List<String> search(String query) {
		return DEFAULT_COUNTRIES;
	}

}
