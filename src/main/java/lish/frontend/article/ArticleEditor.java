/*
 * Opens an existing article for editing, together with its base record and all variants that share
 * that base, and saves them as a group through SaveArticleWithVariantsTransaction. createObject
 * works on a clone of the selected view. It reloads the base and the variants from the backend,
 * then adds a stock total for each variant and one image list shared by all of them.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleImage;
import lish.model.article.ArticleView;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

public class ArticleEditor extends Editor.ObjectEditor<ArticleView> {

	public ArticleEditor() {
	}
	
	public ArticleEditor(ArticleView selectedObject) {
		// Sets the given view as the selected object, which createObject and createForm both read.
		selectionChanged(selectedObject);
	}
	
	@Override
	protected ArticleView createObject() {
		ArticleView articleView = CloneHelper.clone(getSelectedObject());
		articleView.articleBase = Backend.read(ArticleBase.class, articleView.articleBaseId);
		// The clone's variant and image lists are rebuilt from the backend instead of being kept.
		articleView.articles.clear();
		articleView.images = new ArrayList<>();
		List<Article> allArticles = Backend.find(Article.class, By.field(Article.$.articleBase, articleView.articleBase));
		allArticles = new ArrayList<>(allArticles);
		Comparator<Article> comparator1 = Comparator.comparing(a -> a.isPackage());
		// Non-packages sort first, because false sorts before true; within each group the order
		// follows the prototype number.
		allArticles.sort(comparator1.thenComparing((Function<Article, String>) Article::getPrototypeNumber));
		for (Article article : allArticles) {
			if (article.isPackage()) {
				// A package's quantity is taken from the quantity of its first part.
				article.packageQty = article.parts.get(0).qty;
			}
			article.stockQty = new Article.ArticleStockQty();
			article.stockQty.stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article, article));
			// A variant's total stock is the sum of the quantities in its stock records.
			article.stockQty.stockQty = LisheaneRepository.sum(article.stockQty.stockQtys.stream(), (Function<StockQty, BigDecimal>) sq -> sq.qty);
			article.stockQty.unit = Rendering.toString(articleView.articleBase.articleUnit);
			articleView.articles.add(article);
			
			// collect the images of all variants without duplicates
			imageLoop: for (ArticleImage image : article.images) {
				for (ArticleImage existingImage : articleView.images) {
					if (StringUtils.equals(image.url, existingImage.url)) {
						continue imageLoop;
					}
				}
				articleView.images.add(image);
			}
		}
		return articleView;
	}

	@Override
	protected Form<ArticleView> createForm() {
		return new ArticleForm(getSelectedObject().type);
	}

	@Override
	protected ArticleView save(ArticleView articleView) {
		return Backend.execute(new SaveArticleWithVariantsTransaction(articleView));
	}

}
