/*
 * Lists assortments as codes, and selecting one opens a detail table of every visible article.
 * Each row shows whether the article belongs to the assortment and at what price. The detail rows
 * are rebuilt on each load from the assortment's stored entries, and the resulting list is stored
 * in assortment.allArticles.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.common.CodeTablePage;
import lish.model.article.Article;
import lish.model.article.Assortment;
import lish.model.article.AssortmentArticle;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.ViewUtils;

public class AssortmentTablePage extends CodeTablePage<Assortment> {

	public AssortmentTablePage() {
		super(Assortment.$);
	}
	
	@Override
	public void action(Assortment assortment) {
		Frontend.showDetail(this, new AssortmentArticleTablePage(assortment));
	}
	
	public static class AssortmentArticleTablePage extends TablePage<AssortmentArticle> {
		private final Assortment assortment;
		
		public AssortmentArticleTablePage(Assortment assortment) {
			this.assortment = assortment;
		}

		@Override
		protected Object[] getColumns() {
			return new Object[] {
					AssortmentArticle.$.article,
					AssortmentArticle.$.included,
					AssortmentArticle.$.price
			};
		}

		@Override
		protected List<AssortmentArticle> load() {
			List<Article> allArticles = Backend.find(Article.class, Article.$.visible());
			// The map is sized at three times the entry count so that it does not resize while
			// being filled. It is keyed by article id, so when two entries share an article the
			// later one wins.
			Map<Integer, AssortmentArticle> assortmentArticleByArticleId = new HashMap<>(assortment.articles.size() * 3);
			assortment.articles.forEach(a -> assortmentArticleByArticleId.put(a.article.id, a));
			// This replaces any earlier allArticles list, so each load starts from the stored
			// assortment entries again.
			assortment.allArticles = new ArrayList<>();
			for (Article article : allArticles) {
				AssortmentArticle assortmentArticle = new AssortmentArticle();
				assortmentArticle.article = ViewUtils.view(article, new Article.ArticleRef());
				AssortmentArticle existingAssortmentArticle = assortmentArticleByArticleId.get(article.id);
				// Articles without an entry are marked not included and keep a null price;
				// included ones copy the stored price.
				assortmentArticle.included = existingAssortmentArticle != null;
				if (assortmentArticle.included) {
					assortmentArticle.price = existingAssortmentArticle.price;
				}
				assortment.allArticles.add(assortmentArticle);
			}
			return assortment.allArticles;
		}
		
	}
}
