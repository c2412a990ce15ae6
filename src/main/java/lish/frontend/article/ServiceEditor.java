/*
 * Edits service articles in a four-column form. The plain editor works on a clone of an existing
 * article, which is either passed in or read from the backend by the view's article id. The nested
 * creator instead builds a new article with the next article number and service defaults. Saving
 * stores the article base first, then the article that points to it.
 */
package lish.frontend.article;

import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.CloneHelper;

public class ServiceEditor extends Editor.SimpleEditor<Article> {
	private final Article article;
	
	public ServiceEditor(Article article) {
		this.article = article;
	}
	
	public ServiceEditor(ArticleView articleView) {
		this.article = Backend.read(Article.class, articleView.articleId);
	}

	@Override
	protected Article createObject() {
		// Cloning keeps edits off the passed-in article until save succeeds. ServiceCreator
		// overrides this method, so its null article is never cloned.
		return CloneHelper.clone(article);
	}

	@Override
	protected Form<Article> createForm() {
		return new ServiceArticleForm();
	}

	@Override
	protected Article save(Article article) {
		// The saved base replaces the unsaved one, so the article is stored pointing at the
		// persisted base.
		article.articleBase = (ArticleBase) Backend.save(article.articleBase);
		return Backend.save(article);
	}
	
	public static class ServiceCreator extends ServiceEditor {
		public ServiceCreator() {
			// The cast selects the Article constructor; a bare null would match both constructors
			// and not compile.
			super((Article) null);
		}
		
		@Override
		protected Article createObject() {
			Article article = new Article();
			// The number is drawn from the backend as soon as the creator builds its object,
			// before the user saves.
			article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
			
			article.articleBase = new ArticleBase();
			article.articleBase.type = ArticleBase.ArticleType.service;
			article.articleBase.articleUnit = ArticleUnit.piece();
			article.articleBase.accountRevenue = Account.get().revenueService;
			article.articleBase.accountExpense = Account.get().expenseService;
			article.articleBase.vatType = Settings.get().defaultVatType;
			article.articleBase.vat = Settings.get().defaultVat;
			return article;
		}
	}
	
	public static class ServiceArticleForm extends Form<Article> {
		public ServiceArticleForm() {
			super(4);
			List<Vat> vats = Vat.getVats();
			ComboBoxFormElement<Vat> vatFormElement = new ComboBoxFormElement<Vat>(Article.$.articleBase.vat, vats);
	
			// Repeating a key makes the field span two of the four columns, and an empty string
			// leaves a column blank.
			line(Article.$.number, Article.$.name, Article.$.name, "");
			line(Article.$.articleBase.description, Article.$.articleBase.description, "", "");
	
			// The revenue account can only be chosen from Account.get().revenue(), and
			// NO_NULL_STRING keeps an empty choice out of the combo box.
			ComboBoxFormElement<Account> accountRevenue = new ComboBoxFormElement<Account>(Keys.getProperty(Article.$.articleBase.accountRevenue), Account.get().revenue(), ComboBoxFormElement.NO_NULL_STRING);
			line(Article.$.articleBase.articleGroup, Article.$.articleBase.salesCategory, accountRevenue, "");
			
			line(noNull(Article.$.articleBase.articleUnit),
				 Article.$.price, Article.$.articleBase.vatType, vatFormElement);
		}
	}
}
