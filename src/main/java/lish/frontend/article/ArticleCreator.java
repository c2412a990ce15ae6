/*
 * Builds a new article in an editor, with its base record and one first variant, and saves it
 * through SaveArticleWithVariantsTransaction. The new object starts in one of three ways: empty
 * for a given type, copied from a prototype article, or filled from an order position and that
 * order's person. createObject fills the defaults, ArticleForm edits them and save stores the
 * result. finished then opens a follow-up wizard, unless the creator was started from a position.
 * The wizard's choice opens another article creator, a delivery sale, a direct sale or a purchase
 * for the saved article.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleSupplier;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.article.SupplierArticle;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;

public class ArticleCreator extends Editor.SimpleEditor<ArticleView> {

	private final ArticleBase.ArticleType articleType;
	private final Article prototype;
	private final Position<?, ?> position;
	/**
	 * Kept so the follow-up action "article" can hand the same listener on to the next creator.
	 */
	private Consumer<ArticleView> finishedListener;

	public ArticleCreator(ArticleBase.ArticleType articleType) {
		this.articleType = articleType;
		this.prototype = null;
		this.position = null;
	}
	
	/**
	 * A prototype always gives a plain article type, and its number, name, price and variant are
	 * copied into the new variant.
	 */
	public ArticleCreator(Article prototype) {
		this.prototype = prototype;
		this.articleType = ArticleBase.ArticleType.article;
		this.position = null;
	}
	
	/**
	 * Started from a position, the creator hands its result to the caller and opens no follow-up
	 * wizard.
	 */
	public ArticleCreator(Position<?, ?> position, ArticleBase.ArticleType articleType) {
		this.prototype = null;
		this.articleType = articleType;
		this.position = position;
	}
	
	@Override
	protected ArticleView createObject() {
		ArticleView articleView = new ArticleView();
		articleView.articleBase = new ArticleBase();
		articleView.articleBase.type = articleType;
		articleView.articleBase.articleUnit = ArticleUnit.piece();
		// defaults
		articleView.articleBase.accountRevenue = articleType == ArticleBase.ArticleType.article ? Account.get().revenueArticle : Account.get().revenueService;
		articleView.articleBase.accountExpense = articleType == ArticleBase.ArticleType.article ? Account.get().expenseArticle : Account.get().expenseService;
		articleView.articleBase.vatType = Settings.get().defaultVatType;
		articleView.articleBase.vat = Settings.get().defaultVat;

		Article article = new Article();
		// Temporary id taken from a shared counter that counts down, so each unsaved article gets
		// a value no other creator has drawn.
		article.id = Article.NEXT_TEMP_ID.getAndDecrement();
		// The next article number is drawn from the backend even when a prototype later overwrites
		// it.
		article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		article.articleBase = articleView.articleBase;
		articleView.articles.add(article);
		
		if (prototype != null) {
			article.number = prototype.number;
			article.name = prototype.name;
			article.price = prototype.price;
			article.variant = prototype.variant;
		}
		
		// From a purchase position, the name and purchase price come from the line and stock is
		// counted by quantity. The order's person becomes a supplier, with the line's price and
		// the order's currency, only when that person has an id.
		if (position != null) {
			article.name = position.text;
			article.purchasePrice = position.price;
			article.articleBase.stockHandling = ArticleBase.StockHandling.qty;
			PersonView supplier = ((Order) position.getOrder()).getPerson();
			if (supplier != null && supplier.id != null) {
				SupplierArticle supplierArticle = new SupplierArticle();
				supplierArticle.supplier = new ArticleSupplier.SupplierView();
				supplierArticle.supplier.id = supplier.id;
				supplierArticle.supplier.name = supplier.name;
				supplierArticle.supplier.firstName = supplier.firstName;
				supplierArticle.supplier.isCompany = supplier.isCompany;
				supplierArticle.currency = ((Order) position.getOrder()).currency;
				supplierArticle.price = position.price;
				article.supplierArticles.add(supplierArticle);
			}
		}

		// The stock display starts empty, with its unit rendered from the piece unit set above.
		article.stockQty = new Article.ArticleStockQty();
		article.stockQty.unit = Rendering.toString(articleView.articleBase.articleUnit);
		
		return articleView;
	}

	@Override
	protected Form<ArticleView> createForm() {
		return new ArticleForm(articleType);
	}
	
	@Override
	public int getWidth() {
		return 1300;
	}
	
	/**
	 * Passed to the superclass as usual and also stored for the follow-up wizard.
	 */
	@Override
	public void setFinishedListener(Consumer<ArticleView> finishedListener) {
		super.setFinishedListener(finishedListener);
		this.finishedListener = finishedListener;
	}
	
	@Override
	protected ArticleView save(ArticleView articleView) {
		return Backend.execute(new SaveArticleWithVariantsTransaction(articleView));
	}
	
	@Override
	protected void finished(ArticleView result) {
		super.finished(result);
		if (position == null) {
			new ArticleCreatorPostWizard(result).run();
		}
	}
	
	/**
	 * Second step after saving, which asks what to do next with the new article. Nothing is stored
	 * here: save returns the model unchanged, and finished acts on the chosen action.
	 */
	public class ArticleCreatorPostWizard extends Editor.NewObjectEditor<ArticleCreatorPostWizardEditModel> {
		private final ArticleView article;
		
		public ArticleCreatorPostWizard(ArticleView article) {
			this.article = article;
		}
		
		@Override
		protected Form<ArticleCreatorPostWizardEditModel> createForm() {
			Form<ArticleCreatorPostWizardEditModel> form = new Form<>(true);
			// Purchase is offered only when at least one active supplier exists; otherwise the
			// radio buttons are limited to ALL_EXCEPT_PURCHASE.
			long supplierCount = Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isSupplier, true)));
			if (supplierCount > 0) {
				form.line(new RadioButtonsFormElement(ArticleCreatorPostWizardEditModel.$.articleCreatorPostAction));
			} else {
				form.line(new RadioButtonsFormElement(ArticleCreatorPostWizardEditModel.$.articleCreatorPostAction, ArticleCreatorPostWizardEditModel.ArticleCreatorPostAction.ALL_EXCEPT_PURCHASE));
			}
			return form;
		}
		
		@Override
		public int getWidth() {
			return 550;
		}
		
		@Override
		protected ArticleCreatorPostWizardEditModel save(ArticleCreatorPostWizardEditModel result) {
			return result;
		}
		
		@Override
		protected void finished(ArticleCreatorPostWizardEditModel result) {
			// Reloads the saved article by the id on the view returned from save, so the follow-up
			// editors get the stored version.
			Article article = Backend.read(Article.class, this.article.articleId);
			switch (result.articleCreatorPostAction) {
			case article:
				// Starts another creator with the same type, passing on the original finished
				// listener.
				new ArticleCreator(article.articleBase.type).run(finishedListener);
				break;
			case deliverySale:
				NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
				// The new sale starts with a single position for this article, with quantity one.
				newSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new Position.PositionArticle(article), BigDecimal.ONE));
				newSaleEditModel.newSaleType = Sale.SaleType.delivery;
				new SaleCreator(newSaleEditModel).run();
				break;
			case directSale:
				NewSaleMenu.NewSaleEditModel newDirectSaleEditModel = new NewSaleMenu.NewSaleEditModel();
				newDirectSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new Position.PositionArticle(article), BigDecimal.ONE));
				newDirectSaleEditModel.newSaleType = Sale.SaleType.direct;
				new DirectSaleCreator(newDirectSaleEditModel).run();
				break;
			case purchase:
				new PurchaseEditor(article).run();
				break;
			// For none, nothing further happens.
			case none:
			default:
			}
		}
		
	}
	
	public static class ArticleCreatorPostWizardEditModel {
		public static final ArticleCreatorPostWizardEditModel $ = Keys.of(ArticleCreatorPostWizardEditModel.class);
		public ArticleCreatorPostAction articleCreatorPostAction = ArticleCreatorPostAction.none;

		public static enum ArticleCreatorPostAction {
			none,
			article,
			directSale,
			deliverySale,
			purchase;

			/**
			 * The choices offered when no active supplier exists.
			 */
			public static final ArticleCreatorPostAction[] ALL_EXCEPT_PURCHASE = {none, article, directSale, deliverySale};
		}
	}

}
