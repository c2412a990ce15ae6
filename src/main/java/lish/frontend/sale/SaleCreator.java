/*
 * Turns the choices from NewSaleMenu into a new Sale and saves it. initializeObject fills in
 * status, payment type, account, an initial delivery, positions, customer data and a preset
 * discount, using the menu model and the settings. save runs SaleCreatorTransaction, which clones
 * the sale, derives a delivery for delivery sales and decides whether to invoice. After the sale
 * is stored, the transaction saves that delivery and, if an invoice is due, creates it and rereads
 * the sale.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Objects;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.model.admin.Settings;
import lish.model.finance.Discount;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.Person.PaymentType;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleEditPaymentType;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.Sale.SaleType;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Rendering;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class SaleCreator extends OrderEditor<Sale, SalePosition> {
	protected final NewSaleMenu.NewSaleEditModel newSaleEditModel;
	
	public SaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(Sale.$, SalePosition.$);
		this.newSaleEditModel = Objects.requireNonNull(newSaleEditModel);
	}

	@Override
	public String getTitle() {
		// A closed delivery always gets the closed title. The type title applies only to
		// SaleCreator itself, so subclasses such as DirectSaleCreator fall back to the inherited
		// title.
		if (newSaleEditModel.deliveryClosed) {
			return MessageFormat.format(Resources.getString(SaleCreator.class.getSimpleName() + ".title.closed"), Rendering.render(newSaleEditModel.newSaleType));
		} else if (SaleCreator.this.getClass() == SaleCreator.class) {
			return MessageFormat.format(Resources.getString(SaleCreator.class.getSimpleName() + ".title"), Rendering.render(newSaleEditModel.newSaleType));
		}
		return super.getTitle();
	}

	@Override
	protected Form<Sale> createForm() {
		// Passes updateQtyAvailable as a callback so the form can have the editor refresh
		// available quantities.
		return new SaleForm(true, getObject().saleType, getObject().status, null, () -> updateQtyAvailable());
	}
	
	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);
		
		sale.saleType = newSaleEditModel.newSaleType;
		// Direct sales and closed deliveries start closed. Otherwise the settings decide:
		// startDraft and proposeDraft give draft, proposeOpen gives open, and any other value
		// leaves the status null.
		if (newSaleEditModel.isDirect() || newSaleEditModel.deliveryClosed) {
			sale.status = SaleStatus.closed;
		} else {
			SaleStatus draft;
			switch (Settings.get().saleCreateStatus) {
			case startDraft:
			case proposeDraft:
				draft = SaleStatus.draft;
				break;
			case proposeOpen:
				draft = SaleStatus.open;
				break;
			default:
				draft = null;
				break;
			}
			sale.status = draft;
		}
		
		// Direct sales take the menu's choice, where none gives null; project and service get no
		// payment type; every other type, such as delivery, gets prepayment or invoice according
		// to the checkbox.
		if (newSaleEditModel.newSaleType == SaleType.direct) {
			sale.paymentType = newSaleEditModel.paymentType.getPaymentType();
		} else if (newSaleEditModel.newSaleType != SaleType.project && newSaleEditModel.newSaleType != SaleType.service) {
			sale.paymentType = newSaleEditModel.prepayment ? Person.PaymentType.prepayment : Person.PaymentType.invoice;
		} else {
			sale.paymentType = null;
		}
		// Every edit payment type is offered, and the account is chosen from the payment type set
		// above.
		sale.paymentTypes = new ArrayList<>(EnumUtils.valueList(SaleEditPaymentType.class));
		sale.account = Sale.getAccountSelection(sale.paymentType);
		
		// Only delivery and direct sales get a delivery, prefilled from the sale; the status must
		// be set above first, because the delivery copies it.
		if (newSaleEditModel.newSaleType == SaleType.delivery || newSaleEditModel.newSaleType == SaleType.direct) {
			sale.delivery = new Delivery();
			sale.delivery.init();
			sale.delivery.from(sale);
			sale.delivery.setOrderStatus(sale.getOrderStatus());
		} 

		// A null or empty list keeps the default positions. Otherwise each given position takes
		// its article's revenue account and is linked to the sale before setArticle is called.
		if (newSaleEditModel.positions != null && !newSaleEditModel.positions.isEmpty()) {
			sale.positions.clear();
			for (NewSaleMenu.NewSalePosition newSalePosition : newSaleEditModel.positions) {
				SalePosition salePosition = new SalePosition();
				salePosition.account = newSalePosition.article().articleBase.accountRevenue;
				salePosition.setOrder(sale);
				salePosition.setArticle(newSalePosition.article(), newSalePosition.qty());
				Position.addPosition(sale.positions, salePosition);
			}
		}

		// Customer data overwrites the defaults; paymentInDays keeps its default when the customer
		// has none.
		if (newSaleEditModel.customer != null) {
			sale.setPerson(newSaleEditModel.customer);
			sale.email = newSaleEditModel.customer.email;
			sale.address = newSaleEditModel.customer.address.toLine();
			if (newSaleEditModel.customer.getPaymentInDays() != null) {
				sale.paymentInDays = newSaleEditModel.customer.getPaymentInDays();
			}
		}
		
		sale.discount = Discount.getPresetDiscount();
	}

	@Override
	protected Sale save(Sale sale) {
		return Backend.execute(new SaleCreatorTransaction(sale));
	}

	public static class SaleCreatorTransaction extends SaveOrderTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;

		private Delivery delivery;
		private final boolean createInvoice;
		private final Discount discount;

		public SaleCreatorTransaction(Sale sale) {
			// Works on a clone held as dbo, so later changes to the editor's sale do not reach
			// this transaction.
			super(CloneHelper.clone(sale));
			// Only delivery sales get a delivery built here; for other types, including direct,
			// delivery stays null.
			if (dbo.saleType == SaleType.delivery) {
				this.delivery = Delivery.deliveryFromSale(dbo);
			}
			// a delivery without positions is not saved
			if (delivery == null || delivery.positions.isEmpty()) {
				this.delivery = null;
			}
			
			// For example, a draft with invoice payment creates no invoice, an open or closed one
			// with invoice, checkout or prepayment does, and a null payment type never does.
			this.createInvoice = !sale.isDraft() && (sale.paymentType == PaymentType.invoice || sale.paymentType == PaymentType.checkout || sale.paymentType == PaymentType.prepayment);
			// The discount is kept aside so it can be put back on the stored sale before
			// invoicing.
			this.discount = sale.discount;
		}

		public boolean isCreateInvoice() {
			return createInvoice;
		}

		@Override
		protected void preProcess(Sale sale) {
			// Empty positions are dropped before the parent's preprocessing runs.
			sale.removeEmptyPosition();
			super.preProcess(sale);
		}

		@Override
		protected Sale postProcess(Sale sale, Object id) {
			// The delivery is saved after the sale so that it, and each position's sale position,
			// point to the stored sale.
			if (delivery != null) {
				delivery.sale = sale;
				Sale saleFinale = sale;
				delivery.positions.forEach(p -> p.salePosition.sale = saleFinale);
				// reload(false) is passed to the delivery's own save transaction.
				new SaveOrderTransaction<Delivery, DeliveryPosition>(delivery).reload(false).execute();
			}
			if (createInvoice) {
				sale.discount = discount;
				// The account from the cloned sale is put back on the stored sale before the
				// invoice is created from it.
				sale.account = dbo.account;
				new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
				// Rereads the sale so the returned object includes what invoice creation changed.
				sale = repository().read(Sale.class, sale.id);
			}
			return super.postProcess(sale, id);
		}
	}
}
