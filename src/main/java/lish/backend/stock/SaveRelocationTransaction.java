/*
 * Saves a relocation through SaveOrderTransaction. When its status is closed, it also books one
 * relocation stock transaction per position. Each one moves the position's qty of its article and
 * charge from fromStock to toStock. Relocations in any other status are only saved.
 */
package lish.backend.stock;

import lish.backend.order.SaveOrderTransaction;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.StockTrxType;

public class SaveRelocationTransaction extends SaveOrderTransaction<Relocation, RelocationPosition> {
	private static final long serialVersionUID = 1L;

	public SaveRelocationTransaction(Relocation relocation) {
		super(relocation);
	}
	
	@Override
	protected Relocation postProcess(Relocation relocation, Object id) {
		// Each position books the same article and quantity on both sides, so stock changes place
		// without conversion.
		if (relocation.status == Relocation.RelocationStatus.closed) {
			for (RelocationPosition relocationPosition : relocation.positions) {
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.relocation;
				stockTrxTransaction.fromArticle = relocationPosition.article;
				stockTrxTransaction.fromQty = relocationPosition.qty;
				stockTrxTransaction.fromStock = relocationPosition.fromStock;
				stockTrxTransaction.articleCharge = relocationPosition.articleCharge;
				stockTrxTransaction.toArticle = relocationPosition.article;
				stockTrxTransaction.toQty = relocationPosition.qty;
				stockTrxTransaction.toStock = relocationPosition.toStock;
				stockTrxTransaction.relocationPosition = relocationPosition;
				stockTrxTransaction.execute();
			}
		}
		// Passes the inherited dbo to the base postProcess, not the relocation parameter.
		return super.postProcess(dbo, id);
	}

}
