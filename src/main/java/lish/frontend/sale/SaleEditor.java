/*
 * Edits a sale through a generic order editor and saves it in one backend transaction. On load,
 * initializeObject links each sale position to its delivery positions, picks the main delivery,
 * derives invoice flags from the stored invoices and narrows the offered payment types to fit
 * them. save copies position quantities into the linked delivery positions before handing the sale
 * to SaleEditorTransaction. That transaction removes delivery positions whose sale position is
 * gone and keeps delivery status in step with the sale. It then saves every delivery and, for a
 * non-draft sale, may create an invoice and a checkout payment.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lish.backend.finance.PaymentTransaction;
import lish.backend.order.OrderLoader;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position.PositionType;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleEditPaymentType;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.Sale.SaleType;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

@SuppressWarnings("rawtypes")
public class SaleEditor extends OrderEditor<Sale, SalePosition> {

	public SaleEditor() {
		super(Sale.$, SalePosition.$);
	}

	@Override
	public String getTitle() {
		// A saved sale shows its number in the title pattern; an unsaved one falls back to the
		// generic order title.
		if (getObject().id != null) {
			return MessageFormat.format(Resources.getString("SaleEditor.title"), getObject().number); //$NON-NLS-1$
		} else {
			return super.getTitle();
		}
	}
	
	@Override
	protected Form<Sale> createForm() {
		Sale sale = getObject();
		// isNew is always false here, and the callback lets the form's stock field trigger
		// updateQtyAvailable.
		return new SaleForm(false, sale.saleType, sale.status, sale.valueInvoiced, () -> updateQtyAvailable());
	}

	@Override
	protected void initializeObject(Sale object, boolean isNew) {
		super.initializeObject(object, isNew);
		
		// Lists are reset on every load so the linking below starts empty and is never doubled on
		// repeated loads.
		object.positions.forEach(sp -> sp.deliveryPositions = new ArrayList<>());

		if (object.saleType == SaleType.delivery) {
			object.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, object));
			if (object.deliveries.isEmpty()) {
				object.deliveries.add(Delivery.deliveryFromSale(object));
			} else {
				// the main delivery is the one with the lowest id
				int minId = Integer.MAX_VALUE;
				// Each delivery position is attached to every sale position with the same id, and
				// the smallest delivery id is tracked in the same pass.
				for (Delivery delivery : object.deliveries) {
					for (DeliveryPosition deliveryPosition : delivery.positions) {
						for (SalePosition salePosition : object.positions) {
							if (EqualsHelper.equalsById(deliveryPosition.salePosition, salePosition)) {
								salePosition.deliveryPositions.add(deliveryPosition);
							}
						}
					}
					minId = Math.min(minId, delivery.id.intValue());
				}
				final int minIdFinal = minId;
				// If no delivery carries minId, orElseThrow raises an IllegalStateException.
				object.delivery = object.deliveries.stream().filter(s -> s.id.equals(minIdFinal)).findFirst().orElseThrow(() -> new IllegalStateException());
				// Bundle and part data is recomputed for every delivery, not only the main one.
				object.deliveries.forEach(d -> d.updateBundleAndParts());
			}
		}

		// Determine invoice state
		List<OrderView> invoices = object.id != null ? Backend.execute(new OrderLoader(Invoice.class, object)) : List.of();
		object.hasInvoice = invoices.stream().anyMatch(i -> i.status != OrderStatus.cancelled);
		// Open invoices count as paid as soon as any part has been paid.
		object.hasPaidInvoice = invoices.stream().anyMatch(i -> i.status == OrderStatus.paid || (i.status == OrderStatus.open && !EmptyObjects.isEmpty(i.valuePaid)));
		// Sums the open amount of all open invoices; compareTo ignores scale, so two open invoices
		// of 40 and 60 on a sale worth 100.00 give true.
		object.hasExactOpenInvoice = invoices.stream().filter(i -> i.status == OrderStatus.open).map(i -> i.getValueOpen()).reduce(BigDecimal.ZERO, BigDecimal::add).compareTo(object.value) == 0;
		
		// A closed sale always offers invoice, checkout and none; otherwise a paid invoice leaves
		// only checkout, and any other invoice rules out prepayment-like choices.
		if (object.status != SaleStatus.closed) {
			if (object.hasPaidInvoice) {
				object.paymentTypes = List.of(SaleEditPaymentType.checkout);
			} else if (object.hasInvoice) {
				object.paymentTypes = List.of(SaleEditPaymentType.checkout, SaleEditPaymentType.invoice);
			} else {
				object.paymentTypes = EnumUtils.valueList(SaleEditPaymentType.class);
			}
		} else {
			object.paymentTypes = List.of(SaleEditPaymentType.invoice, SaleEditPaymentType.checkout, SaleEditPaymentType.none);
		}
		object.account = Sale.getAccountSelection(object.paymentType);
	}

	@Override
	protected void validateOrder(Sale object, List<ValidationMessage> validationMessages) {
		super.validateOrder(object, validationMessages);
		
		if (object.getOrderStatus() == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(Sale.$.getOrderStatus()));
		}
		
		if (object.hasManyDeliveries()) {
			// A null or non-positive id marks a position that has not been stored yet.
			boolean hasNewPosition = object.positions.stream().anyMatch(p -> p.id == null || p.id <= 0L);
			DeliveryStatus deliveryStatus = object.getDeliverySelection().selectedValue.status;
			// With several deliveries, new positions may only be added while the selected delivery
			// is still open or draft.
			if (hasNewPosition && deliveryStatus != DeliveryStatus.open && deliveryStatus != DeliveryStatus.draft) {
				validationMessages.add(Validation.createInvalidValidationMessage(Sale.$.getDeliverySelection()));
			}
		}
		
		if (object.accountVisible()) {
			// An account is only required when the total including VAT is above zero, so a zero or
			// credit sale may leave it empty.
			if (object.calcOrderValues().valueInclVat().signum() > 0) {
				Validation.validateNotEmpty(object, validationMessages, Sale.$.account);
			}
			// A chosen account must use the sale's currency.
			if (object.account != null && object.account.selectedValue != null && !StringUtils.equals(object.account.selectedValue.currency, object.currency)) {
				validationMessages.add(Validation.createInvalidValidationMessage(Sale.$.account));
			}
		}
	}

	@Override
	protected Sale save(Sale object) {
		// Sync the quantities of existing delivery positions with the sale positions
		// and add new sale positions to the delivery
		
		// This implementation only works as long as we have only one Delivery
		for (SalePosition salePosition : object.positions) {
			if (salePosition.deliveryPositions != null) {
				if (salePosition.deliveryPositions.size() == 1) {
					DeliveryPosition deliveryPosition = salePosition.deliveryPositions.get(0);
					// Ordinary positions copy their quantity directly; only exact one-to-one links
					// are synced.
					if (salePosition.type != PositionType.articlePart) {
						deliveryPosition.qty = salePosition.qty;
					} else {
						int index = object.positions.indexOf(salePosition);
						// Walks back past the part rows to the nearest preceding non-part row,
						// which is taken as the bundle.
						while (object.positions.get(index).type == PositionType.articlePart) {
							index--;
						}
						SalePosition bundlePosition = object.positions.get(index);
						// Part quantity is per bundle, so 2 parts in a bundle of 3 give a delivery
						// quantity of 6.
						deliveryPosition.qty = salePosition.qty.multiply(bundlePosition.qty);
					}
				}
			} else if (object.delivery != null) {
				// Unlinked positions get fresh delivery positions appended to the main delivery.
				object.delivery.positions.addAll(DeliveryPosition.from(object, salePosition));
			}
		}

		return Backend.execute(new SaleEditorTransaction(object));
	}
	
	public static class SaleEditorTransaction extends SaveOrderTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;

		private List<Delivery> deliveries;

		public SaleEditorTransaction(Sale sale) {
			// The transaction works on a clone, exposed by the superclass as dbo.
			super(CloneHelper.clone(sale));
			deliveries = dbo.deliveries != null ? dbo.deliveries : new ArrayList<>();
			// A delivery sale without any delivery gets one built from the sale so postProcess has
			// something to save.
			if (dbo.saleType == SaleType.delivery && deliveries.isEmpty()) {
				deliveries.add(Delivery.deliveryFromSale(dbo));
			}
		}
		
		@Override
		protected void preProcess(Sale sale) {
			// Empty positions are dropped first so they do not reach the generic preprocessing.
			sale.removeEmptyPosition();
			
			super.preProcess(sale);
			
			for (Delivery delivery : deliveries) {
				// Set the delivery status in sync with the sale status
				if (sale.status == SaleStatus.draft) {
					delivery.status = DeliveryStatus.draft;
				} else if (delivery.status == DeliveryStatus.draft) {
					delivery.status = DeliveryStatus.open;
				}
				for (DeliveryPosition deliveryPosition : delivery.positions) {
					// A delivery position whose sale position no longer exists by id is deleted
					// from the repository.
					boolean deleted = sale.positions.stream().anyMatch(s -> EqualsHelper.equalsById(deliveryPosition.salePosition, s)) ? false : true;
					if (deleted) {
						repository().delete(deliveryPosition);
					}
				}
			}
		}
		
		@Override
		protected Sale postProcess(Sale sale, Object id) {
			for (Delivery delivery : deliveries) {
				// Each delivery is stored through its own order transaction, with reload switched
				// off.
				new SaveOrderTransaction<>(delivery).reload(false).execute();
			}

			if (!sale.isDraft()) {
				// Invoice flags are recomputed inside the transaction because the sale may have
				// changed since loading.
				List<OrderView> invoices = new OrderLoader(Invoice.class, sale).execute();
						
				sale.hasInvoice = invoices.stream().anyMatch(i -> i.status != OrderStatus.cancelled);
				sale.hasPaidInvoice = invoices.stream().anyMatch(i -> i.status == OrderStatus.paid || (i.status == OrderStatus.open && !EmptyObjects.isEmpty(i.valuePaid)));

				// An invoice is created only once, for checkout, invoice or prepayment sales
				// without a non-cancelled invoice.
				boolean createInvoice = !sale.isDraft() && !sale.hasInvoice && (sale.paymentType == Person.PaymentType.checkout || sale.paymentType == Person.PaymentType.invoice || sale.paymentType == Person.PaymentType.prepayment);
				boolean createPayment = !sale.isDraft() && !sale.hasPaidInvoice && sale.paymentType == Person.PaymentType.checkout;

				if (createInvoice) {
					// Account and discount are taken from dbo before the invoice is built from
					// this sale.
					sale.account = dbo.account; 
					sale.discount = dbo.discount;
					new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
					// The sale is reread so invoice-related values written by the invoice
					// transaction are returned.
					sale = repository().read(Sale.class, sale.id);
				}
				
				if (createPayment) {
					// Every open invoice in the list loaded above is paid on the sale date against
					// the account from dbo.
					for (OrderView invoiceView : invoices) {
						if (invoiceView.status == OrderStatus.open) {
							Invoice invoice = read(Invoice.class, invoiceView.id);
							new PaymentTransaction(dbo.account.selectedValue, sale.date, null, invoice, null).execute();
						}
					}
					sale = repository().read(Sale.class, sale.id);
				}
			}
			
			return sale;
		}		
		
	}

}
