/*
 * Shows an article number in a non-editable text field that still carries a suggestion search over
 * articles; reading and writing the value go straight to that field.
 */
package lish.frontend.sale;

import java.util.Collections;
import java.util.List;

import lish.model.article.Article;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.repository.query.By;

/**
 * A read only form element for an article number, with article number suggestions.
 */
public class ArticleNrFormElement extends AbstractFormElement<String> {

	private final Frontend.Input<String> textField;

	public ArticleNrFormElement(String number) {
		super(number);
		textField = Frontend.getInstance().createTextField(100, null, new ArticleSearch(), listener());
		textField.setEditable(false);
	}

	@Override
	public void setValue(String value) {
		textField.setValue(value);
	}

	@Override
	public String getValue() {
		return textField.getValue();
	}

	@Override
	public Frontend.IComponent getComponent() {
		return textField;
	}

	public static class ArticleSearch implements Frontend.Search<String> {

		@Override
		public List<String> search(String query) {
			// A null query or one shorter than two characters returns no suggestions and skips the
			// backend, e.g. "A" gives an empty list while "AB" runs a search.
			if (query == null || query.length() < 2) {
				return Collections.emptyList();
			} else {
				// Matches come back ordered by article number and are reduced to their number
				// strings.
				List<Article> articleList = Backend.find(Article.class, By.search(query).order(Article.$.number));
				return articleList.stream().map(a -> a.number).toList();
			}
		}
	}	
}
