/*
 * Lists and edits discount codes, each with two tiers of days and a rate for each tier, plus a
 * free text. Before each save, the code's name is derived from the entered values.
 */
package lish.frontend.finance;

import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.finance.Discount;

import org.minimalj.frontend.form.Form;

public class DiscountTablePage extends CodeTablePage<Discount> {

	public DiscountTablePage() {
		super(Discount.$, Discount.$.text);
	}

	@Override
	protected void addValueDescriptionColumns(List<Object> columnList) {
		columnList.add(Discount.$.getDisplayText());
	}
	
	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add(Discount.$.discount1Days);
		columnList.add(Discount.$.discount1);
		columnList.add(Discount.$.discount2Days);
		columnList.add(Discount.$.discount2);
	}

	@Override
	protected Form<Discount> createForm(boolean editable, boolean newObject) {
		Form<Discount> form = new Form<>(2);
		form.line(Discount.$.discount1Days, Discount.$.discount1);
		form.line(Discount.$.discount2Days, Discount.$.discount2);
		form.line(Discount.$.text);
		addStatus(form, newObject);
		return form;
	}
	
	@Override
	protected Discount save(Discount discount) {
		// The name is recomputed on every save, so it always follows the current days and rates.
		discount.name = discount.createName();
		return super.save(discount);
	}

}
