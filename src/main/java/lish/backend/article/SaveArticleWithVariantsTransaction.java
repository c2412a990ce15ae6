package lish.backend.article;

import lish.backend.stock.StockTrxTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.stock.StockQty;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

/**
 * Saves one article base and all its variant articles together, then returns the view reloaded
 * from the first article's id. The articles list must not be empty.
 */
public class SaveArticleWithVariantsTransaction implements Transaction<ArticleView> {
	private static final long serialVersionUID = 1L;

	private final ArticleView articleView;

	public SaveArticleWithVariantsTransaction(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	public ArticleView execute() {
		articleView.copyValuesFromPrototypes();
		// this call has only one main articleBase but may have several articles.
		if (articleView.articleBase.id == null) {
			articleView.articleBase.id = (Integer) repository().insert(articleView.articleBase);
		} else {
			repository().update(articleView.articleBase);
		}

		for (Article article : articleView.articles) {
			article.articleBase = articleView.articleBase;
			
			Integer id = article.id; // save the id because a later call to insert(...) will set article.id
			// A negative id marks an article that is not stored yet. The id must not be null here,
			// because unboxing it would throw.
			boolean idWasTemporary = (id < 0);
			if (idWasTemporary) {
				// a new article has a negative id so we have to insert it
				article.id = (Integer) insert(article);
			} else {
				Article existingArticle = read(Article.class, article.id);
				
				// Audit fields are cleared on both sides so that only real data changes make
				// EqualsHelper see a difference.
				article.lastUpdate = null;
				existingArticle.lastUpdate = null;
				article.lastChangeUser = null;
				existingArticle.lastChangeUser = null;

				existingArticle.articleBase.lastUpdate = null;
				article.articleBase.lastUpdate = null;
				existingArticle.articleBase.lastChangeUser = null;
				article.articleBase.lastChangeUser = null;

				// copy the changable values
				existingArticle.stockQty = article.stockQty;
				// Quantities alone never trigger an article update; stock changes are booked as
				// stock transactions below.
				existingArticle.packageQty = article.packageQty;

				if (!EqualsHelper.equals(existingArticle, article)) {
					repository().update(article);
				}
			}
			// the article id has changed: update the references of the other articles
			if (idWasTemporary) {
				// Other articles may still point at the temporary negative id as their prototype
				// or first part, so they are switched to the stored id. Only the first part is
				// checked.
				articleView.articles.forEach(a -> {
					if (a.prototype != null && a.prototype.id.equals(id)) {
						a.prototype.id = article.id;
					}
					if (!a.parts.isEmpty() && a.parts.get(0).part.id.equals(id)) {
						a.parts.get(0).part.id = article.id;
					}
				});
			}
			
			// check the stock quantities
			if ((article.stockQty != null) && (article.stockQty.stockQtys != null)) {
				// A quantity whose stored qty is unchanged is skipped. New entries (null id) and
				// changed ones are booked as a transaction from and to this article.
				for (StockQty stockQty : article.stockQty.stockQtys) {
					if (stockQty.id != null) {
						StockQty existingStockQty = repository().read(StockQty.class, stockQty.id);
						if (existingStockQty != null) {
							if (EqualsHelper.equals(existingStockQty.qty, stockQty.qty)) {
								continue;
							}
						}
					}
					StockTrxTransaction trx = StockTrxTransaction.from(stockQty);
					trx.fromArticle = trx.toArticle = Article.ArticleRef.of(article);
					trx.execute();
				}
			}
		}

		return new ArticleLoader(articleView.articles.get(0).id).execute().get(0);
	}

}
