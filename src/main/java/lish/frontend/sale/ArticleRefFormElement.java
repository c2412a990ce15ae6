/*
 * Lookup element for article references that turns typed text into an article and offers rendered
 * articles as suggestions. Both parse and the suggestion search go through search, which matches
 * an exact number when the text looks like a rendered "number - name" value and otherwise runs a
 * free-text search, then optionally keeps only articles of one type.
 */
package lish.frontend.sale;

import java.util.Collections;
import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleBase;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractLookupFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Query;
import org.minimalj.util.resources.Resources;

public class ArticleRefFormElement extends LookupFormElement.LookupSearchFormElement<Article.ArticleRef> implements AbstractLookupFormElement.LookupParser {

	/**
	 * Null means articles of every type are accepted.
	 */
	private final ArticleBase.ArticleType articleType;	
	
	public ArticleRefFormElement(Article.ArticleRef key) {
		this(key, null);
	}
	
	public ArticleRefFormElement(Article.ArticleRef key, ArticleBase.ArticleType articleType) {
		super(key, new Object[]{Article.ArticleRef.$.number, Article.ArticleRef.$.name, Article.ArticleRef.$.barcode});
		this.articleType = articleType;
	}

	public Object parse(String text) {
		if (text == null || text.length() < 2) {
			return null;
		} else {
			List<Article.ArticleRef> articles = search(text);
			if (!articles.isEmpty()) {
				// With several matches the first in number order wins and the rest are ignored.
				return articles.get(0);
			} else {
				return null;
			}
		}
	}

	protected Frontend.Search<String> getSuggestionSearch() {
		// distinct drops repeated rendered strings so each suggestion text is listed once.
		return text -> search(text).stream().map(article -> article.render().toString()).distinct().toList();
	}

	@Override
	protected String render(Article.ArticleRef article) {
		return article != null ? article.number + " - " + article.name : null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void inputChanged(Frontend.IComponent source) {
		super.inputChanged(source);
		Article.ArticleRef article = getValue();
		// Once the superclass has resolved the input, the field text is replaced by the "number -
		// name" rendering, so searching that text again takes the exact-number path.
		if (article != null) {
			((Frontend.Input<String>) source).setValue(render(getValue()));
		}
	}
		
	protected String getPlaceholer() {
		return Resources.getString("ArticleRef.article.placeHolder");
	}

	public boolean changeOnFocus() {
		return false;
	}
	
	public List<Article.ArticleRef> search(String text) {
		if (text == null || text.length() < 2) {
			return Collections.emptyList();
		} else {
			Query criteria;
			// For "4711 - Screw" the separator is at index 4, so only "4711" is matched exactly
			// against the number; no separator, or one at index 0, falls back to free-text search.
			int index = text.indexOf(" - ");
			if (index > 0) {
				String nr = text.substring(0, index);
				criteria = By.field(Article.$.number, nr);
			} else {
				criteria = By.search(text);
			}
			
			List<Article> articleList = Backend.find(Article.class, criteria.order(Article.$.number));
			// The type filter runs in memory after the backend query, so the query itself is not
			// narrowed by type.
			return articleList.stream()
					.filter(a -> articleType == null || a.articleBase.type == articleType)
					.map(a -> (Article.ArticleRef) ViewUtils.view(a, new Article.ArticleRef())).toList();
		}
	}
}
