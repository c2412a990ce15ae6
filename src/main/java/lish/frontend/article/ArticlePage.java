/*
 * Shows one article as a read-only page in three groups (description, base data, business figures)
 * and attaches every article action to it. setObject is the single point for switching articles.
 * It loads detail data when missing, pushes the article into the form once the form exists, and
 * passes it to the action group. The constructor, wheel navigation, the action group's finished
 * listener and the nested editors all send their results back through setObject, so the page shows
 * the last article loaded. Wheel navigation steps through the list given to the constructor,
 * matching entries by articleId.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lish.backend.article.ArticleDetailLoader;
import lish.backend.article.ArticleLoader;
import lish.frontend.order.OrderPage;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.ReadOnlyListFormElement;
import lish.frontend.util.WeightFormElement;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleDetailView;
import lish.model.article.ArticlePrice;
import lish.model.article.ArticleView;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.ListFormElement;
import org.minimalj.frontend.form.element.LocalDateFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class ArticlePage implements Page.WheelPage {

	/**
	 * Created on the first getContent call and null before that, which is why setObject checks it.
	 */
	private Form<ArticleView> form;
	private ArticleView articleView;
	/**
	 * Articles the wheel steps through; a null argument becomes an empty list, so there is nothing
	 * to navigate.
	 */
	private List<ArticleView> allObjects;
	/**
	 * Serves both the page menu and the finished listener; setObject keeps its object in step with
	 * articleView.
	 */
	private final ObjectActionGroup<ArticleView> actions;

	public ArticlePage(ArticleView article, List<ArticleView> allObjects) {
		this.allObjects = allObjects != null ? allObjects : List.of();
		this.actions = new ObjectActionGroup<>(article);
		actions.add(new ArticleEditAction());
		actions.add(new ChargeTableAction());
		actions.add(new SerialNumberTableAction());
		actions.add(new ArticleTablePage.ProduceArticleTableAction(StockTrxType.intake));
		actions.add(new ArticleTablePage.ConsumeArticleTableAction(StockTrxType.delivery));
		actions.add(new ArticleTablePage.ProduceArticleTableAction(StockTrxType.production));
		actions.add(new ArticleTablePage.ConsumeArticleTableAction(StockTrxType.consumation));
		actions.add(new ArticleTablePage.ArticleSaleAction());
		actions.add(new ArticleTablePage.ArticlePurchaseAction());
		actions.add(new ArticleTablePage.ActivateTableAction());
		actions.add(new ArticleTablePage.DeactivateTableAction());	
		// After any action completes, the article is reloaded by id and the first result replaces
		// the current view, so the action's changes become visible.
		actions.setFinishedListener(r -> {
			setObject(Backend.execute(new ArticleLoader(articleView.articleId)).get(0));
		});
		// Runs last because setObject needs the actions field already assigned.
		setObject(article);
	}
	
	public ArticleView getArticleView() {
		return articleView;
	}
	
	protected void setObject(ArticleView article) {
		articleView = article;

		// Detail data is loaded only once per ArticleView instance. Its article and articleBase
		// are copied onto the view so the form paths under article and articleBase resolve.
		if (article.detail == null) {
			article.detail = Backend.execute(new ArticleDetailLoader(article));
			article.article = article.detail.article;
			article.articleBase = article.detail.article.articleBase;
		}
		
		// Before the first getContent call there is no form yet; getContent then sets articleView
		// itself.
		if (form != null) {
			form.setObject(article);	
		}
		
		actions.setObject(article);
	}

	@Override
	public Integer getCurrentWheelIndex() {
		// Linear search by articleId; if the current article is not in the list, the loop runs to
		// the end and the returned index equals the list size.
		int index;
		for (index = 0; index < allObjects.size(); index++) {
			if (allObjects.get(index).articleId.equals(articleView.articleId)) {
				break;
			}
		}
		return index;
	}

	@Override
	public Integer getMaxIndex() {
		return allObjects.size();
	}

	@Override
	public void wheel(int delta) {
		// For example, at index 2 with delta 1 the article at index 3 is shown if the list has
		// more than three entries; steps outside the list are ignored.
		int newIndex = getCurrentWheelIndex() + delta;
		if (newIndex >= 0 && newIndex < allObjects.size()) {
			setObject(allObjects.get(newIndex));
		}
	}
	
	@Override
	public Frontend.IContent getContent() {
		if (form == null) {
			// Each line fills six cells; the same key or element repeated in neighbouring cells,
			// as with name or description, takes up those cells, and an empty string leaves a cell
			// blank.
			form = new Form<>(false, 6);
			form.group("description");
			form.line(ArticleView.$.number, ArticleView.$.name, ArticleView.$.name, ArticleView.$.barcode, ArticleView.$.articleBase.type, "");
			TextFormElement description = new TextFormElement(ArticleView.$.articleBase.description, 10);
			LisheaneFrontend.setCssClass(description.getComponent(), "description");
			ArticleForm.ArticleImagesFormElement imageFormElement = new ArticleForm.ArticleImagesFormElement(ArticleView.$.article.images);
			form.line(description, description, description, imageFormElement, imageFormElement, "");
			
			form.group("base");
			form.line(ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.countryOfOrigin, "", "");
			form.line(ArticleView.$.variant, ArticleView.$.variant, new WeightFormElement(ArticleView.$.weight, false), ArticleView.$.volume, new ArticleDimensionsFormElement(ArticleView.$.articleDimensions, false));
			form.line(ArticleView.$.articleBase.articleUnit, ArticleView.$.articleBase.stockHandling, ArticleView.$.articleBase.serialNumberHandling, ArticleView.$.articleBase.vatType, ArticleView.$.articleBase.vat, new ArticlePartsReadOnlyFormElement(ArticleView.$.article.parts));
			form.line(LisheaneForm.money(ArticleView.$.purchasePrice), LisheaneForm.money(ArticleView.$.costPrice), LisheaneForm.money(ArticleView.$.uvp), LisheaneForm.money(ArticleView.$.price), "", "");

			form.group("business");
			// The business group reads from the detail loaded in setObject: prices, stock
			// quantities, sales, purchases and monthly sales.
			form.line(new PriceListFormElement(ArticleView.$.article.prices), new StockQtyListFormElement(ArticleView.$.detail.stockQtyList), 
					new OrderListFormElement(ArticleView.$.detail.sales, Sale.class), new OrderListFormElement(ArticleView.$.detail.purchases, Purchase.class),
					new MonthlySalesFormElement(ArticleView.$.detail.monthlySales), "");
			
			// Applies the article chosen in the constructor, since setObject ran before the form
			// existed.
			if (articleView != null) {
				form.setObject(articleView);
			}
		}
		return form.getContent();
	}
	
	@Override
	public int getMaxWidth() {
		return 1350;
	}
	
	private static class StockQtyListFormElement extends ListFormElement<StockQtyView> {
		public StockQtyListFormElement(List<StockQtyView> key) {
			super(key, false);
		}

		@Override
		protected CharSequence render(StockQtyView stockQtyView) {
			// A stock place name takes precedence over the stock name, e.g. a place named Shelf
			// shows as "Shelf: " followed by the quantity with its unit.
			return (stockQtyView.stockPlaceName != null ? stockQtyView.stockPlaceName : stockQtyView.stockName) + ": " + stockQtyView.getQtyUnit();
		}

		@Override
		protected Form<StockQtyView> createForm(boolean editable) {
			return null;
		}
	}

	private static class MonthlySalesFormElement extends ListFormElement<ArticleDetailView.ArticeDetailSaleMonthly> {
		public MonthlySalesFormElement(List<ArticleDetailView.ArticeDetailSaleMonthly> key) {
			super(key, false);
		}

		@Override
		public Frontend.IComponent getComponent() {
			Frontend.IComponent component = super.getComponent();
			LisheaneFrontend.setCssClass(component, "multiline");
			return component;
		}

		@Override
		public void setValue(List<ArticleDetailView.ArticeDetailSaleMonthly> list) {
			if (list != null) {
				// First day of the current month, compared with each entry's month to find sales
				// in it.
				LocalDate currentMonth = LocalDate.now().withDayOfMonth(1);
				ArrayList<ArticleDetailView.ArticeDetailSaleMonthly> filteredList = new ArrayList<>();
				// without sales in the current month, show it with zero and keep at most 11 older months
				if (list.stream().noneMatch(ads -> ads.month.equals(currentMonth))) {
					ArticleDetailView.ArticeDetailSaleMonthly newItem = new ArticleDetailView.ArticeDetailSaleMonthly();
					newItem.month = currentMonth;
					newItem.qty = BigDecimal.ZERO;
					filteredList.add(newItem);
					// Truncation happens only in this branch: 14 entries without the current month
					// become the zero entry plus the first 11, 12 in total, while a list that
					// already contains the current month is shown unchanged.
					list = list.subList(0, Math.min(list.size(), 11));
				}
				filteredList.addAll(list);
				super.setValue(filteredList);
			} else {
				// A null list is passed through as it is.
				super.setValue(list);
			}
		}

		@Override
		protected CharSequence render(ArticleDetailView.ArticeDetailSaleMonthly articeDetailSaleMonthly) {
			return articeDetailSaleMonthly.getSumByMonth();
		}

		@Override
		protected Form<ArticleDetailView.ArticeDetailSaleMonthly> createForm(boolean editable) {
			return null;
		}
	}	
	
	private class OrderListFormElement extends ReadOnlyListFormElement<ArticleDetailView.ArticeDetailOrder> {
		private Class<? extends Order<?, ?>> clazz;

		public OrderListFormElement(List<ArticleDetailView.ArticeDetailOrder> key, Class<? extends Order<?, ?>> clazz) {
			super(key);
			this.clazz = clazz;
		}

		@Override
		public String getCaption() {
			// Caption and creation action depend only on whether the class is Sale; any other
			// class counts as purchases.
			return Resources.getString(clazz == Sale.class ? "sales" : "purchases");
		}
		
		@Override
		public Frontend.IComponent getComponent() {
			Frontend.IComponent component = super.getComponent();
			LisheaneFrontend.setCssClass(component, "multiline");
			return component;
		}

		@Override
		protected Frontend.IComponent render(ArticleDetailView.ArticeDetailOrder articeDetailOrder) {
			// Each order is shown as clickable text. The order is read from the backend by id only
			// when clicked, then opened in an OrderPage.
			Action action = new Action(articeDetailOrder.render().toString()) {
				@Override
				public void run() {
					Order<?, ?> order = Backend.read(clazz, articeDetailOrder.id);
					Frontend.show(new OrderPage(order, null));
				}
			};
			Frontend.IComponent comp = Frontend.getInstance().createText(action);
			LisheaneFrontend.setCssClass(comp, "formElementActionText");
			return comp;
		}

		@Override
		protected List<Action> getActions() {
			return List.of(clazz == Sale.class ? new SaleArticleAction() : new PurchaseArticleAction());
		}
	}

	private class SaleArticleAction extends Action {

		@Override
		public void run() {
			NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
			// The new sale starts with one position of this article with quantity one.
			Position.PositionArticle positionArticle = Backend.read(Position.PositionArticle.class, articleView.articleId);
			model.positions = List.of(new NewSaleMenu.NewSalePosition(positionArticle, BigDecimal.ONE));
			// After the sale is created, only the detail is reloaded, which refreshes the sales
			// and stock figures, and the form redisplays the same view.
			Consumer<Sale> finishedListener = s -> {
				articleView.detail = Backend.execute(new ArticleDetailLoader(articleView));
				form.setObject(articleView);
			};
			SaleCreator creator = new SaleCreator(model);
			creator.run(finishedListener);
		}
		
	}
	
	private class PurchaseArticleAction extends Action {

		@Override
		public void run() {
			Purchase purchase = new Purchase();
			// The supplier is preset only when the article has exactly one supplier article; with
			// none or several it stays null.
			purchase.init(getFirstSupplier(articleView));
			PurchasePosition position = new PurchasePosition();
			position.purchase = purchase;
			// The single position of the new purchase takes index 0.
			position.pos = 0;
			Article article = Backend.read(Article.class, articleView.articleId);
			position.setArticle(article, null);
			purchase.positions.add(position);
			// Once the purchase is saved, the detail is reloaded and the form refreshed, as after
			// a new sale.
			new PurchaseEditor().from(purchase).run(p -> {
				articleView.detail = Backend.execute(new ArticleDetailLoader(articleView));
				form.setObject(articleView);
			});
		}
		
		private Person getFirstSupplier(ArticleView article) {
			Article a = Backend.read(Article.class, article.articleId);
			if (a.supplierArticles.size() == 1) {
				return ViewUtils.viewed(a.supplierArticles.get(0).supplier);
			} else {
				return null;
			}
		}
	}

	private class PriceListFormElement extends ReadOnlyListFormElement<ArticlePrice> {
		public PriceListFormElement(List<ArticlePrice> key) {
			super(key);
		}

		@Override
		protected List<Action> getActions() {
			return List.of(new ArticlePricesEditor());
		}
	}
	
	@Override
	public List<Action> getActions() {
		return actions.getItems();
	}
	
	private class ChargeTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		protected String getResourceName() {
			return ChargeTablePage.class.getSimpleName();
		}
		
		@Override
		protected boolean accept(ArticleView object) {
			// Offered only for articles whose stock is handled by quantity and charge.
			return object.stockHandling == ArticleBase.StockHandling.qtyAndCharge;
		}
		
		@Override
		public void run() {
			Frontend.showDetail(ArticlePage.this, new ChargeTablePage(getSelectedObject()));
		}
	}
	
	private class SerialNumberTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		protected String getResourceName() {
			return SerialNumberTablePage.class.getSimpleName();
		}
		
		@Override
		protected boolean accept(ArticleView object) {
			// Offered for every serial number handling except none.
			return object.serialNumberHandling != ArticleBase.SerialNumberHandling.none;
		}
		
		@Override
		public void run() {
			Frontend.showDetail(ArticlePage.this, new SerialNumberTablePage(getSelectedObject()));
		}
	}
	
	public class ArticleEditAction extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		public void run() {
			// Services use their own editor and are reloaded from the backend afterwards. For
			// other articles the edited result is deep-copied into the current view, which keeps
			// the same ArticleView instance and redisplays it.
			if (articleView.type == ArticleBase.ArticleType.service) {
				new ServiceEditor(getSelectedObject()).run(a -> {
					setObject(Backend.execute(new ArticleLoader(a.id)).get(0));
				});
			} else {
				new ArticleEditor(getSelectedObject()).run(a -> {
					CloneHelper.deepCopy(a, articleView);
					setObject(articleView);
				});
			}
		}
	}

	public class ArticlePricesEditor extends Editor<Article, ArticleView> {
		private TableFormElement<ArticlePrice> pricesFormElement;

		@Override
		protected Article createObject() {
			// The editor works on a clone, so the page's article stays unchanged until save.
			Article article = (Article) CloneHelper.clone(articleView.article);
			// An empty price list gets one prototype row in the currency from the settings. The
			// stream runs over the still empty list, so the reduction yields zero and minQty
			// becomes 1.
			if (article.prices.isEmpty()) {
				ArticlePrice articlePrice = new ArticlePrice();
				articlePrice.currency = Settings.get().currency;
				articlePrice.prototype = true;
				articlePrice.minQty = article.prices.stream().map(e -> e.minQty).reduce(BigDecimal.ZERO, BigDecimal::max).add(BigDecimal.ONE);
				article.prices.add(articlePrice);
			}
			return article;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected Form<Article> createForm() {
			Form<Article> form = new Form<>(3);
			form.line(Form.readonly(Article.$.number), Form.readonly(Article.$.name));
			pricesFormElement = new TableFormElement<>(Article.$.prices, new ArticlePriceFormFactory(), true);
			form.line(pricesFormElement);
			return form;
		}
		
		protected class ArticlePriceFormFactory implements TableFormElement.TableRowFormFactory<ArticlePrice> {

			@Override
			public Form<ArticlePrice> create(ArticlePrice articlePrice, int row, boolean editable) {
				ActionGroup actionGroup = new ActionGroup("");
				// Delete is offered only while more than one price exists, so the form cannot
				// remove the last row. Add is offered on every row and inserts after that row.
				if (getObject().prices.size() > 1) {
					actionGroup.add(new DeleteArticlePriceAction(row));
				}
				actionGroup.add(new AddArticlePriceAction(row));
				ArticlePriceFormElement min_qty = new ArticlePriceFormElement(ArticlePrice.$.minQty, actionGroup);
				
				Form<ArticlePrice> form = new Form<ArticlePrice>(true, 6, 33);
				// Only the first row shows column captions, so the rows read as one table.
				form.setIgnoreCaption(row > 0);
				form.line(min_qty, dateWithPlaceHolder(ArticlePrice.$.from, editable), dateWithPlaceHolder(ArticlePrice.$.to, editable), new CurrencyFormElement(ArticlePrice.$.currency), ArticlePrice.$.price);
				return form;
			}
		}

		private LocalDateFormElement dateWithPlaceHolder(LocalDate key, boolean editable) {
			LocalDateFormElement dateFormElement = new LocalDateFormElement(Keys.getProperty(key), editable);
			// The placeholder can be set only on the JSON frontend's text field; other frontends
			// show the date field without it.
			if (dateFormElement.getComponent() instanceof JsonTextField) {
				((JsonTextField) dateFormElement.getComponent()).setPlaceholder(Resources.getString("Placeholder.LocalDate"));
			}
			return dateFormElement;
		}
		
		/**
		 * Shows the minimum quantity field inside a lookup that offers the row's add and delete
		 * actions. Value and change listener go to the inner BigDecimal element, while the lookup
		 * is the component shown.
		 */
		private static class ArticlePriceFormElement extends AbstractFormElement<BigDecimal> {
			private final BigDecimalFormElement formElement;
			private final Frontend.Input<String> lookup;

			public ArticlePriceFormElement(BigDecimal key, ActionGroup actionGroup) {
				super(key);
				this.formElement = new BigDecimalFormElement(key, true);
				this.lookup = Frontend.getInstance().createLookup((Frontend.Input<String>) formElement.getComponent(), actionGroup);
				LisheaneFrontend.setCssClass(lookup, "lookupRight");
			}

			@Override
			public void setValue(BigDecimal value) {
				formElement.setValue(value);
			}

			@Override
			public BigDecimal getValue() {
				return formElement.getValue();
			}

			@Override
			public Frontend.IComponent getComponent() {
				return lookup;
			}

			@Override
			public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {
				formElement.setChangeListener(changeListener);
			}
		}

		@Override
		protected ArticleView save(Article object) {
			// Saves the article and returns a freshly loaded view, which finished then passes to
			// setObject.
			Backend.update(object);
			return Backend.execute(new ArticleLoader(object.id)).get(0);
		}

		@Override
		protected void finished(ArticleView result) {
			ArticlePage.this.setObject(result);
		}

		public class DeleteArticlePriceAction extends Action {
			private final int row;

			public DeleteArticlePriceAction(int row) {
				this.row = row;
			}

			@Override
			public void run() {
				// Removes the row by the index captured when its row form was created.
				getObject().prices.remove(row);
				updatePrices();
			}
		}
		
		public class AddArticlePriceAction extends Action {
			private final int row;

			public AddArticlePriceAction(int row) {
				this.row = row;
			}

			@Override
			protected String getResourceName() {
				return "ArticlePricesEditor." + getClass().getSimpleName();
			}

			@Override
			public void run() {
				ArticlePrice newPrice = new ArticlePrice();
				// The new row copies the currency of the row it is inserted after. If that row has
				// an end date, the new row starts the day after it with the same minimum quantity;
				// otherwise from and minQty stay unset.
				ArticlePrice previousArticlePrice = getObject().prices.get(row);
				newPrice.currency = previousArticlePrice.currency;
				if (previousArticlePrice.to != null) {
					newPrice.from = previousArticlePrice.to.plusDays(1); 
					newPrice.minQty = previousArticlePrice.minQty;
				}
				getObject().prices.add(row + 1, newPrice);
				updatePrices();
			}
		}

		private void updatePrices() {
			// Row forms hold their row index in their actions, so the cache is cleared to rebuild
			// them with indexes that match the list after an insert or removal.
			pricesFormElement.clearFormCache();
			pricesFormElement.setValueAndFireChange(getObject().prices);
		}
	}
}
