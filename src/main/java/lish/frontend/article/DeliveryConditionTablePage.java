/*
 * Code table page for delivery conditions. Its table shows position text, free value, maximum
 * weight, price and countries. Its two-column form edits these and the name, plus the status
 * fields that addStatus adds.
 */
package lish.frontend.article;

import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.sale.DeliveryCondition;

import org.minimalj.frontend.form.Form;
import org.minimalj.model.Column;
import org.minimalj.util.resources.Resources;

public class DeliveryConditionTablePage extends CodeTablePage<DeliveryCondition> {

	public DeliveryConditionTablePage() {
		super(DeliveryCondition.$);
	}

	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add(DeliveryCondition.$.positionText);
		columnList.add(DeliveryCondition.$.freeValue);

		// The column reads its header from its own resource key, and render uses integer division
		// by 1000: 2500 shows as "2kg" and 999 as "0kg". A null value shows no text.
		Column<DeliveryCondition, Integer> columnMaxWeight = new Column<DeliveryCondition, Integer>(DeliveryCondition.$.maxWeight) {
			@Override
			public String getHeader() {
				return Resources.getString("DeliveryCondition.maxWeight.column");
			}

			@Override
			public CharSequence render(DeliveryCondition object, Integer value) {
				if (value != null) {
					return (value / 1000) + "kg";
				} else {
					return null;
				}
			}
		};
		columnList.add(columnMaxWeight);

		columnList.add(DeliveryCondition.$.price);
		columnList.add(DeliveryCondition.$.countries);
	}
	
	@Override
	protected Form<DeliveryCondition> createForm(boolean editable, boolean newObject) {
		Form<DeliveryCondition> form = new Form<>(2);
		form.line(DeliveryCondition.$.name);
		form.line(DeliveryCondition.$.positionText);
		// Free value and maximum weight share one line of the two-column form.
		form.line(DeliveryCondition.$.freeValue, DeliveryCondition.$.maxWeight);
		form.line(DeliveryCondition.$.price);
		form.line(DeliveryCondition.$.countries);
		addStatus(form, newObject);
		return form;
	}
	
}
