/*
 * Lists tariffs in a code table with their formula and currency. Tariffs are edited in a
 * two-column form holding name, base, multiplier, currency, and cent rounding with rounding on one
 * line.
 */
package lish.frontend.article;

import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.article.Tariff;

import org.minimalj.frontend.form.Form;

public class TariffTablePage extends CodeTablePage<Tariff> {

	public TariffTablePage() {
		super(Tariff.$);
	}

	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add(Tariff.$.getFormula());
		columnList.add(Tariff.$.currency);
	}

	@Override
	protected Form<Tariff> createForm(boolean editable, boolean newObject) {
		Form<Tariff> form = new Form<Tariff>(2);
		form.line(Tariff.$.name);
		form.line(Tariff.$.base);
		form.line(Tariff.$.multiplier);
		form.line(Tariff.$.centRounding, Tariff.$.rounding);
		form.line(Tariff.$.currency);
		return form;
	}

}
