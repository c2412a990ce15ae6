/*
 * Saves a purchase that goes straight to closed. In postProcess it then books the received goods
 * into stock, creates and saves a bill for the purchase, and books that bill into accounting. All
 * positions go into the purchase's target stock.
 */
package lish.backend.order;

import java.util.Collection;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

public class DirectPurchaseTransaction extends SaveOrderTransaction<Purchase, PurchasePosition> {
	private static final long serialVersionUID = 1L;
	private final boolean paid;
	/**
	 * Holds one target stock per position, matched by index. createStockTrxs reads it in step with
	 * the positions, so both lists must keep the same length and order.
	 */
	private final List<Stock.StockRef> stockForPosition;

	public DirectPurchaseTransaction(Purchase purchase, boolean paid) {
		super(purchase);
		this.paid = paid;
		this.stockForPosition = purchase.positions.stream().map(p -> purchase.toStock).toList();
	}

	@Override
	protected Collection<Purchase.PurchaseStatus> getPostconditionStatus() {
		return List.of(Purchase.PurchaseStatus.closed);
	}

	@Override
	protected Purchase postProcess(Purchase dbo, Object id) {
		Purchase purchase = super.postProcess(dbo, id);

		createStockTrxs(purchase, stockForPosition);

		Bill bill = createBill(purchase, paid);

		// The bill passed here is the one returned by the save, so the accounting step books the
		// stored bill.
		new AccountInvoiceTransaction<>(bill).execute();

		return purchase;
	}

	private void createStockTrxs(Purchase purchase, List<Stock.StockRef> stockForPosition) {
		for (int i = 0; i < purchase.positions.size(); i++) {
			PurchasePosition purchasePosition = purchase.positions.get(i);
			Stock.StockRef stock = stockForPosition.get(i);
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.purchase;
			stockTrxTransaction.toArticle = purchasePosition.article;
			stockTrxTransaction.toQty = purchasePosition.qty;
			stockTrxTransaction.toStock = stock;
			// A position with a specific id books into that article charge; without one, no charge
			// is set.
			if (purchasePosition.specificId != null) {
				stockTrxTransaction.articleCharge = new ArticleCharge();
				stockTrxTransaction.articleCharge.id = purchasePosition.specificId;
			}
			stockTrxTransaction.purchasePosition = purchasePosition;
			stockTrxTransaction.execute();
		}
	}

	/**
	 * Copies the purchase and each of its positions into a new bill, marks the bill paid or open,
	 * and returns it as saved by SaveOrderTransaction. Because it is public and static, it can be
	 * called without a purchase transaction.
	 */
	public static Bill createBill(Purchase purchase, boolean paid) {
		Bill bill = new Bill();
		bill.init();
		bill.from(purchase);
		bill.date = purchase.date;
		bill.status = paid ? Invoice.InvoiceStatus.paid : Invoice.InvoiceStatus.open;
		for (PurchasePosition purchasePosition : purchase.positions) {
			BillPosition billPosition = new BillPosition();
			billPosition.bill = bill;
			billPosition.copy(purchasePosition);
			bill.positions.add(billPosition);
		}
		bill.setPurchase(purchase);
		return new SaveOrderTransaction<Bill, BillPosition>(bill).execute();
	}
}
