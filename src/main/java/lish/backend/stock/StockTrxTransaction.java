/*
 * Records one stock movement as a StockTrx row and then recomputes the stored quantities it
 * affects. Callers fill the public fields (type, from and to article, quantity and stock, charge,
 * and the order position that matches the type) and call execute. execute copies the fields into a
 * StockTrx, links the order position, validates, inserts, then calls updateQty for each touched
 * stock/article/charge and updateArticleQty for each touched article. An inventory count first
 * switches earlier relevant rows for the same article, stock and charge to not relevant, so the
 * count becomes the new baseline. Balances are recomputed as the sum of relevant to-quantities
 * minus relevant from-quantities, never adjusted incrementally.
 */
package lish.backend.stock;

import static java.lang.String.format;
import static java.math.BigDecimal.ZERO;
import static lish.model.stock.StockTrxType.*;
import static org.minimalj.util.EqualsHelper.equalsById;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lish.backend.order.SaveOrderTransaction;
import lish.model.article.Article;
import lish.model.article.Article.ArticleRef;
import lish.model.order.Position;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;
import lish.repository.LisheaneRepository;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class StockTrxTransaction implements Transaction<StockTrx> {
	private static final long serialVersionUID = 1L;

	// Eigenschaften für StockTrx	
	@NotEmpty
	public StockTrxType type;
    public ArticleRef fromArticle;
	public BigDecimal fromQty;
	public StockRef fromStock;
	public ArticleCharge articleCharge;
    public ArticleRef toArticle;
	public BigDecimal toQty;
	public StockRef toStock;

	public IntakePosition intakePosition;
	public DeliveryPosition deliveryPosition;
	public RelocationPosition relocationPosition;
	public SalePosition salePosition;
	public PurchasePosition purchasePosition;
    public Sale project; // bei Verbrauch oder Lieferung wird dem Projekt eine Position hinzugefügt und als orderPosition eingetragen
	
    /**
     * Builds an inventory transaction that restates one StockQty. From and to name the same stock
     * and article, fromQty is zero and toQty is the recorded quantity, so executing it makes that
     * quantity the new baseline.
     */
    public static StockTrxTransaction from(StockQty stockQty) {
    	StockTrxTransaction trx = new StockTrxTransaction();

    	trx.type = inventory;
		trx.fromStock = trx.toStock = stockQty.stock;
		trx.fromArticle = trx.toArticle = stockQty.article;
		trx.articleCharge = stockQty.articleCharge;
		trx.fromQty = ZERO;
		trx.toQty = stockQty.qty;
    	
    	return trx;
    }

	public static String name(Object key) {
	    return Keys.getProperty(key).getName();
	}

	@Override
	public StockTrx execute() {
		StockTrx trx = new StockTrx();
		
		trx.type = type;
		
		trx.fromArticle = fromArticle;
		trx.fromQty = fromQty;
		trx.fromStock = fromStock;
		
		trx.articleCharge = articleCharge;

		trx.toArticle = toArticle;
		trx.toQty = toQty;
		trx.toStock = toStock;

		// These flags decide whether the row is counted by the sums in updateQty and
		// updateArticleQty. They follow from the type, not from the caller.
		trx.fromStockRelevant = trx.type.isFromStockRelevant();
		trx.toStockRelevant = trx.type.hasTo();
		
		// Only the position field that matches the type is read. Types not listed here, such as
		// consumation or inventory, leave orderPosition unset at this point.
		if (type == intake) {
			trx.orderPosition = intakePosition != null ? intakePosition.id : null;
		} else if (type == purchase) {
			trx.orderPosition = purchasePosition != null ? purchasePosition.id : null;
		} else if (type == delivery || type == picking){
			trx.orderPosition = deliveryPosition != null ? deliveryPosition.id : null;
		} else if (type == sale){
			trx.orderPosition = salePosition != null ? salePosition.id : null;
		} else if (type == relocation){
			trx.orderPosition = relocationPosition != null ? relocationPosition.id : null;
		}

		
		// For consumation or delivery with a project, a new sale position is saved on the project,
		// and its id replaces any delivery position set above.
		if ((type == consumation || type == delivery) && project != null) {
			trx.orderPosition = addPosition(project, fromArticle, fromQty, articleCharge).id;
		}
		
		List<ValidationMessage> validationMessages = trx.validate();
		if (!validationMessages.isEmpty()) {
			// All messages are joined into one exception text, for example "key1: text1, key2:
			// text2".
			throw new IllegalArgumentException(validationMessages.stream().map(a -> a.getKey() + ": " + a.getFormattedText()).collect(Collectors.joining(", ")));
		}

		if (trx.type == inventory) {
			executeInventory(trx);
		} else {
			// The row must be inserted before updateQty, because the balances are summed from
			// persisted rows and the new movement has to be among them.
			trx.id = (Long) repository().insert(trx);
			if (trx.toStock != null) {
				updateQty(trx.toStock, trx.toArticle, trx.articleCharge);
			}
			if (trx.fromStock != null) {
				updateQty(trx.fromStock, trx.fromArticle, trx.articleCharge);
			}
		}

		if (fromArticle != null) {
			updateArticleQty(fromArticle);
		}
		// When both sides name the same article by id, as in an inventory count, the article total
		// is recomputed only once.
		if (toArticle != null && !equalsById(fromArticle, toArticle)) {
			updateArticleQty(toArticle);
		}
		
		return trx;
	}
	
	/**
	 * The order matters. The new row is itself to-relevant, so inserting it before the switch-off
	 * would make the update below clear it as well.
	 */
	void executeInventory(StockTrx trx) {
		// vorherige Bestandsmeldungen nicht mehr beachten
		setPreviousTrxToNotStockRelevant(trx.toArticle, trx.toStock, trx.articleCharge);
		trx.id = (Long) repository().insert(trx);
		updateQty(trx.toStock, trx.toArticle, trx.articleCharge);
	}
	
	/**
	 * Both directions are switched off; otherwise earlier outgoing movements from this stock would
	 * still be subtracted from the new count. SQL repositories get two bulk UPDATEs, and other
	 * repositories find and update the matching rows one by one.
	 */
	void setPreviousTrxToNotStockRelevant(ArticleRef article, StockRef stock, ArticleCharge articleCharge) {
		if (repository() instanceof SqlRepository) {
			SqlRepository sqlRepository = (SqlRepository) repository();
			
			// The first value is the new flag, the second the flag to match, then article id and
			// stock id. The charge id is added only when there is a charge, because the IS NULL
			// branch has no placeholder.
			Serializable[] parameters = articleCharge != null ?
					new Serializable[] { false, true, article.id, stock.id, articleCharge.id }
					: new Serializable[] { false, true, article.id, stock.id };
					
			String sql = "UPDATE " + $(StockTrx.class) + " SET %s = ? WHERE %s = ? AND %s = ? AND %s = ? AND %s %s";
			// With a charge the statement ends in "AND <articleCharge column> = ?", and without
			// one in "AND <articleCharge column> IS NULL", so uncharged stock is matched
			// explicitly.
			sql = format(sql, $(StockTrx.$.toStockRelevant), $(StockTrx.$.toStockRelevant), $(StockTrx.$.toArticle), $(StockTrx.$.toStock), $(StockTrx.$.articleCharge), (articleCharge != null ? "= ?" : "IS NULL"));
			sqlRepository.execute(sql, parameters);

			sql = "UPDATE " + $(StockTrx.class) + " SET %s = ? WHERE %s = ? AND %s = ? AND %s = ? AND %s %s";
			sql = format(sql, $(StockTrx.$.fromStockRelevant), $(StockTrx.$.fromStockRelevant), $(StockTrx.$.fromArticle), $(StockTrx.$.fromStock), $(StockTrx.$.articleCharge), (articleCharge != null ? "= ?" : "IS NULL"));
			sqlRepository.execute(sql, parameters);
		} else {
			List<StockTrx> stockTrxs = repository().find(StockTrx.class,
					By.field(StockTrx.$.toStockRelevant, true)
					.and(By.field(StockTrx.$.toArticle.id, article.id))
					.and(By.field(StockTrx.$.toStock.id, stock.id))
					.and(By.field(StockTrx.$.articleCharge.id, articleCharge != null ? articleCharge.id : null)));
			stockTrxs.forEach(s -> { s.toStockRelevant = false; repository().update(s); });
			
			stockTrxs = repository().find(StockTrx.class,
					By.field(StockTrx.$.fromStockRelevant, true)
					.and(By.field(StockTrx.$.fromArticle.id, article.id))
					.and(By.field(StockTrx.$.fromStock.id, stock.id))
					.and(By.field(StockTrx.$.articleCharge.id, articleCharge != null ? articleCharge.id : null)));
			stockTrxs.forEach(s -> { s.fromStockRelevant = false; repository().update(s); });
		}
	}
	
	/**
	 * Example: relevant to-quantities 10 and 5 and a from-quantity of 3 give qty 12. A zero result
	 * deletes the StockQty or creates none, so this method never leaves a zero balance. Negative
	 * results are stored as they are.
	 */
	void updateQty(StockRef stock, ArticleRef article, ArticleCharge articleCharge) {
		BigDecimal sumToQty = LisheaneRepository.sum(StockTrx.$.toQty, By.field(StockTrx.$.toStockRelevant, true).and(By.field(StockTrx.$.toArticle.id, article.id)).and(By.field(StockTrx.$.toStock.id, stock.id)).and(By.field(StockTrx.$.articleCharge.id, articleCharge != null ? articleCharge.id : null)));
		BigDecimal sumFromQty = LisheaneRepository.sum(StockTrx.$.fromQty, By.field(StockTrx.$.fromStockRelevant, true).and(By.field(StockTrx.$.fromArticle.id, article.id)).and(By.field(StockTrx.$.fromStock.id, stock.id)).and(By.field(StockTrx.$.articleCharge.id, articleCharge != null ? articleCharge.id : null)));
		BigDecimal qty = sumToQty.subtract(sumFromQty);
		boolean qtyZero = qty.signum() == 0;
		
		List<StockQty> stockyQtyList = repository().find(StockQty.class, By.field(StockQty.$.stock, stock).and(By.field(StockQty.$.article, article).and(By.field(StockQty.$.articleCharge, articleCharge))));
		if (!stockyQtyList.isEmpty()) {
			// Only the first StockQty matching stock, article and charge is updated or deleted.
			StockQty stockQty = stockyQtyList.get(0);
			if (!qtyZero) {
				stockQty.qty = qty;
				repository().update(stockQty);
			} else {
				repository().delete(stockQty);
			}
		} else if (!qtyZero) {
			StockQty stockQty = new StockQty();
			stockQty.article = article;
			stockQty.stock = stock;
			stockQty.articleCharge = articleCharge;
			stockQty.qty = qty;
			repository().insert(stockQty);
		}
	}

	/**
	 * Totals the article over all stocks and charges. On SQL repositories only the qty column is
	 * written. Otherwise the whole Article is read, changed and updated.
	 */
	void updateArticleQty(ArticleRef articleRef) {
		BigDecimal sumToQty = LisheaneRepository.sum(StockTrx.$.toQty, By.field(StockTrx.$.toStockRelevant, true).and(By.field(StockTrx.$.toArticle.id, articleRef.id)));
		BigDecimal sumFromQty = LisheaneRepository.sum(StockTrx.$.fromQty, By.field(StockTrx.$.fromStockRelevant, true).and(By.field(StockTrx.$.fromArticle.id, articleRef.id)));
		BigDecimal qty = sumToQty.subtract(sumFromQty);

		if (repository() instanceof SqlRepository) {
			SqlRepository sqlRepository = (SqlRepository) repository();
			sqlRepository.execute("UPDATE " + $(Article.class) + " SET " + $(Article.$.qty) + " =  ? WHERE id = ?", new Serializable[] {qty, articleRef.id});
		} else {
			Article article = repository().read(Article.class, articleRef.id);
			article.qty = qty;
			repository().update(article);
		}
	}

	/**
	 * Rereads the sale so that its positions are current. It appends a position whose quantity is
	 * marked done, with the charge id as specificId, and saves the order through
	 * SaveOrderTransaction. It then rereads the sale and returns the last position, expecting the
	 * saved position to be last and to carry its id.
	 */
	private SalePosition addPosition(Sale sale, ArticleRef articleRef, BigDecimal qty, ArticleCharge charge) {
		sale = repository().read(Sale.class, sale.id);
		
		SalePosition position = new SalePosition();
		position.sale = sale;
		Article article = repository().read(Article.class, articleRef.id);
		position.setArticle(article, qty);
		position.qtyDone = qty;
		position.specificId = charge != null ? charge.id : null;
		Position.addPosition(sale.positions, position);
		
		new SaveOrderTransaction<>(sale).execute();
		
		sale = repository().read(Sale.class, sale.id);

		return sale.positions.get(sale.positions.size()-1);
	}

}
