/*
 * Shows a filterable, multi-select table of article views with actions for editing, stock
 * transactions, sales, purchases, activation and JSON export. The overview form is bound to the
 * shared ArticleFilter. Each edit in that form triggers a refresh, and the refresh reloads rows
 * through ArticleLoader with the same filter. The filter's flags also decide which optional
 * columns getColumns adds. Most actions read the full Article from the backend by articleId before
 * working on it, and then report back through their finished listener.
 */
package lish.frontend.article;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lish.backend.article.ArticleLoader;
import lish.backend.sync.FileUtil;
import lish.frontend.order.Calculation;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.frontend.sync.FileTablePage;
import lish.frontend.util.MoneyRenderer;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleView;
import lish.model.article.SalesCategory;
import lish.model.common.Dbo;
import lish.model.finance.Vat;
import lish.model.order.Position;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.StockTrxType;
import lish.tango.EntityJsonWriter;
import lish.tango.TangoRpcHttpHandler;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Code;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.util.FieldUtils;

public class ArticleTablePage extends TablePage<ArticleView> {

	/**
	 * Holds the last list returned by load, so the number column can hand ArticlePage the whole
	 * loaded set rather than only the clicked row; it is null until the first load.
	 */
	private List<ArticleView> allObjects;
	/**
	 * One instance is shared by the overview form, getColumns and ArticleLoader, and the form
	 * edits its fields in place.
	 */
	private final ArticleFilter filter = new ArticleFilter();

	@Override
	protected Frontend.FormContent getOverview() {
		Form<ArticleFilter> form = new Form<>(4);
		form.line(ArticleFilter.$.articleGroup, ArticleFilter.$.articleBrand, ArticleFilter.$.hideVariants, ArticleFilter.$.showInactive);
		// Any filter edit reloads the table through load(), which passes the same filter object to
		// the backend.
		form.setChangeListener(source -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>();
		columns.add(createNumberColumn());
		columns.add(ArticleView.$.name);
		// The variant column appears only while variants are not hidden.
		if (!filter.hideVariants) {
			columns.add(ArticleView.$.variant);
		}
		// Quantity columns are wrapped in MinAvailableColumn so that each one gets the stock-level
		// colouring, while both prices go through MoneyRenderer.
		columns.addAll(List.of(ArticleView.$.type, ArticleView.$.articleGroup,
				new MinAvailableColumn<>(ArticleView.$.qty),
				new MinAvailableColumn<>(ArticleView.$.qtySum),
				new MinAvailableColumn<>(ArticleView.$.getUnit()),
				new MinAvailableColumn<>(ArticleView.$.qtyReserved),
				new MinAvailableColumn<>(ArticleView.$.qtyPurchaseOpen),
				new MoneyRenderer(ArticleView.$.purchasePrice),
				new MoneyRenderer(ArticleView.$.price)));
		// The active flag is shown only when inactive articles may appear.
		if (filter.showInactive) {
			columns.add(new Dbo.ActiveColumn(ArticleView.$.active));
		}
		return columns.toArray();
	}

	/**
	 * The route is built from articleId, so articleId 42 gives "/article/42". Running the column
	 * opens ArticlePage with allObjects, which is the list from the most recent load.
	 */
	protected Column<ArticleView, String> createNumberColumn() {
		return new Column<>(ArticleView.$.number) {
			@Override
			public String getRoute(ArticleView article, String value) {
				return "/article/" + article.articleId;
			}

			@Override
			public void run(ArticleView article) {
				Frontend.show(new ArticlePage(article, allObjects));
			}
		};
	}

	@Override
	protected List<ArticleView> load() {
		// The result is cached in allObjects before it is returned, because the number column
		// reads that field later.
		allObjects = Backend.execute(new ArticleLoader(filter));
		return allObjects;
	}

	@Override
	protected boolean allowMultiselect() {
		return true;
	}

	@Override
	public List<Action> getTableActions() {
		// Separators split the actions into three groups: creating and editing, stock and trade
		// actions, and export. Delivery and consumation reuse ConsumeArticleTableAction, intake
		// uses the multi-selection ProduceArticlesTableAction, and production uses the
		// single-selection ProduceArticleTableAction.
		var actions = new ObjectActionGroup<ArticleView>(null);
		actions.add(new NewArticleMenu());
		actions.addSeparator();
		actions.add(new ArticleTableEditor());
		actions.addSeparator();
		actions.add(new ProduceArticlesTableAction(StockTrxType.intake));
		actions.add(new ConsumeArticleTableAction(StockTrxType.delivery));
		actions.add(new ProduceArticleTableAction(StockTrxType.production));
		actions.add(new ConsumeArticleTableAction(StockTrxType.consumation));
		actions.add(new ArticleSaleAction());
		actions.add(new ArticlePurchaseAction());
		actions.add(new ActivateTableAction());
		actions.add(new DeactivateTableAction());
		actions.addSeparator();
		actions.add(new ExportArticlesAction());
		return actions.getItems();
	}

	@Override
	public void action(ArticleView articleView) {
		// Services get ServiceEditor and every other type gets ArticleEditor, and both reload the
		// table once the editor finishes.
		if (articleView.type == ArticleBase.ArticleType.service) {
			new ServiceEditor(articleView).run(result -> refresh());
		} else {
			new ArticleEditor(articleView).run(result -> refresh());
		}
	}

	public void finished(Object result) {
		refresh();
	}

	/**
	 * Colours any column it wraps from the row's quantities, not from the cell value, so all
	 * wrapped columns of a row share one colour.
	 */
	private static class MinAvailableColumn<COLUMN> extends Column<ArticleView, COLUMN> {

		public MinAvailableColumn(COLUMN key) {
			super(key);
		}

		// red when the available quantity is below the minimum, yellow if open purchases cover the gap
		@Override
		public Rendering.ColorName getColor(ArticleView article, COLUMN value) {
			if (article.qtySum != null) {
				// Example: qtySum 10 and qtyReserved 4 leave 6 available, and a minimalQty of 8
				// gives -2. With qtyPurchaseOpen 3 the sum is 1, which is not negative, so the
				// cell is YELLOW; without open purchases it is RED. A null qtySum skips the check
				// and falls back to the default colour.
				BigDecimal qtyAvailable = article.qtyReserved == null ? article.qtySum : article.qtySum.subtract(article.qtyReserved);
				BigDecimal qtyAvailableOverMinimum = article.minimalQty == null ? qtyAvailable : qtyAvailable.subtract(article.minimalQty);
				if (qtyAvailableOverMinimum.signum() < 0) {
					if (article.qtyPurchaseOpen != null && qtyAvailableOverMinimum.add(article.qtyPurchaseOpen).signum() >= 0) {
						return Rendering.ColorName.YELLOW;
					} else {
						return Rendering.ColorName.RED;
					}
				}
			}
			return super.getColor(article, value);
		}

	}

	/**
	 * Uses the resource name of ArticleEditAction for its label and delegates to the page's
	 * action(), so editing from the menu takes the same service/article branch as activating a
	 * row.
	 */
	private class ArticleTableEditor extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		protected String getResourceName() {
			return ArticlePage.ArticleEditAction.class.getSimpleName();
		}
		
		@Override
		public void run() {
			ArticleTablePage.this.action(getSelectedObject());
		}
	}
	
	/**
	 * Re-reads and saves only the selected articles that are inactive, skipping those already
	 * active, and notifies the finished listener once with null after the loop. It is enabled when
	 * at least one selected row is inactive.
	 */
	public static class ActivateTableAction extends TablePage.AbstractObjectsAction<ArticleView> {

		@Override
		public void run() {
			for (ArticleView o : getSelectedObjects()) {
				if (!o.isActive()) {
					var article = Backend.read(Article.class, o.articleId);
					article.active = true;
					Backend.save(article);
				}
			}
			getFinishedListener().accept(null);
		}

		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(o -> !o.isActive());
		}

	}

	/**
	 * Mirrors ActivateTableAction: only active selections are re-read, set inactive and saved, and
	 * it is enabled when at least one selected row is active.
	 */
	public static class DeactivateTableAction extends TablePage.AbstractObjectsAction<ArticleView> {

		@Override
		public void run() {
			for (ArticleView o : getSelectedObjects()) {
				if (o.isActive()) {
					var article = Backend.read(Article.class, o.articleId);
					article.active = false;
					Backend.save(article);
				}
			}
			getFinishedListener().accept(null);
		}

		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(o -> o.isActive());
		}

	}

	/**
	 * Enabled only for a non-empty selection in which every article is stockable. The whole
	 * selection goes to ProductionsEditor, and the label key is built from the type, for example
	 * "StockTrxType.intake".
	 */
	public static class ProduceArticlesTableAction extends TablePage.AbstractObjectsAction<ArticleView> {

		private final StockTrxType stockTrxType;

		public ProduceArticlesTableAction(StockTrxType stockTrxType) {
			this.stockTrxType = stockTrxType;
		}

		@Override
		protected boolean accept(List<ArticleView> articles) {
			return !articles.isEmpty() && articles.stream().noneMatch(a -> !a.isStockable());
		}

		@Override
		protected String getResourceName() {
			return "StockTrxType." + stockTrxType;
		}

		@Override
		public void run() {
			new ProductionsEditor(getSelectedObjects(), stockTrxType).run(result -> getFinishedListener().accept(null));
		}

	}

	/**
	 * Single-selection counterpart that reads the full Article and opens ProductionEditor; it is
	 * disabled when nothing is selected or the article is not stockable.
	 */
	public static class ProduceArticleTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		private final StockTrxType stockTrxType;

		public ProduceArticleTableAction(StockTrxType stockTrxType) {
			this.stockTrxType = stockTrxType;
		}

		@Override
		protected boolean accept(ArticleView article) {
			return article != null && article.isStockable();
		}

		@Override
		protected String getResourceName() {
			return "StockTrxType." + stockTrxType;
		}

		@Override
		public void run() {
			Article article = Backend.read(Article.class, getSelectedObject().articleId);
			new ProductionEditor(article, stockTrxType).run(result -> getFinishedListener().accept(null));
		}
	}

	/**
	 * Enabled only for a stockable article with a positive qty, so that zero or unknown stock
	 * cannot be consumed. The article is read fully and converted into a Position.PositionArticle
	 * view for ConsumationEditor.
	 */
	public static class ConsumeArticleTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		private final StockTrxType stockTrxType;

		public ConsumeArticleTableAction(StockTrxType stockTrxType) {
			this.stockTrxType = stockTrxType;
		}

		@Override
		protected String getResourceName() {
			return "StockTrxType." + stockTrxType;
		}

		@Override
		public void run() {
			var article = Backend.read(Article.class, getSelectedObject().articleId);
			new ConsumationEditor(ViewUtils.view(article, new Position.PositionArticle()), stockTrxType).run(result -> getFinishedListener().accept(null));
		}

		@Override
		public boolean accept(ArticleView article) {
			return article != null && article.isStockable() && article.qty != null && article.qty.signum() > 0;
		}
	}

	/**
	 * Builds a new sale with one position of quantity 1 for each active selected article, skipping
	 * inactive ones. After SaleCreator finishes, the page of the created sale is shown.
	 */
	public static class ArticleSaleAction extends TablePage.AbstractObjectsAction<ArticleView> {

		@Override
		public void run() {
			var newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
			newSaleEditModel.positions = new ArrayList<>();
			for (ArticleView a : getSelectedObjects()) {
				if (a.isActive()) {
					Position.PositionArticle article = Backend.read(Position.PositionArticle.class, a.articleId);
					newSaleEditModel.positions.add(new NewSaleMenu.NewSalePosition(article, BigDecimal.ONE));
				}
			}
			SaleCreator editor = new SaleCreator(newSaleEditModel);
			editor.run(createdSale -> Frontend.show(createdSale.createPage(null)));
		}

		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(a -> a.isActive());
		}

	}

	/**
	 * Prefills a new purchase with one position for each active selected article, deriving the
	 * quantity from the view's stock figures. The purchase is handed to PurchaseEditor through
	 * selectionChanged before run, and the created purchase's page is shown afterwards.
	 */
	public static class ArticlePurchaseAction extends TablePage.AbstractObjectsAction<ArticleView> {

		@Override
		public void run() {
			Purchase purchase = new Purchase();
			purchase.init();
			for (ArticleView a : getSelectedObjects()) {
				if (a.isActive()) {
					PurchasePosition position = new PurchasePosition();
					position.purchase = purchase;
					// pos is one more than the number of positions already added, so positions are
					// numbered in selection order.
					position.pos = purchase.positions.size() + 1;
					Article article = Backend.read(Article.class, a.articleId);
					// Null quantities count as zero. Reserved, stock and open purchase quantities
					// are combined through Calculation.subtract.
					BigDecimal qty = Calculation.subtract(Objects.requireNonNullElse(a.qtyReserved, BigDecimal.ZERO), Objects.requireNonNullElse(a.qty, BigDecimal.ZERO));
					qty = Calculation.subtract(qty, Objects.requireNonNullElse(a.qtyPurchaseOpen, BigDecimal.ZERO));
					// The result is raised to at least minimalQty. Example: a derived -3 with no
					// minimalQty becomes max(-3, 0) = 0, which leaves the position quantity null;
					// with minimalQty 5 it becomes 5.
					qty = qty.max(Objects.requireNonNullElse(a.minimalQty, BigDecimal.ZERO));
					position.setArticle(article, qty.signum() != 0 ? qty : null);
					purchase.positions.add(position);
				}
			}

			PurchaseEditor editor = new PurchaseEditor();
			editor.selectionChanged(purchase);
			editor.run(createdPurchase -> Frontend.show(createdPurchase.createPage(null)));
		}

		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(a -> a.isActive());
		}

	}

	/**
	 * The $ key instance lets the form address these fields. Both flags start false, so by default
	 * the variant column is shown and the active column is hidden.
	 */
	public static class ArticleFilter {
		public static final ArticleFilter $ = Keys.of(ArticleFilter.class);

		public ArticleBrand articleBrand;
		public ArticleGroup articleGroup;
		public Boolean hideVariants = false;
		public Boolean showInactive = false;
	}

	public static class ExportArticlesAction extends TablePage.AbstractObjectsAction<ArticleView> {

		@Override
		public void run() {
			// Several variant rows can share one article base, so base ids are deduplicated to
			// read each base only once.
			List<Integer> articleBaseIds = getSelectedObjects().stream().map(a -> a.articleBaseId).distinct().toList();
			List<Integer> articleIds = getSelectedObjects().stream().map(a -> a.articleId).distinct().toList();
			ArticlesDto export = new ArticlesDto();
			// Fills every list property of ArticlesDto by its element type. ArticleBase and
			// Article lists come from shallow reads of the selected ids, Code types are exported
			// whole with By.ALL, and any other type stays an empty list. Technical fields are
			// cleared from each list before it is set.
			for (Property property : FlatProperties.getListProperties(ArticlesDto.class)) {
				Class<?> clazz = property.getGenericClass();
				List list = new ArrayList<>();
				if (clazz == ArticleBase.class) {
					articleBaseIds.stream().map(id -> Backend.execute(new TangoRpcHttpHandler.ReadShallowTransaction(clazz, id))).forEach(list::add);
				} else if (clazz == Article.class) {
					articleIds.stream().map(id -> Backend.execute(new TangoRpcHttpHandler.ReadShallowTransaction(clazz, id))).forEach(list::add);
				} else if (Code.class.isAssignableFrom(clazz)) {
					Backend.getInstance();
					list = Backend.find(clazz, By.ALL);
				}
				FieldUtils.traverse(list, FieldUtils.CLEAR_TECHNICAL_FIELDS);
				property.setValue(export, list);
			}
			// Colons are replaced because they are not usable in file names on every system.
			// Cutting at 23 characters keeps the timestamp down to milliseconds
			// (yyyy-MM-ddTHH_mm_ss.SSS), and shorter strings without a fraction are kept whole.
			String time = LocalDateTime.now().toString().replaceAll(":", "_");
			time = time.substring(0, Math.min(23, time.length()));
			File file = new File(FileUtil.FileCategory.out.getDirectory(true).get(), "articles_" + time + ".json");
			String content = EntityJsonWriter.write(export, true);
			// On success the file list page is shown; on an IOException the user sees the message
			// and the stack trace is printed.
			try {
				Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
				Frontend.show(new FileTablePage());
			} catch (IOException e) {
				Frontend.showError("Export fehlgeschlagen: " + e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Each list starts empty and is replaced in run. The field types decide which branch of
		 * the export loop fills them.
		 */
		public static class ArticlesDto {
			public List<ArticleBrand> articleBrandList = Collections.emptyList();
			public List<ArticleGroup> articleGroupList = Collections.emptyList();
			public List<SalesCategory> salesCategoryList = Collections.emptyList();
			public List<Vat> vatList = Collections.emptyList();
			public List<ArticleBase> articleBaseList = Collections.emptyList();
			public List<Article> articleList = Collections.emptyList();
		}

	}
}
