/*
 * Form field that shows the summed quantity of a list of positions, with a lookup that opens an
 * editor for the single quantities. The editor copies each `qty` into `selectedQty`, edits
 * `selectedQty` in a table and writes it back on save. `finished` then re-renders the sum and
 * fires a change. The edit model shares the element's own list, so the positions are changed in
 * place.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.List;

import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.PositionBase;
import lish.model.purchase.IntakePosition;
import lish.model.sale.DeliveryPosition;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;

public class QtyFormElement<P extends PositionBase<P, O>, O extends OrderBase<O, P>> extends AbstractFormElement<List<P>> {

	protected Frontend.Input<String> lookup;
	/**
	 * Read-only text showing the rendered sum; the lookup built in the constructor wraps it.
	 */
	protected Frontend.Input<String> input = Frontend.getInstance().createReadOnlyTextField();

	private List<P> positions;
	
	protected QtyFormElement(List<P> key) {
		super(key);
		lookup = Frontend.getInstance().createLookup(input, new QtyEditor());
	}

	protected String render(List<P> positions) {
		// Adds up `qty`, starting from zero, so an empty list renders as 0 and quantities 2 and
		// 3.5 render as 5.5. The format always comes from the `DeliveryPosition.qty` property,
		// including for intake positions.
		BigDecimal sum = positions.stream().map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
		return Rendering.toString(sum, Keys.getProperty(DeliveryPosition.$.qty));
	}

	@Override
	public void setValue(List<P> positions) {
		this.positions = positions;
		input.setValue(render(positions));
	}

	@Override
	public List<P> getValue() {
		return positions;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return lookup;
	}
	
	
	public static class QtyEditModel<P extends PositionBase<P, O>, O extends OrderBase<O, P>> {
		/**
		 * Key object used to name the positions property in the editor form.
		 */
		public static final QtyEditModel $ = Keys.of(QtyEditModel.class);

		public List<P> positions;
	}
	
	private class QtyEditor extends Editor.SimpleEditor<QtyEditModel<P, O>> {

		@Override
		protected QtyEditModel<P, O> createObject() {
			QtyEditModel<P, O> editModel = new QtyEditModel<>();
			// The edit model holds the element's own list, not a copy.
			editModel.positions = positions;
			for (P p : editModel.positions) {
				// `selectedQty` is the working value; `qty` changes only when `save` copies it
				// back.
				p.selectedQty = p.qty;
			}
			return editModel;
		}

		@Override
		protected Form<QtyEditModel<P, O>> createForm() {
			Form<QtyEditModel<P, O>> form = new Form<>(4);
			form.line(new TableFormElement<>(QtyEditModel.$.positions, new QtyTableFormFactory(), true));
			return form;
		}
		
		@Override
		protected QtyEditModel<P, O> save(QtyEditModel<P, O> editModel) {
			for (P p : editModel.positions) {
				p.qty = p.selectedQty;
			}
			return editModel;
		}
		
		@Override
		protected void finished(QtyEditModel<P, O> editModel) {
			// Re-renders the sum from the edited positions and notifies the form.
			setValue(editModel.positions);
			fireChange();
		}
		
		private class QtyTableFormFactory implements TableFormElement.TableRowFormFactory<P> {
			
			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public Form<P> create(P position, int row, boolean editable) {
				Form<P> form = new Form<>(4);
				// A quantity is editable only while the position's order is open; otherwise it is
				// shown read-only.
				boolean qtyEditable = position.getOrder().getOrderStatus() == OrderStatus.open;
				// Delivery and intake positions show the number, date and status of their delivery
				// or intake next to the quantity. Any other position type gets an empty form.
				if (position instanceof DeliveryPosition) {
					DeliveryPosition deliveryPosition = (DeliveryPosition) position;
					Object qty = qtyEditable ? DeliveryPosition.$.selectedQty : Form.readonly(DeliveryPosition.$.selectedQty);
					form.line(
							Form.readonly(DeliveryPosition.$.delivery.number), 
							Form.readonly(DeliveryPosition.$.delivery.date), 
							Form.readonly(DeliveryPosition.$.delivery.getOrderStatus()), 
							qty);
				} else if (position instanceof IntakePosition) {
					Object qty = qtyEditable ? IntakePosition.$.selectedQty : Form.readonly(IntakePosition.$.selectedQty);
					form.line(
							Form.readonly(IntakePosition.$.intake.number), 
							Form.readonly(IntakePosition.$.intake.date), 
							Form.readonly(IntakePosition.$.intake.getOrderStatus()), 
							qty);
				}
				return form;
			}
		}
	}
}
