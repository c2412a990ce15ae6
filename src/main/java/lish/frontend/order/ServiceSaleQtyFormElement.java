/*
 * Provides a quantity field for sale positions that wraps a decimal field inside a switch
 * component. When the position's article base is an article, the decimal field is disabled and a
 * lookup is shown instead. The lookup's "Verbrauch erfassen" action records a consumption and adds
 * its quantity to the field. Otherwise the plain editable decimal field is shown. Values are
 * always read from and written to the inner decimal field, while the switch is what the form
 * displays.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.article.ConsumationEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.order.Position;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.StockTrxType;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.util.ChangeListener;

public class ServiceSaleQtyFormElement extends AbstractFormElement<BigDecimal> {

	private Frontend.SwitchComponent switchComponent;
	private org.minimalj.frontend.Frontend.Input<String> lookupComponent;
	private BigDecimalFormElement bigDecimalFormElement;
	private Action consumationAction;
	private Position.PositionArticle article;

	protected ServiceSaleQtyFormElement(BigDecimal key, Position.PositionArticle article) {
		super(key);
		switchComponent = Frontend.getInstance().createSwitchComponent();
		bigDecimalFormElement = new BigDecimalFormElement(key, true);
		// The plain field is shown first so the switch has content before setArticle picks the
		// final view.
		switchComponent.show(bigDecimalFormElement.getComponent());

		this.article = article;

		ActionGroup actionGroup = new ActionGroup("");
		// The consumption callback adds the recorded fromQty to the current value through
		// Calculation.add and fires a change. For example, a current value of 2 plus a consumption
		// of 3 gives 5.
		actionGroup.add(consumationAction = new Action("Verbrauch erfassen") {
			@Override
			public void run() {
				// Reads the field, not the constructor argument, so the editor uses the article
				// from the latest setArticle call.
				ConsumationEditor editor = new ConsumationEditor(ServiceSaleQtyFormElement.this.article, StockTrxType.consumation);
				editor.run(c -> {
					BigDecimal bigDecimal = bigDecimalFormElement.getValue();
					bigDecimal = Calculation.add(bigDecimal, c.fromQty);
					bigDecimalFormElement.setValue(bigDecimal);
					fireChange();
				});
			}
		});

		LisheaneFrontend.setCssClass(bigDecimalFormElement.getComponent(), "lookupRight");
		// The cast relies on the decimal field's component being a string input, so the lookup can
		// wrap it.
		lookupComponent = Frontend.getInstance().createLookup((Frontend.Input<String>) bigDecimalFormElement.getComponent(), actionGroup);

		// This must run last because it uses consumationAction and lookupComponent, which are
		// created above.
		setArticle(article);
	}

	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {
		super.setChangeListener(changeListener);
		// Forwarding the listener makes edits typed into the inner field reach the form as well.
		bigDecimalFormElement.setChangeListener(changeListener);
	}

	protected String render(List<DeliveryPosition> deliveryPositions) {
		// Sums the delivery quantities starting from zero, so an empty list renders as zero.
		BigDecimal sum = deliveryPositions.stream().map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
		return Rendering.toString(sum, Keys.getProperty(DeliveryPosition.$.qty));
	}

	@Override
	public void setValue(BigDecimal value) {
		bigDecimalFormElement.setValue(value);
	}

	@Override
	public BigDecimal getValue() {
		return bigDecimalFormElement.getValue();
	}

	@Override
	public Frontend.IComponent getComponent() {
		return switchComponent;
	}

	public void setArticle(Position.PositionArticle article) {
		this.article = article;
		// The consumption action is usable whenever an article is set, but the lookup view
		// replaces the editable field only when the article base is an article.
		consumationAction.setEnabled(article != null);
		if (article != null && article.articleBase.isArticle()) {
			bigDecimalFormElement.setEnabled(false);
			switchComponent.show(lookupComponent);
		} else {
			bigDecimalFormElement.setEnabled(true);
			switchComponent.show(bigDecimalFormElement.getComponent());
		}
	}
}
