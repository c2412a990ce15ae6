/*
 * Prepares an order-like document before the parent transaction stores it, by filling in derived
 * values and a document number. Orders get their total including VAT, and invoice positions get
 * their values recalculated. A Bill also numbers each purchase it references. Numbering touches
 * only unsaved documents and keeps drawing numbers until one is unused in the document's own
 * table. checkQuery prepares a status check on the stored row, which check applies once a subclass
 * supplies the allowed statuses.
 */
package lish.backend.order;

import java.util.Collection;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.PositionBase;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.util.IdUtils;

/**
 * Speicher-Transaktion für Order.
 * 
 * - Setzen der Nummer
 * - Berechnen und Setzen der Summe
 *
 * @param <ORDER> Type des Dokument
 */
public class SaveOrderTransaction<ORDER extends OrderBase<ORDER, P>, P extends PositionBase<P, ORDER>> extends SaveDboTransaction<ORDER> {
	private static final long serialVersionUID = 1L;

	public SaveOrderTransaction(ORDER order) {
		super(order);
	}

	/**
	 * Returning null turns off the status test in check; a subclass can return the allowed
	 * statuses to enable it.
	 */
	protected Collection<? extends Enum<?>> getPreconditionStatus() {
		return null;
	}

	protected Collection<? extends Enum<?>> getPostconditionStatus() {
		return null;
	}

	@Override
	protected void preProcess(ORDER order) {
		if (order instanceof Order) {
			Order o = (Order) order;
			o.value = o.calcOrderValues().valueInclVat();
		}
		if (order instanceof Invoice) {
			Invoice invoice = (Invoice) order;
			invoice.positions.forEach(p -> p.value = p.calculateValue());
		}

		setNumber(order);

		if (order instanceof Bill) {
			Bill bill = (Bill) order;
			bill.purchases.forEach(billPurchase -> setNumber(billPurchase.purchase));
		}
	}

	/**
	 * Only new documents (id null) are numbered. A preset number is kept if it is free. A null
	 * number, NUMBER_UNSET, or a number already stored for the same class leads to drawing from
	 * the sequence of the class's NumberType, repeated until a free number comes up.
	 */
	private void setNumber(OrderBase<?, ?> order) {
		if (order.id == null) {
			if (order.number == null || order.number.equals(OrderBase.NUMBER_UNSET) || !numberAvailable(order)) {
				do {
					Numbering.NumberType numberType = Numbering.NumberType.valueOf(order.getClass());
					order.number = new NextNumberTransaction(numberType).execute();
				} while (!numberAvailable(order));
			}
		}
	}

	/**
	 * A number is free when no row of the same class holds it.
	 */
	private boolean numberAvailable(OrderBase<?, ?> order) {
		return count(order.getClass(), By.field(order.getKeys().number, order.number)) == 0;
	}

	@Override
	protected String checkQuery() {
		return "SELECT id, " + $(dbo$.lastUpdate) + ", " + $(dbo$.lastChangeUser) + ", " + $(dbo$.getStatusKey()) + " FROM " + $(dbo$.getClass()) + " WHERE id = ?";
	}

	@Override
	protected void check(ORDER dbo) {
		if (getPreconditionStatus() != null) {
			Object status = Keys.getProperty(dbo$.getStatusKey()).getValue(dbo);
			if (!getPreconditionStatus().contains(status)) {
				throw new RuntimeException("Unerlaubter Status " + status + " auf " + dbo.getClass().getSimpleName() + " mit id " + IdUtils.getId(dbo));
			}
		}
	}

}
