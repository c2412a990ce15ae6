/*
 * Collects the choices for a new sale in a small model before the real sale editor opens. The form
 * binds radio buttons and checkboxes to NewSaleEditModel, whose visibility methods decide what
 * shows. Prepayment shows only for delivery, deliveryClosed only for delivery without prepayment,
 * and the payment choice only for direct sales. save keeps the model in memory. finished then
 * picks a DirectSaleCreator or SaleCreator by type, runs it and passes the resulting order to the
 * listener registered beforehand.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import lish.frontend.order.OrderEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.person.Person.PaymentType;
import lish.model.person.PersonView;
import lish.model.sale.Sale.SaleType;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.util.resources.Resources;

public class NewSaleMenu extends Editor.NewObjectEditor<NewSaleMenu.NewSaleEditModel> {
	
	/**
	 * Holds the user's selections, which SaleCreator reads to initialize the Sale; customer and
	 * positions are not on this form but can be filled by callers.
	 */
	public static class NewSaleEditModel {
		/**
		 * Key object whose fields and methods name the model's properties for form elements and
		 * for Keys.methodOf.
		 */
		public static final NewSaleEditModel $ = Keys.of(NewSaleEditModel.class);

		public SaleType newSaleType = SaleType.delivery;
		public PersonView customer;
		@NotEmpty
		@Visible("isOrder")
		public Boolean prepayment = false;
		@NotEmpty
		@Visible("canBeClosed")
		public Boolean deliveryClosed = false;
		
		public boolean isOrder() {
			return newSaleType == SaleType.delivery;
		}
		
		public boolean canBeClosed() {
			return isOrder() && !prepayment;
		}

		/**
		 * Maps the form's payment choices to person payment types; none carries null, so the sale
		 * ends up with no payment type.
		 */
		public enum NewSalePaymentType {
			checkout(PaymentType.checkout),
			invoice(PaymentType.invoice),
			none(null),
			;
			
			private final PaymentType paymentType;
			
			NewSalePaymentType(PaymentType paymentType) {
				this.paymentType = paymentType;
			}
			
			public PaymentType getPaymentType() {
				return paymentType;
			}
		}
		
		@Visible("isDirect")
		public NewSalePaymentType paymentType = NewSalePaymentType.checkout;

		public boolean isDirect() {
			return newSaleType == SaleType.direct;
		}

		/**
		 * On the key object this returns a method key declaring that the description depends on
		 * type, prepayment and payment type, so the form can recompute it when they change. On a
		 * real model it builds a resource key: delivery with prepayment reads
		 * "SaleType.deliveryPrepayment.description", and direct with checkout reads
		 * "SaleType.direct.checkout.description".
		 */
		public String getDescription() {
			if (Keys.isKeyObject(this)) {
				return (String) Keys.methodOf(this, "description", newSaleType, prepayment, paymentType);
			} else {
				if (newSaleType == SaleType.delivery && prepayment) {
					return Resources.getString(SaleType.class.getSimpleName() + "." + newSaleType.name() + "Prepayment.description");
				} else if (newSaleType == SaleType.direct) {
					return Resources.getString(SaleType.class.getSimpleName() + "." + newSaleType.name() + "." + paymentType.name() + ".description");
				} else {
					// With no type chosen there is no description, so null is returned.
					return newSaleType != null ? Resources.getString(SaleType.class.getSimpleName() + "." + newSaleType + ".description") : null;
				}
			}
		}
		
		/**
		 * When non-empty, these replace the new sale's default positions in
		 * SaleCreator.initializeObject.
		 */
		public List<NewSalePosition> positions;
	}
	
	public static record NewSalePosition (Position.PositionArticle article, BigDecimal qty) {}

	/**
	 * Receives the order once the created editor finishes; it stays null unless
	 * setEditorFinishedListener is called before finished.
	 */
	private Consumer<Order<?, ?>> finishedEditorListener;

	@Override
	public String getTitle() {
		return Resources.getString(NewSaleMenu.class.getSimpleName() + ".title");
	}

	public int getHeight() {
		return 500;
	}
	
	public void setEditorFinishedListener(Consumer<Order<?, ?>> finishedListener) {
		this.finishedEditorListener = finishedListener;
	}
	
	@Override
	protected Form<NewSaleEditModel> createForm() {
		Form<NewSaleEditModel> form = new Form<>(3);
		
		RadioButtonsFormElement<SaleType> newSaleType = new RadioButtonsFormElement<>(NewSaleEditModel.$.newSaleType);
		form.line(Form.notEmpty(newSaleType, false));
		
		// Both checkboxes share one line, and each is shown only while its @Visible method returns
		// true.
		form.line(NewSaleEditModel.$.prepayment, NewSaleEditModel.$.deliveryClosed);
		RadioButtonsFormElement<NewSaleEditModel.NewSalePaymentType> payment = new RadioButtonsFormElement<>(NewSaleEditModel.$.paymentType,
				new NewSaleEditModel.NewSalePaymentType[] {NewSaleEditModel.NewSalePaymentType.checkout, NewSaleEditModel.NewSalePaymentType.invoice, NewSaleEditModel.NewSalePaymentType.none});
		form.line(Form.notEmpty(payment, false));
		
		form.group("description");
		// Bound to the getDescription method key, so this read-only text follows the current
		// selections.
		TextFormElement descriptionTextFormElement = new TextFormElement(Keys.getProperty(NewSaleEditModel.$.getDescription()), 5);
		LisheaneFrontend.setCssClass(descriptionTextFormElement.getComponent(), "multiline");
		form.line(descriptionTextFormElement);

		return form;
	}

	@Override
	protected NewSaleEditModel save(NewSaleEditModel newSale) {
		return newSale;
	}

	public OrderEditor<?, ?> createEditor(NewSaleEditModel newSale) {
		SaleCreator creator;
		// Only direct sales get a DirectSaleCreator; delivery, service and every other type use
		// SaleCreator.
		switch (newSale.newSaleType) {
		case direct:
			creator = new DirectSaleCreator(newSale);
			break;
		default:
			creator = new SaleCreator(newSale);
			break;
		}
		return creator;
	}

	@Override
	protected void finished(NewSaleEditModel newSale) {
		OrderEditor<?, ?> editor = createEditor(newSale);
		// The raw Consumer cast lets a listener typed on Order receive whatever order the editor
		// produces.
		editor.run((Consumer) finishedEditorListener);
	}
	
}
