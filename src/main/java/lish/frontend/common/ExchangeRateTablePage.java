/*
 * Edits exchange rates in a two-column form and lists only active rates, with factor, currency and
 * rate columns.
 */
package lish.frontend.common;

import java.util.List;

import lish.model.common.ExchangeRate;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.page.SimpleTableEditorPage;

public class ExchangeRateTablePage extends SimpleTableEditorPage<ExchangeRate> {

	@Override
	protected Form<ExchangeRate> createForm(boolean editable, boolean newObject) {
		Form<ExchangeRate> form = new Form<>(2);
		// The currency can be typed only when creating. For an existing rate it is shown as text,
		// so a saved rate's currency cannot change here.
		form.line(ExchangeRate.$.factor, newObject ? new StringFormElement(ExchangeRate.$.currency, 1)
				: new TextFormElement(ExchangeRate.$.currency));
		form.line(ExchangeRate.$.rate);

		return form;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { ExchangeRate.$.factor, ExchangeRate.$.currency, ExchangeRate.$.rate };
	}

	@Override
	protected List<ExchangeRate> load() {
		return Backend.find(ExchangeRate.class, ExchangeRate.$.active());
	}

}
