/*
 * Lets the user list, create and edit the charges of one article. New charges get that article
 * preset as a read-only reference, and the form edits only the charge and its entry and expiry
 * dates. Without an article view the table loads nothing.
 */
package lish.frontend.article;

import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.stock.ArticleCharge;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;

public class ChargeTablePage extends SimpleTableEditorPage<ArticleCharge> {

	private final ArticleView articleView;

	public ChargeTablePage(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	protected ArticleCharge createObject() {
		ArticleCharge articleCharge = new ArticleCharge();
		// The full Article is read again by id only to build the ArticleRef view stored on the
		// charge.
		Article article = Backend.read(Article.class, articleView.articleId);
		articleCharge.article = ViewUtils.view(article, new Article.ArticleRef());
		return articleCharge;
	}

	@Override
	protected Form<ArticleCharge> createForm(boolean editable, boolean newObject) {
		Form<ArticleCharge> form = new Form<>(2);
		form.line(Form.readonly(ArticleCharge.$.article));
		form.line(ArticleCharge.$.charge);
		form.line(ArticleCharge.$.entryDate, ArticleCharge.$.expiryDate);
		return form;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { ArticleCharge.$.charge, ArticleCharge.$.entryDate, ArticleCharge.$.expiryDate };
	}

	@Override
	protected List<ArticleCharge> load() {
		if (articleView != null) {
			// Only charges of this article whose serialNumber is null are listed, so charges that
			// carry a serial number do not appear here.
			return Backend.find(ArticleCharge.class, By.field(ArticleCharge.$.article.id, articleView.articleId).and(By.field(ArticleCharge.$.serialNumber, null)));
		} else {
			return List.of();
		}
	}
}
