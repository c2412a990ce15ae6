/*
 * Edits offers. It accepts only draft offers, records whether the loaded offer is new or still a
 * draft, and builds a form from those flags. Saving goes through a backend transaction. The form's
 * constructor reads isNew and isDraft, so initializeObject must run before createForm.
 */
package lish.frontend.sale;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;

public class OfferEditor extends OrderEditor<Offer, OfferPosition> {
	private boolean isNew;
	private boolean isDraft;
	private final Sale.SaleType saleType;
	
	public OfferEditor() {
		// Leaves saleType null, so a new offer keeps whatever saleType it already has.
		this(null);
	}

	public OfferEditor(Sale.SaleType saleType) {
		super(Offer.$, OfferPosition.$);
		this.saleType = saleType;
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Matches the Offer class or any subclass, and only when the status is draft.
		return Offer.$.getClass().isAssignableFrom(clazz) && status == OrderStatus.draft;
	}
	
	@Override
	protected void initializeObject(Offer offer, boolean isNew) {
		super.initializeObject(offer, isNew);
		this.isNew = isNew;
		this.isDraft = offer.status == Offer.OfferStatus.draft;
		// Existing offers keep their stored type.
		if (isNew && saleType != null) {
			offer.saleType = saleType;
		}
	}

	@Override
	protected Form<Offer> createForm() {
		return new OfferForm();
	}

	private class OfferForm extends OrderForm<Offer, OfferPosition> {
		public OfferForm() {
			// The flag is true when the offer is new or still a draft.
			super(Offer.$, isNew || isDraft);
		}

		@Override
		protected Object createStatusElement() {
			// Status is always shown read-only.
			return readonly($.getOrderStatus());
		}
	}

	@Override
	protected Offer save(Offer offer) {
		// Returns the offer produced by the transaction.
		return Backend.execute(new SaveOrderTransaction<>(offer));
	}
}
