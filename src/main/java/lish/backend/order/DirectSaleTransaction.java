/*
 * Saves a sale that goes straight to closed. It then takes the sold goods out of the stocks chosen
 * per position, records the given account on the sale, and creates an invoice when a payment type
 * is set. When an invoice is created, the returned sale is read back from the repository.
 */
package lish.backend.order;

import java.util.Collection;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.sale.InvoiceCreator;
import lish.model.finance.Account;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Selection;

public class DirectSaleTransaction extends SaveOrderTransaction<Sale, SalePosition> {
	private static final long serialVersionUID = 1L;
	private final List<Stock.StockRef> stockForPosition;
	private final Account account;

	public DirectSaleTransaction(Sale sale, Account account) {
		super(sale);
		// Reads the stock from each position's selection when the transaction is built. A position
		// with no selection or no selected value gets null, and so no stock booking.
		this.stockForPosition = sale.positions.stream().map(p -> p.stockQtySelection != null && p.stockQtySelection.selectedValue != null ? ((StockQty) p.stockQtySelection.selectedValue).stock : null).toList();
		this.account = account;
	}

	@Override
	protected Collection<Sale.SaleStatus> getPostconditionStatus() {
		return List.of(Sale.SaleStatus.closed);
	}

	@Override
	protected Sale postProcess(Sale sale, Object id) {
		sale = super.postProcess(sale, id);
		createStockTrxs(sale, stockForPosition);
		sale.account = new Selection(account);
		if (sale.paymentType != null) {
			new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
			// Re-read by id so the caller gets the sale as stored after the invoice transaction,
			// not the object held here.
			sale = (Sale) repository().read(Sale.class, sale.id);
		}
		return sale;
	}

	private void createStockTrxs(Sale sale, List<Stock.StockRef> stockForPosition) {
		for (int i = 0; i < sale.positions.size(); i++) {
			SalePosition salePosition = sale.positions.get(i);
			Stock.StockRef stock = stockForPosition.get(i);
			if (stock != null) {
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.sale;
				stockTrxTransaction.fromArticle = salePosition.article;
				stockTrxTransaction.fromQty = salePosition.qty;
				stockTrxTransaction.fromStock = stock;
				if (salePosition.specificId != null) {
					stockTrxTransaction.articleCharge = new ArticleCharge();
					stockTrxTransaction.articleCharge.id = salePosition.specificId;
				}
				stockTrxTransaction.salePosition = salePosition;
				stockTrxTransaction.execute();
			}
		}
	}
}
