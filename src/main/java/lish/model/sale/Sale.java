/*
 * Models a sale on top of the generic Order base. Persisted fields hold the sale type, status,
 * customer, invoiced and paid totals and payment terms. Transient fields are filled by the editor
 * for one editing session: invoice flags, deliveries, discount, account and return stock. The
 * boolean methods such as createOpenInvoice, isDraft or hasManyDeliveries are referenced by name
 * from @Visible and @Enabled strings, so they must keep their names. Getters guarded by
 * Keys.isKeyObject return a property key with its dependent fields when called on $, and compute
 * the value otherwise. Nested actions and a backend transaction move the sale through delivery,
 * invoicing and cancellation.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.common.NextNumberTransaction;
import lish.backend.order.EmailLoader;
import lish.backend.order.OrderLoader;
import lish.backend.order.SalePositionProgressLoader;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.order.Calculation;
import lish.frontend.order.OrderBasePage;
import lish.frontend.order.OrderEditor;
import lish.frontend.sale.InvoiceCreator;
import lish.frontend.sale.SaleConfirmationCreator;
import lish.frontend.sale.SaleEditor;
import lish.frontend.stock.ProcessSaleDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.article.Article;
import lish.model.article.ArticlePart;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

public class Sale extends Order<lish.model.sale.Sale, lish.model.sale.SalePosition> {

	public static final Sale $ = Keys.of(Sale.class);

	public static final LocalDate UNSET_DATE = LocalDate.of(2000, 1, 1);

	public enum SaleStatus {
		draft, open, processing, partly, closed, cancelled;
	}

	public enum SaleType {
		delivery, direct, project, service;
	}

	/**
	 * Drives hasDelivery, the enabling of the delivery and return actions, and
	 * removeEmptyPosition, which acts only on project sales.
	 */
	public SaleType saleType = SaleType.delivery;

	/**
	 * New sales start as open, not draft; getOrderStatus and setOrderStatus translate this field
	 * to and from the generic OrderStatus.
	 */
	@NotEmpty
	public SaleStatus status = SaleStatus.open;

	public PersonView customer;

	@Comment("Das Enddatum eines Projekts oder eines Verleihs")
	public LocalDate toDate;

	/**
	 * Read-only and hidden while the sale is a draft; zeroAllowed lets a fresh sale with nothing
	 * invoiced pass validation.
	 */
	@Decimal(2)
	@Enabled("false")
	@Visible("!isDraft")
	@NotEmpty(zeroAllowed = true)
	@Comment("Vorberechneter Wert, damit nicht jedesmal die vorhandenen Rechnungen gesucht werden müssen. Berechnung über SaleInvoiceValuesUpdateTransaction")
	public BigDecimal valueInvoiced = BigDecimal.ZERO;

	/**
	 * Subtracted from value in getValueOpen; read-only and hidden for drafts like valueInvoiced.
	 */
	@Decimal(2)
	@Enabled("false")
	@Visible("!isDraft")
	@NotEmpty(zeroAllowed = true)
	public BigDecimal valuePaid = BigDecimal.ZERO;

	/**
	 * Nur änderbar, solange noch keine Rechnung vorhanden ist.
	 */
	@Enabled("!hasInvoice")
	public Person.PaymentType paymentType = Person.PaymentType.invoice;

	/**
	 * Shown only when a payment type is set and it is not batch, see invoiceAddressVisible.
	 */
	@Size(1023)
	@Visible("invoiceAddressVisible")
	@Comment("Leer bedeutet dass die Auftragsadresse verwendet werden soll")
	public String invAddress;

	/**
	 * Shown only while createOpenInvoice holds, i.e. an invoice can still be created for this
	 * sale.
	 */
	@Visible("createOpenInvoice")
	@Comment("Der englisch korrekte Begriff wäre paymentTerm")
	public Integer paymentInDays;

	/**
	 * Being transient, these flags are false on every freshly read sale until the editor sets
	 * them, and createOpenInvoice and accountVisible read them.
	 */
	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasInvoice;

	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasPaidInvoice;

	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasExactOpenInvoice;

	/**
	 * May be null or empty; getDeliveryAddress and hasManyDeliveries both handle that.
	 */
	@Comment("Alle zu diesem Auftrag vorhandenen Lieferungen")
	public transient List<Delivery> deliveries;

	@Comment("Die einzige oder die vom Benutzer ausgewählte Lieferung")
	public transient Delivery delivery;

	@Visible("createOpenInvoice")
	public transient Discount discount;

	/**
	 * Its default choice comes from getAccountSelection, which depends on the payment type.
	 */
	@Visible("accountVisible")
	public transient Selection<Account> account;

	@Comment("Bei einer Retournierung: Wohin sollen die Artikel zurückgelegt werden")
	public transient Stock.StockRef toStock;

	// wenn dieser Wert nicht 'null' ist, wird die Auswahl der Zahlungsart
	// angezeigt
	public transient List<SaleEditPaymentType> paymentTypes;

	@Override
	public Sale getKeys() {
		return $;
	}

	@Override
	public SalePosition getPositionKeys() {
		return SalePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	/**
	 * On the key object this yields the property key for orderStatus; otherwise it maps the
	 * sale-specific status to the shared OrderStatus.
	 */
	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		}
		return OrderStatus.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		// The reverse mapping uses MAP_SALE_STATUS to pick the SaleStatus matching the generic
		// status.
		this.status = OrderStatus.set(status, OrderStatus.MAP_SALE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	/**
	 * Copies the customer's tariff onto the sale; passing null clears the customer but leaves the
	 * previous tariff in place.
	 */
	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
		if (this.customer != null) {
			tariff = customer.tariff;
		}
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	public boolean hasInvoice() {
		return hasInvoice;
	}

	/**
	 * Example: paymentType invoice with neither hasInvoice nor hasPaidInvoice gives true; once any
	 * invoice exists it is false, which hides paymentInDays and discount.
	 */
	public boolean createOpenInvoice() {
		return paymentType == Person.PaymentType.invoice && !hasInvoice && !hasPaidInvoice;
	}

	/**
	 * Wraps the current delivery and the full list; the setter keeps only the chosen value and
	 * never changes the list.
	 */
	@Visible("hasManyDeliveries")
	public Selection<Delivery> getDeliverySelection() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "deliverySelection", $.deliveries, $.delivery);
		}
		return new Selection<Delivery>(delivery, deliveries);
	}

	public void setDeliverySelection(Selection<Delivery> selection) {
		this.delivery = selection.selectedValue;
	}

	/**
	 * Traces: no deliveries gives null, one gives its address, ["A","A"] gives "A", ["A","B"]
	 * gives "many". A null address before the first non-null one is skipped, but a null after it
	 * counts as different and yields "many".
	 */
	@Visible("hasDelivery")
	public String getDeliveryAddress() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "deliveryAddress");
		}
		if (deliveries == null || deliveries.isEmpty()) {
			return null;
		} else if (deliveries.size() == 1) {
			return deliveries.get(0).address;
		} else {
			// check if all have the same delivery-address
			String address = null;
			for (Delivery delivery : deliveries) {
				if (address == null) {
					address = delivery.address;
				} else if (!StringUtils.equals(address, delivery.address)) {
					return "many";
				}
			}
			return address;
		}
	}

	/**
	 * @return the part of the value that is not yet paid
	 */
	@Decimal(2)
	public BigDecimal getValueOpen() {
		// The key object declares that valueOpen depends on value and valuePaid. Example: value
		// 100.00 and valuePaid 40.00 give 60.00.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "valueOpen", value, valuePaid);
		}
		return Calculation.subtract(value, valuePaid);
	}

	/**
	 * Mirrors Person.PaymentType by constant name and adds none; paymentType() relies on every
	 * other constant having a same-named PaymentType, otherwise valueOf throws
	 * IllegalArgumentException.
	 */
	public enum SaleEditPaymentType {
		checkout, invoice, prepayment, batch, none
		;

		public Person.PaymentType paymentType() {
			if (this == none) {
				return null;
			}
			return Person.PaymentType.valueOf(name());
		}
	}

	@Visible("paymentTypeSelectionVisible")
	public Selection<SaleEditPaymentType> getPaymentTypeSelection() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "paymentTypeSelection", $.paymentType);
		}
		// A null payment type is shown as none; any set type is mapped by name, so each
		// PaymentType in use needs a matching constant here.
		if (paymentType == null) {
			return new Selection<SaleEditPaymentType>(SaleEditPaymentType.none, paymentTypes);
		} else {
			return new Selection<SaleEditPaymentType>(SaleEditPaymentType.valueOf(paymentType.name()), paymentTypes);
		}
	}

	public void setPaymentTypeSelection(Selection<SaleEditPaymentType> paymentTypeSelection) {
		// Both an empty selection and none store a null payment type.
		this.paymentType = paymentTypeSelection.selectedValue != null ? paymentTypeSelection.selectedValue.paymentType() : null;
	}

	public boolean paymentTypeSelectionVisible() {
		return paymentTypes != null;
	}

	public boolean hasDelivery() {
		return saleType == SaleType.delivery;
	}

	public boolean hasManyDeliveries() {
		return hasDelivery() && deliveries != null && deliveries.size() > 1;
	}

	public boolean isDraft() {
		return status == SaleStatus.draft;
	}

	public boolean invoiceAddressVisible() {
		return paymentType != Person.PaymentType.batch && paymentType != null;
	}

	/**
	 * Recalculates the order totals; only checkout sales with a positive total including VAT
	 * qualify, so a zero or negative sale creates no payment.
	 */
	public boolean doCreatePayment() {
		return paymentType == Person.PaymentType.checkout && calcOrderValues().valueInclVat().signum() > 0;
	}

	/**
	 * The account choice is offered for checkout, invoice and prepayment until an invoice has been
	 * paid.
	 */
	public boolean accountVisible() {
		return (paymentType == Person.PaymentType.checkout || paymentType == Person.PaymentType.invoice || paymentType == Person.PaymentType.prepayment) && !hasPaidInvoice;
	}

	// Create

	public static Sale fromOffer(Offer offer) {
		// Each call draws a fresh sale number through a backend transaction, so a number is used
		// up even if the sale is never saved. Status and date are reset rather than taken from the
		// offer.
		Sale sale = new Sale();
		sale.from(offer);
		sale.saleType = offer.saleType;
		sale.status = SaleStatus.open;
		sale.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.sale));
		sale.date = LocalDate.now();

		for (OfferPosition offerPosition : offer.positions) {
			SalePosition salePosition = new SalePosition();
			// The account is assigned before setOrder because setOrder fills in the default
			// revenue account only when account is still null.
			salePosition.account = offerPosition.getAccount();
			salePosition.setOrder(sale);
			salePosition.copy(offerPosition);
			sale.positions.add(salePosition);
		}
		return sale;
	}

	/**
	 * Applies the same reduction factor to every position; see SalePosition.updateValue for how
	 * each value is derived.
	 */
	@Override
	protected void updatePositionValues(BigDecimal reductionFactor) {
		positions.forEach(p -> p.updateValue(reductionFactor));
	}

	public void removeEmptyPosition() {
		// Only a project sale whose single position is an article without text loses it, leaving
		// no positions; any other case is left as it is.
		if (saleType == SaleType.project && positions.size() == 1) {
			SalePosition salePosition = positions.get(0);
			if (salePosition.type == Position.PositionType.article && EmptyObjects.isEmpty(salePosition.text)) {
				positions.clear();
			}
		}
	}

	/**
	 * Expands each bundle article into part positions placed directly after it. Example: [bundle B
	 * with parts P1 and P2, article X]; at i=0 P1 is inserted at 1 and P2 at 2, i becomes 2, and
	 * the loop continues with X at 3. A bundle already followed by parts is skipped past them, so
	 * calling this again adds no duplicates.
	 */
	public void addBundlePartPositions() {
		for (int i = 0; i < positions.size(); i++) {
			SalePosition position = positions.get(i);

			if (position.type == Position.PositionType.articlePart) {
				// Part positions without a preceding bundle are removed
				positions.remove(position);
				// Removing shifts the next position into index i, and the decrement makes the loop
				// visit it.
				i--;
			} else if (position.getArticle() != null) {
				Article article = position.getArticle().getArticle();
				boolean isBundle = article.isBundle();
				if (isBundle) {
					boolean partsAlreadyExist = false;
					int j = i + 1;
					while (j < positions.size() && positions.get(j).type == Position.PositionType.articlePart) {
						j++;
						partsAlreadyExist = true;
					}
					if (partsAlreadyExist) {
						// continue after the last existing part
						i = j - 1;
					} else {
						for (int k = 0; k < article.parts.size(); k++) {
							ArticlePart part = article.parts.get(k);
		
							// The clone starts with the bundle position's other fields, such as
							// its account, and then the article, type, price and quantity are
							// overwritten.
							SalePosition newPosition = CloneHelper.clone(position);
							newPosition.sale = this;
							Article partArticle = ViewUtils.viewed(part.part);
							newPosition.setArticle(partArticle, part.qty);
							newPosition.type = Position.PositionType.articlePart;
							newPosition.price = null;
							// The part quantity comes from the article definition and is not
							// multiplied by the bundle position's quantity.
							newPosition.qty = part.qty;
							if (partArticle.articleBase.isArticle()) {
								// use order to get stock info
								newPosition.availableQty = Backend.execute(new OrderEditor.StockAvailableTransaction(newPosition.article, position.getOrder()), true);
							}
							// Inserting at i+k+1 keeps the parts in the article's order right
							// behind the bundle.
							positions.add(i + k + 1, newPosition);
						}
	
						// Skips over the positions just inserted so they are not processed as
						// ordinary positions.
						i += article.parts.size();
					}
				}
			}

		}
	}

	// Actions
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new SaleConfirmationCreator());
		actions.add(new ProcessSaleDeliveryAction());
		actions.add(new InvoiceCreator());
		actions.add(new PaymentEditor());
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		// A return is offered only for closed sales. A delivery sale enables it only with exactly
		// one related delivery that is closed, a direct sale follows the normal enabling, and any
		// other type stays disabled.
		if (status == SaleStatus.closed) {
			actions.add(new ReturnCreator() {
				@Override
				public void setEnabled(boolean enabled) {
					if (saleType == SaleType.delivery) {
						List<OrderView> relatedOrders = getRelatedOrders();
						List<OrderView> deliveries = relatedOrders.stream().filter(o -> o.orderType == OrderView.OrderType.Delivery).toList();
						super.setEnabled(deliveries.size() == 1 && deliveries.get(0).status == OrderStatus.closed);
					} else if (saleType == SaleType.direct) {
						super.setEnabled(enabled);
					} else { 
					    super.setEnabled(false);
					}
				}
			});
		}
		
		// Cancel is offered for any status except draft and cancelled, while only drafts may be
		// deleted.
		if (status != SaleStatus.draft && status != SaleStatus.cancelled) {
			actions.add(new SaleCancelAction());
		} else if (status == SaleStatus.draft) {
			actions.add(new OrderBase.OrderDeleteAction());
		}
	}
	
	@Override
	public SaleEditor createEditor() {
		return new SaleEditor();
	}
	
	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Three backend calls append deliveries, then invoices, then emails, in that order.
		relatedOrders.addAll(Backend.execute(new OrderLoader(Delivery.class, this)));
		relatedOrders.addAll(Backend.execute(new OrderLoader(Invoice.class, this)));
		relatedOrders.addAll(Backend.execute(new EmailLoader(this)));
	}
	
	public void loadProgress() {
		// Progress is fetched in one backend call and matched by position id; positions without a
		// matching entry keep their current delivered and invoiced quantities.
		List<PositionQtyView> salePositionProgresses = Backend.execute(new SalePositionProgressLoader(this));
		for (SalePosition position : positions) {
			Optional<PositionQtyView> progressOptional = salePositionProgresses.stream().filter(p -> p.positionId.equals(position.id)).findFirst();
			progressOptional.ifPresent(progress -> {
				position.qtyDelivered = progress.qtyDelivered;
				position.qtyInvoiced = progress.qtyInvoiced;
			});
		}
	}
	
	/**
	 * The choices are always all liquid accounts. The first cash account is preselected for
	 * checkout and the first bank account for invoice; other payment types, or an empty preferred
	 * list, get no preselection.
	 */
	public static Selection<Account> getAccountSelection(Person.PaymentType paymentType) {
		List<Account> accounts = Account.get().liquide();
		
		List<Account> preferredAccounts = null;
		if (paymentType == Person.PaymentType.checkout) {
			preferredAccounts = Account.get().cashAccounts(); 
		} else if (paymentType == Person.PaymentType.invoice) {
			preferredAccounts = Account.get().bankAccounts(); 
		}
		
		Account firstAccount = preferredAccounts == null || preferredAccounts.isEmpty() ? null : preferredAccounts.get(0);
		
		return new Selection<>(firstAccount, accounts);
	}

	/**
	 * Small view carrying only id, number and date; the empty constructor is needed alongside the
	 * copying one.
	 */
	public static class SaleId implements View<Sale> {
		public Integer id;
		public String number;
		public LocalDate date;

		public SaleId() {
		}

		public SaleId(Sale order) {
			this.id = order.id;
			this.number = order.number;
			this.date = order.date;
		}
	}
	
	@Deprecated
	public static class SaleConfirmAction extends OrderBasePage.OrderAction<Sale> {
		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.draft;
		}

		@Override
		public void run() {
			Sale sale = getSelectedObject();
			sale.status = SaleStatus.open;
			sale = Backend.execute(new SaleEditor.SaleEditorTransaction(sale));
			getFinishedListener().accept(sale);
		}
	}

	/**
	 * Offered only for open sales; the state change itself runs in the backend transaction.
	 */
	public static class SaleCancelAction extends OrderBasePage.OrderAction<Sale> {
		@Override
		public void run() {
			Sale sale = Backend.execute(new SaleCancelTransaction(getSelectedObject()));
			getFinishedListener().accept(sale);
		}

		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.open;
		}

		public record SaleCancelTransaction(Sale sale) implements Transaction<Sale> {
			@Override
			public Sale execute() {
				// Reads the stored sale instead of trusting the passed copy. An already cancelled
				// sale is returned unchanged, so repeating the call is harmless; any status other
				// than open is rejected.
				Sale sale = repository().read(Sale.class, this.sale.id);
				if (sale.status == SaleStatus.cancelled) {
					return sale;
				}
				if (sale.status != Sale.SaleStatus.open) {
					throw new IllegalStateException("Verkauf muss Status 'offen' haben, nicht: " + sale.status);
				}
				
				// Only open deliveries are cancelled; deliveries in any other status are left
				// untouched.
				List<Delivery> openDeliveries = repository().find(Delivery.class, By.field(Delivery.$.sale, sale).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open)));
				for (Delivery delivery : openDeliveries) {
					delivery.status = Delivery.DeliveryStatus.cancelled;
					repository().update(delivery);
				}

				sale.status = SaleStatus.cancelled;
				repository().update(sale);
				// Reads the sale again so the caller gets the stored state after the update.
				return repository().read(Sale.class, this.sale.id);
			}
		}

	}
	
	public static class ProcessSaleDeliveryAction extends OrderBasePage.OrderAction<Sale> {

		@Override
		public void run() {
			// The editor reports the processed delivery, and the listener receives the sale
			// attached to it.
			new ProcessSaleDeliveryEditor(getSelectedObject()).run(delivery -> {
				getFinishedListener().accept(delivery.sale);
			});
		}

		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.open || status == OrderStatus.processing || status == OrderStatus.partly;
		}

		@Override
		protected void updateEnabled(Object object) {
			// Both a full Sale and an OrderView row are accepted; anything that is not a
			// delivery-type sale is disabled whatever its status.
			if (object instanceof Sale sale && sale.saleType == SaleType.delivery
					|| object instanceof OrderView orderView && orderView.saleType == SaleType.delivery) {
				super.updateEnabled(object);
			} else {
				super.setEnabled(false);
			}
		}
	}
}
