/*
 * Builds a new invoice from the selected sale or delivery, shows it in an InvoiceForm and saves it
 * with InvoiceCreatorTransaction. initializeObject works on a clone of the selected order and sets
 * newInvoiceType and invoicedOrder. getTitle, createForm and save read these two fields later. The
 * transaction can also be built straight from a Delivery or a Sale, without the editor. Before
 * saving, preProcess links the invoice to its sale with the invoice value. After saving,
 * postProcess adds the invoiced quantities to the sale positions, updates the sale, books the
 * financial records and recomputes the sale's invoice values.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.Calculation;
import lish.frontend.order.InvoiceForm;
import lish.frontend.order.OrderEditor;
import lish.model.address.Address;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class InvoiceCreator extends OrderEditor<Invoice, InvoicePosition> {
	/**
	 * Both fields stay null until initializeObject finds a Sale or a Delivery as the selected
	 * order.
	 */
	private InvoiceForm.NewInvoiceType newInvoiceType;
	private OrderBase<?, ?> invoicedOrder;

	public InvoiceCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?,?>> clazz, OrderStatus status) {
		// Sales and deliveries can be invoiced unless they are draft or cancelled. Other classes
		// use the base rule.
		if (clazz == Delivery.class || clazz == Sale.class) {
			return status != OrderStatus.draft && status != OrderStatus.cancelled;
		} else {
			return super.accept(clazz, status);
		}
	}

	@Override
	protected void updateEnabled(Object object, Class<? extends OrderBase<?,?>> clazz, OrderStatus status) {
		// A sale stays enabled only while its invoiced value is below its value. Example: value
		// 100 with 60 invoiced is enabled, with 100 invoiced it is disabled. A Delivery is checked
		// against its sale. Other object types keep the result of accept.
		boolean enabled = accept(clazz, status);
		if (enabled) {
			if (clazz == Sale.class) {
				if (object instanceof OrderView) {
					OrderView order = (OrderView) object;
					enabled = order.valueInvoiced.compareTo(order.value) < 0;
				} else if (object instanceof Sale) {
					Sale order = (Sale) object;
					enabled = order.valueInvoiced.compareTo(order.value) < 0;
				}
			} else {
				if (object instanceof Delivery) {
					Delivery order = (Delivery) object;
					enabled = order.sale.valueInvoiced.compareTo(order.sale.value) < 0;
				}
			}
		}
		setEnabled(enabled);
	}

	@Override
	public String getTitle() {
		// Returns an empty title until initializeObject has set the invoice type.
		if (newInvoiceType != null)
			return MessageFormat.format(Resources.getString("InvoiceCreator.title"), Resources.getString(newInvoiceType.name()), invoicedOrder.number);
		else
			return "";
	}

	@Override
	protected Form<Invoice> createForm() {
		return new InvoiceForm(newInvoiceType);
	}

	@Override
	protected void initializeObject(Invoice invoice, boolean blank) {
		super.initializeObject(invoice, blank);

		if (getSelectedOrder() instanceof Sale) {
			Sale sale = (Sale) getSelectedOrder();
			// do not modify original (relatedOrders!)
			sale = CloneHelper.clone(sale);
			sale.relatedOrders = null;

			// Clearing first leaves only the positions copied below.
			invoice.positions.clear();

			invoice.from(sale);
			// Runs before the positions are copied, since addPosition reads their delivered and
			// invoiced quantities.
			sale.loadProgress();
			sale.positions.forEach(p -> addPosition(invoice, p));

			newInvoiceType = InvoiceForm.NewInvoiceType.sale;
			invoicedOrder = sale;
		} else if (getSelectedOrder() instanceof Delivery) {
			Delivery delivery = (Delivery) getSelectedOrder();
			// do not modify original (relatedOrders!)
			delivery = CloneHelper.clone(delivery);
			delivery.relatedOrders = null;

			invoice.positions.clear();

			invoice.from(delivery);
			delivery.positions.forEach(p -> addPosition(invoice, p));

			invoicedOrder = delivery;
			newInvoiceType = InvoiceForm.NewInvoiceType.delivery;
		}
		// The preset discount is applied whatever the selected order is.
		invoice.discount = Discount.getPresetDiscount();
	}

	/**
	 * Copies a sale position, or the sale position behind a delivery position, and sets the
	 * quantity to invoice. For a sale position it is the ordered quantity minus what is already
	 * invoiced, e.g. 10 − 4 = 6. For a delivery position it is the delivered quantity. Null
	 * delivered or invoiced quantities of a sale position count as zero.
	 */
	private static void addPosition(Invoice invoice, PositionBase<?, ?> position) {
		InvoicePosition invoicePosition = new InvoicePosition();
		if (position instanceof SalePosition) {
			SalePosition salePosition = (SalePosition) position;
			invoicePosition.copy(salePosition);
			invoicePosition.qtyDelivered = position.qtyDelivered != null ? position.qtyDelivered : BigDecimal.ZERO;
			invoicePosition.qtyInvoiced = salePosition.qtyInvoiced != null ? salePosition.qtyInvoiced : BigDecimal.ZERO;
			invoicePosition.salePosition = salePosition;
		} else if (position instanceof DeliveryPosition) {
			DeliveryPosition deliveryPosition = (DeliveryPosition) position;
			invoicePosition.copy(deliveryPosition.salePosition);
			invoicePosition.qtyDelivered = deliveryPosition.qty;
			invoicePosition.salePosition = deliveryPosition.salePosition;
		}
		if (position instanceof SalePosition) {
			SalePosition salePosition = (SalePosition) position;
			invoicePosition.qty = Calculation.subtract(salePosition.qty, invoicePosition.qtyInvoiced);
		} else if (position instanceof DeliveryPosition) {
			invoicePosition.qty = invoicePosition.qtyDelivered;
		}
		// Numbers follow the last position's pos, not the list size. An empty list starts at 1.
		invoicePosition.pos = invoice.positions.isEmpty() ? 1 : invoice.positions.get(invoice.positions.size() -1).pos + 1;
		invoicePosition.invoice = invoice;
		invoice.positions.add(invoicePosition);
	}

	@Override
	protected void validateOrder(Invoice invoice, List<ValidationMessage> validationMessages) {
		super.validateOrder(invoice, validationMessages);
		// The address is valid only when both names and zip/city are not blank.
		Address a = Address.of(invoice.address);
		if (StringUtils.isBlank(a.getZipCity()) || StringUtils.isBlank(a.names)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.address));
		}
	}

	@Override
	protected Invoice save(Invoice invoice) {
		return Backend.execute(new InvoiceCreatorTransaction(invoice, invoicedOrder));
	}

	public static class InvoiceCreatorTransaction extends SaveOrderTransaction<Invoice, InvoicePosition> {
		private static final long serialVersionUID = 1L;

		private final Invoice invoice;
		private final OrderBase<?,?> invoicedOrder;

		public InvoiceCreatorTransaction(Delivery delivery) {
			// Fails with a NullPointerException before any invoice is built from a null delivery.
			this(createInvoiceFromDelivery(Objects.requireNonNull(delivery)), delivery);
		}

		public InvoiceCreatorTransaction(Sale sale) {
			this(createInvoiceFromSale(Objects.requireNonNull(sale)), sale);
		}

		public InvoiceCreatorTransaction(Invoice invoice, OrderBase<?,?> invoicedOrder) {
			super(invoice);
			this.invoice = invoice;
			this.invoicedOrder = invoicedOrder;
		}

		/**
		 * The date comes from the delivery and the header from the delivery's sale. The status is
		 * always open.
		 */
		private static Invoice createInvoiceFromDelivery(Delivery delivery) {
			Invoice invoice = new Invoice();
			invoice.date = delivery.date;
			invoice.from(delivery.sale);
			invoice.status = Invoice.InvoiceStatus.open;
			delivery.positions.forEach(p -> addPosition(invoice, p));
			return invoice;
		}

		@Override
		protected void preProcess(Invoice order) {
			super.preProcess(order);

			Sale sale = null;
			if (invoicedOrder instanceof Sale) {
				sale = (Sale) invoicedOrder;
			} else if (invoicedOrder instanceof Delivery) {
				sale = ((Delivery) invoicedOrder).sale;
			}
			if (sale != null) {
				InvoiceSale invoiceSale = new InvoiceSale();
				invoiceSale.sale = ViewUtils.view(sale, new OrderRef.SaleRef());
				// Requires the invoice value to be set by this point. The sales list is replaced
				// by a single entry for this sale.
				invoiceSale.value = Objects.requireNonNull(order.value);
				invoice.sales = List.of(invoiceSale);
			}
		}

		public static Invoice createInvoiceFromSale(Sale sale) {
			// Drafts are rejected with an IllegalArgumentException.
			if (sale.isDraft()) {
				throw new IllegalArgumentException("Zu einem Verkauf in Status Entwurf kann keine Rechnung erstellt werden");
			}
			
			Invoice invoice = new Invoice();
			invoice.date = sale.date;			
			invoice.from(sale);
			// The invoice is created as paid when the sale creates a payment, otherwise as open.
			invoice.status = !sale.isDraft() && sale.doCreatePayment() ? Invoice.InvoiceStatus.paid : Invoice.InvoiceStatus.open;
			// The account is null when the sale has no account selection.
			invoice.account = sale.account != null ? (Account) sale.account.selectedValue : null;
			invoice.vatSpeciality = sale.vatSpeciality;

			sale.positions.forEach(p -> addPosition(invoice, p));
			return invoice;
		}

		@Override
		protected Invoice postProcess(Invoice savedInvoice, Object id) {
			Sale sale = null;
			if (invoicedOrder instanceof Sale) {
				sale = (Sale) invoicedOrder;
			} else if (invoicedOrder instanceof Delivery) {
				sale = ((Delivery) invoicedOrder).sale;
			} else {
				// Only sales and deliveries can be invoiced. Any other type is rejected with its
				// class name.
				throw new IllegalArgumentException(invoicedOrder.getClass().getSimpleName());
			}

			// Adds each invoiced quantity to its sale position, e.g. 4 already invoiced plus 6
			// gives 10, and then updates the sale.
			invoice.positions.forEach(p -> p.salePosition.qtyInvoiced = Calculation.add(p.salePosition.qtyInvoiced, p.qty));
			update(sale);

			// create financial records
			savedInvoice = (Invoice)new AccountInvoiceTransaction<>(savedInvoice).execute();
			// Runs after booking and recomputes the sale's invoice values by the sale id.
			new SaleInvoiceValuesUpdateTransaction(sale.id).execute();
			return savedInvoice;
		}

	}
}
