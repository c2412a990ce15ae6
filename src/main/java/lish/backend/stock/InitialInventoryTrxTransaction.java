/*
 * Records an initial inventory for one article at one stock. It builds an inventory StockTrx going
 * from zero to qty, validates it and inserts it. It also inserts a matching StockQty row and sets
 * the article's qty column to qty directly by SQL. The no-argument execute delegates to the
 * overload with the transaction's SqlRepository, and the overload returns the inserted
 * transaction.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lish.model.article.Article;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class InitialInventoryTrxTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	public Article.ArticleRef article;

	@NotEmpty(zeroAllowed = true)
	public BigDecimal qty;

	@NotEmpty
	public Stock.StockRef stock;

	public ArticleCharge articleCharge;

	@Override
	public Void execute() {
		execute(sqlRepository());
		return null;
	}
	
	public StockTrx execute(SqlRepository sqlRepository) {
		StockTrx trx = new StockTrx();
		trx.type = StockTrxType.inventory;
		trx.fromArticle = article;
		trx.fromQty = BigDecimal.ZERO;
		trx.fromStock = stock;

		trx.articleCharge = articleCharge;

		trx.toArticle = article;
		trx.toQty = qty;
		trx.toStock = stock;
		// Both relevance flags are derived from the inventory type.
		trx.fromStockRelevant = trx.type.isFromStockRelevant();
		trx.toStockRelevant = trx.type.hasTo();
		
		final List<ValidationMessage> validationMessages = trx.validate();
		if (!validationMessages.isEmpty()) {
			// All messages are joined as "key: text, key: text" into one exception, and nothing
			// has been inserted at that point.
			throw new IllegalArgumentException(validationMessages.stream().map(a -> a.getKey() + ": " + a.getFormattedText()).collect(Collectors.joining(", ")));
		}

		sqlRepository.insert(trx);
		StockQty stockQty = new StockQty();
		stockQty.article = article;
		stockQty.stock = stock;
		stockQty.articleCharge = articleCharge;
		stockQty.qty = qty;
		// Each call inserts a new StockQty row.
		sqlRepository.insert(stockQty);
		
		// The article's qty is overwritten with this stock's quantity, not added to it.
		String sql = "UPDATE " + $(Article.class) + " SET " + $(Article.$.qty) + " =  ? WHERE id = ?";
        sqlRepository.execute(sql, qty, article.id);
        
        return trx;
	}
}
