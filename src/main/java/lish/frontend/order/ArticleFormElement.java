/*
 * Lookup field for article references that searches active articles as the user types. Suggestions
 * are the rendered matches without duplicates. Typed text resolves to the first match ordered by
 * number. After each input change, the field shows only the chosen article's number. The search
 * works on the runtime class of the key it is built with.
 */
package lish.frontend.order;

import java.util.Collections;
import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.SalesCategory;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractLookupFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

public class ArticleFormElement<A extends Article.ArticleRef> extends LookupFormElement.LookupSearchFormElement<A> implements AbstractLookupFormElement.LookupParser {

	private final Class<A> clazz;
	
	public ArticleFormElement(A key) {
		// The lookup searches the number, name, variant and barcode fields. clazz takes the key's
		// runtime class, so queries return that subtype.
		super(key, Article.ArticleRef.$.number, Article.ArticleRef.$.name, Article.ArticleRef.$.variant, Article.ArticleRef.$.barcode);
		clazz = (Class<A>) key.getClass();
    }

	@Override
    public Object parse(String text) {
    	// Returns the match with the lowest number, or null if nothing matches.
    	List<A> articleList = search(text);
    	if (!articleList.isEmpty()) {
    		return articleList.get(0);
    	} else {
    		return null;
    	}
    }

	@Override
	public String getCaption() {
		return Resources.getString("Article.number");
	}	

	@Override
    protected Frontend.Search<String> getSuggestionSearch() {
    	return text -> search(text).stream().map(a -> a.render().toString()).distinct().toList();
    }
    
    @Override
	protected String render(Article.ArticleRef article) {
		// Renders only the number; a null article or a null number renders as null.
		CharSequence s = article != null ? article.number : null;
		return s != null ? s.toString() : null;
	}
    
	@Override
	public void inputChanged(Frontend.IComponent source) {
		super.inputChanged(source);
		A article = getValue();
		// Replaces the typed text with the resolved article's number, so the field ends up showing
		// only the number.
		if (article != null) {
			((Frontend.Input) source).setValue(article.number);
		}
	}
    
	public List<A> search(String text) {
		// Text of two or more characters is searched. If " - " occurs after the first character,
		// the part before it is matched exactly as the number, so "A12 - Chair" looks up number
		// "A12". Otherwise the whole text is full-text searched. Results are limited to 100 active
		// articles ordered by number.
		if (text != null && text.length() >= 2) {
			int index = text.indexOf(" - ");
			Criteria criteria;
			if (index > 0) {
				String nr = text.substring(0, index);
				criteria = By.field(Article.$.number, nr);
			} else {
				criteria = By.search(text);
			}
			return Backend.find(clazz, criteria.and(By.field(Article.$.active, Boolean.TRUE)).limit(100).order(Article.$.number));
		} else if (Backend.count(Article.class, By.field(Article.$.active, Boolean.TRUE)) <= 100) {
			return Backend.find(clazz, By.field(Article.$.active, Boolean.TRUE).order(Article.$.number));
		} else {
			return Collections.emptyList();
		}
	}
	
	public static class ArticleLookupFilter {
		
		/**
		 * Property key holder for the filter fields.
		 */
		public static final ArticleLookupFilter $ = Keys.of(ArticleLookupFilter.class);
		
		@Size(255)
		public String name;

		public ArticleGroup articleGroup;
		
		public SalesCategory salesCategory;
		
		public ArticleBrand articleBrand;
	}
	
}
