/*
 * Shared status values that all order types map onto. Each type's own status enum has a fixed map
 * to these values, and MAPS picks that map by enum class. get turns a type-specific status into
 * the shared one, and set searches a map the other way. Every map shown is one-to-one, so the
 * reverse search is never ambiguous.
 */
package lish.model.order;

import java.util.Map;

import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.stock.Relocation;

public enum OrderStatus {
	draft, //
	/**
	 * No map here contains sent or notDone, so get never returns either, and passing either to set
	 * throws.
	 */
	sent, //
	accepted, //
	rejected, //
	cancelled, //
	replaced, //
	open, //
	partly, //
	closed, //
	paid, //
	processing, //
	avi, //
	notDone, //
	;

	public static final Map<Offer.OfferStatus, OrderStatus> MAP_OFFER_STATUS = Map.of(//
			Offer.OfferStatus.draft, draft, //
			Offer.OfferStatus.open, open, //
			Offer.OfferStatus.accepted, accepted, //
			Offer.OfferStatus.rejected, rejected, //
			Offer.OfferStatus.replaced, replaced, //
			Offer.OfferStatus.cancelled, cancelled//
	);

	public static final Map<Sale.SaleStatus, OrderStatus> MAP_SALE_STATUS = Map.of(//
			Sale.SaleStatus.draft, draft, //
			Sale.SaleStatus.open, open, //
			Sale.SaleStatus.processing, processing, //
			Sale.SaleStatus.partly, partly, //
			Sale.SaleStatus.closed, closed, //
			Sale.SaleStatus.cancelled, cancelled//
	);

	public static final Map<Invoice.InvoiceStatus, OrderStatus> MAP_INVOICE_STATUS = Map.of(//
			Invoice.InvoiceStatus.open, open, //
			Invoice.InvoiceStatus.paid, paid, //
			Invoice.InvoiceStatus.partly, partly, //
			Invoice.InvoiceStatus.cancelled, cancelled//
	);

	public static final Map<Purchase.PurchaseStatus, OrderStatus> MAP_PURCHASE_STATUS = Map.of(//
			Purchase.PurchaseStatus.draft, draft, //
			Purchase.PurchaseStatus.open, open, //
			Purchase.PurchaseStatus.partly, partly, //
			Purchase.PurchaseStatus.closed, closed, //
			Purchase.PurchaseStatus.rejected, rejected, //
			Purchase.PurchaseStatus.cancelled, cancelled//
	);

	public static final Map<Delivery.DeliveryStatus, OrderStatus> MAP_DELIVERY_STATUS = Map.of(//
			Delivery.DeliveryStatus.draft, draft, //
			Delivery.DeliveryStatus.open, open, //
			Delivery.DeliveryStatus.processing, processing, //
			Delivery.DeliveryStatus.closed, closed, //
			Delivery.DeliveryStatus.cancelled, cancelled//
	);

	public static final Map<Intake.IntakeStatus, OrderStatus> MAP_INTAKE_STATUS = Map.of(//
			Intake.IntakeStatus.open, open, //
			Intake.IntakeStatus.avi, avi, //
			Intake.IntakeStatus.closed, closed, //
			Intake.IntakeStatus.cancelled, cancelled//
	);
	public static final Map<Relocation.RelocationStatus, OrderStatus> MAP_RELOCATION_STATUS = Map.of(//
			Relocation.RelocationStatus.open, open, //
			Relocation.RelocationStatus.processing, processing, //
			Relocation.RelocationStatus.closed, closed//
	);

	public static final Map<Reminder.ReminderStatus, OrderStatus> MAP_REMINDER_STATUS = Map.of(//
			Reminder.ReminderStatus.draft, draft, //
			Reminder.ReminderStatus.open, open, //
			Reminder.ReminderStatus.replaced, replaced, //
			Reminder.ReminderStatus.paid, paid, //
			Reminder.ReminderStatus.cancelled, cancelled//
	);

	/**
	 * Keyed by enum class so get can find the right map from the status object alone; there are
	 * eight entries, within the ten pairs Map.of accepts.
	 */
	public static final Map<Class<? extends Enum<?>>, Map<? extends Enum<?>, OrderStatus>> MAPS = Map.of(//
			Offer.OfferStatus.class, MAP_OFFER_STATUS, //
			Sale.SaleStatus.class, MAP_SALE_STATUS, //
			Invoice.InvoiceStatus.class, MAP_INVOICE_STATUS, //
			Purchase.PurchaseStatus.class, MAP_PURCHASE_STATUS, //
			Delivery.DeliveryStatus.class, MAP_DELIVERY_STATUS, //
			Intake.IntakeStatus.class, MAP_INTAKE_STATUS, //
			Relocation.RelocationStatus.class, MAP_RELOCATION_STATUS, //
			Reminder.ReminderStatus.class, MAP_REMINDER_STATUS//
	);

	/**
	 * status must be a value of one of the eight mapped enum classes; null gives null.
	 */
	public static OrderStatus get(Object status) {
		if (status != null) {
			return MAPS.get(status.getClass()).get(status);
		} else {
			return null;
		}
	}

	/**
	 * Returns the first key that maps to status. For example, partly with MAP_SALE_STATUS gives
	 * Sale.SaleStatus.partly, while paid with MAP_SALE_STATUS throws
	 * IllegalArgumentException("paid"). A null status gives null.
	 */
	public static <T> T set(OrderStatus status, Map<T, OrderStatus> map) {
		if (status != null) {
			for (Map.Entry<T, OrderStatus> entry : map.entrySet()) {
				if (entry.getValue() == status) {
					return entry.getKey();
				}
			}
			throw new IllegalArgumentException(status.name());
		} else {
			return null;
		}
	}

	/**
	 * Compares by reference, which works for enum constants; a mismatch throws with the object
	 * name, the expected status and the actual one.
	 */
	public static void assertStatus(String objectName, Object expectedStatus, Object status) {
		if (status != expectedStatus) {
			throw new IllegalArgumentException(objectName + " müssen Status " + expectedStatus + " haben, nicht: " + status);
		}
	}

	/**
	 * Returns a fixed set of the type's own statuses. Bill shares Invoice.InvoiceStatus with
	 * Invoice. Any other class, including Relocation, throws IllegalArgumentException with its
	 * simple name.
	 */
	public static Object[] getNotDoneStatusArray(Class<? extends OrderBase<?, ?>> clazz) {
		if (clazz == Offer.class) {
			return new Object[] { Offer.OfferStatus.accepted, Offer.OfferStatus.rejected, Offer.OfferStatus.replaced, Offer.OfferStatus.cancelled };
		} else if (clazz == Sale.class) {
			return new Object[] { Sale.SaleStatus.closed, Sale.SaleStatus.cancelled };
		} else if (clazz == Invoice.class || clazz == Bill.class) {
			return new Object[] { Invoice.InvoiceStatus.paid, Invoice.InvoiceStatus.cancelled };
		} else if (clazz == Purchase.class) {
			return new Object[] { Purchase.PurchaseStatus.rejected, Purchase.PurchaseStatus.closed, Purchase.PurchaseStatus.cancelled };
		} else if (clazz == Delivery.class) {
			return new Object[] { Delivery.DeliveryStatus.draft, Delivery.DeliveryStatus.closed, Delivery.DeliveryStatus.cancelled };
		} else if (clazz == Intake.class) {
			return new Object[] { Intake.IntakeStatus.closed };
		} else if (clazz == Reminder.class) {
			return new Object[] { Reminder.ReminderStatus.cancelled, Reminder.ReminderStatus.paid, Reminder.ReminderStatus.replaced };
		} else {
			throw new IllegalArgumentException(clazz.getSimpleName());
		}
	}

}
