/*
 * Models a purchase order from a supplier with its own status set, which it maps to and from the
 * generic `OrderStatus` of the order framework. Which detail actions appear depends on the status:
 * draft orders can be deleted and non-draft, non-cancelled orders get a cancel action. The cancel
 * action runs a backend transaction that re-reads the purchase, accepts only open or already
 * cancelled ones, and cancels the purchase together with its open intakes. The related intakes and
 * bills are loaded through `OrderLoader`.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.frontend.finance.BillCreator;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderBasePage;
import lish.frontend.purchase.PurchaseConfirmationCreator;
import lish.frontend.purchase.PurchaseEditor;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;

public final class Purchase extends Order<Purchase, PurchasePosition> {
	public static final Purchase $ = Keys.of(Purchase.class);
	
	@NotEmpty
	public PurchaseStatus status;
	
	public PersonView supplier;

	@Override
	public Purchase getKeys() {
		return $;
	}

	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this)) {
			// On the key object this yields a method key, so the status can be referenced as a
			// property.
			return Keys.methodOf(this, "orderStatus");
		} else {
			// Translates the purchase-specific status into the generic order status.
			return OrderStatus.get(status);
		}
	}	
	
	@Override
	public void setOrderStatus(OrderStatus orderStatus) {
		// Reverse direction: the generic status is mapped back into a `PurchaseStatus` through the
		// purchase status map.
		status = OrderStatus.set(orderStatus, OrderStatus.MAP_PURCHASE_STATUS);
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public PurchasePosition getPositionKeys() {
		return PurchasePosition.$;
	}

	public static enum PurchaseStatus {
		draft,
		open,
		rejected,
		partly,
		closed,
		cancelled
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.SUPPLIER;
	}

	@Override
	public PersonView getPerson() {
		return supplier;
	}

	@Override
	public void setPerson(PersonView person) {
		this.supplier = person;
	}

	public static enum PurchaseType {
		delivery,
		direct
	}

	@Deprecated
	@Comment("Könnte sein dass das nicht mehr gebraucht wird, weil es einfach nur eine Art von Einkauf gibt")
	public PurchaseType purchaseType = PurchaseType.delivery;
	
	public Stock.StockRef toStock;
	
	public Boolean closed;
	public LocalDate dateClosedAccounting;
	
	@Size(255)
	public String purchaseReference;
	public LocalDate dateSentSupplier;
	public LocalDate dateProposedDelivery;
	
	/**
	 * Transient, so it is not stored; it is shown only when the status is `closed`.
	 */
	@Visible("isClosed")
	public transient Stock stock;
	
	/**
	 * Transient list, filled at runtime rather than persisted with the purchase.
	 */
	public transient List<Intake> intakes;

	public boolean isClosed() {
		return status == PurchaseStatus.closed;
	}

	@Override
	public void init() {
		super.init();
		// Runs after the base initialisation so a new purchase starts with a value of zero.
		this.value = BigDecimal.ZERO;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new PurchaseConfirmationCreator());
		actions.add(new BillCreator(BillCreator.BillCreatorType.basedOnPurchase));
	}
	
	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		// Draft purchases are only deletable, cancelled ones get neither action, and every other
		// status gets the cancel action, which `accept` narrows further to open orders.
		if (status != PurchaseStatus.draft && status != PurchaseStatus.cancelled) {
			actions.add(new PurchaseCancelAction());
		} else if (status == PurchaseStatus.draft) {
			actions.add(new OrderBase.OrderDeleteAction());
		}
	}

	@Override
	public AbstractOrderEditor<?, ?> createEditor() {
		return new PurchaseEditor();
	}

	public static class PurchaseCancelAction extends OrderBasePage.OrderAction<Purchase> {
		@Override
		public void run() {
			Purchase purchase = Backend.execute(new PurchaseCancelTransaction(getSelectedObject()));
			getFinishedListener().accept(purchase);
		}
		
		@Override
		public boolean accept(OrderStatus status) {
			// Only orders whose generic status is open offer cancelling.
			return status == OrderStatus.open;
		}
		
		public static record PurchaseCancelTransaction(Purchase purchase) implements Transaction<Purchase> {
			
			@Override
			public Purchase execute() {
				// Reads the stored purchase again instead of trusting the selected object, so the
				// status checks see the current state.
				Purchase purchase = (Purchase) repository().read(Purchase.class, this.purchase.id);
				// Cancelling twice is harmless; an already cancelled purchase comes back
				// unchanged.
				if (purchase.status == PurchaseStatus.cancelled) {
					return purchase;
				}
				// Any status other than open or cancelled aborts the transaction with an
				// exception.
				if (purchase.status != PurchaseStatus.open) {
					throw new IllegalStateException("Einkauf muss Status 'offen' haben, nicht: " + purchase.status);
		        }
				// Only intakes of this purchase that are still open are cancelled; intakes in
				// other states keep their status.
				List<Intake> openIntakes = repository().find(Intake.class, By.field(Intake.$.purchase, purchase).and(By.field(Intake.$.status, Intake.IntakeStatus.open)));
				for (Intake intake : openIntakes) {
					intake.status = Intake.IntakeStatus.cancelled;
					repository().update(intake);
				}

				purchase.status = PurchaseStatus.cancelled;
				repository().update(purchase);
				// Reads again so the caller gets the state exactly as stored after both updates.
				return (Purchase) repository().read(Purchase.class, this.purchase.id);
			}
		}
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Intakes come first in the list, then bills.
		relatedOrders.addAll(Backend.execute(new OrderLoader(Intake.class, this)));
		relatedOrders.addAll(Backend.execute(new OrderLoader(Bill.class, this)));
	}

}
