/*
 * Lists stock quantities as a filterable, multi-select table with stock actions. One
 * StockQtyFilter instance is shared. The overview form edits it, each change triggers refresh,
 * load passes it to StockQtyViewLoader, and its charges flag decides extra columns. Clicking an
 * article number opens the article page. Clicking a quantity opens an editor whose save books
 * every edited quantity as a stock transaction. Table actions build a relocation from the selected
 * rows, extract packages, run an inventory, and show the stock transactions of the selected rows
 * in a detail page.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.backend.stock.StockQtyViewLoader;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.OrderPage;
import lish.frontend.purchase.IntakePage;
import lish.frontend.sale.DeliveryPage;
import lish.frontend.stock.ExtractPackageEditor;
import lish.frontend.stock.InventoryEditor;
import lish.frontend.stock.RelocationEditor;
import lish.frontend.stock.RelocationPage;
import lish.frontend.util.FormElementList;
import lish.model.admin.Department;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.order.Position;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.Separator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class StockQtyTablePage extends TableDetailPage<StockQtyView> {
	/**
	 * Shared by the overview form, getColumns and load, so all three see the same user input.
	 */
	private final StockQtyFilter filter = new StockQtyFilter();

	@Override
	protected Frontend.FormContent getOverview() {
		Form<StockQtyFilter> form;
		// Stock choice and the charges checkbox are offered only when there is more than one
		// stock. Otherwise the form filters by article text alone.
		if (Stock.moreThanOneAvailable()) {
			form = new Form<>(3);
			FormElementList formElementList = new FormElementList();
			ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(StockQtyFilter.$.stock, Stock.StockRef.getActives(Stock.StockType.stock));
			formElementList.add(stockFormElement);
			formElementList.add(StockQtyFilter.$.article);
			formElementList.add(StockQtyFilter.$.charges);
			form.line(formElementList.toArray());
		} else {
			form = new Form<>(1);
			form.line(StockQtyFilter.$.article);	
		}
		// Each edit in the filter form reloads the table with the updated filter.
		form.setChangeListener(source -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>();
		if (Stock.moreThanOneAvailable()) {
			columns.add(StockQtyView.$.stockName);
		}
		if (Stock.stockPlacesAvailable()) {
			columns.add(StockQtyView.$.stockPlaceName);
		}
		columns.add(createNumberColumn());
		columns.add(StockQtyView.$.name);
		// The variant column appears only when a backend query reports at least one stock quantity
		// with a variant. The query runs each time the columns are built.
		if (Backend.execute(new StockQtyViewLoader.HasStockQtyWithVariantTransaction()).booleanValue()) {
			columns.add(StockQtyView.$.variant);
		}
		columns.add(createStockQtyColumn());
		// The charge, expiry and serial columns depend on the filter's charges flag at the moment
		// columns are built.
		if (filter.charges) {
			columns.add(StockQtyView.$.chargeNumber);
			columns.add(StockQtyView.$.expiryDate);
			columns.add(StockQtyView.$.serialNumber);
		}
		return columns.toArray();
	}
	
	protected Column<StockQtyView, String> createNumberColumn() {
		return new Column<>(StockQtyView.$.number) {
			@Override
			public String getHeader() {
				return Resources.getString(Article.class);
			}

			@Override
			public boolean isLink(StockQtyView order, String value) {
				return true;
			}
			
			@Override
			public void run(StockQtyView order) {
				// Looks up the article view by id. When nothing is found the click does nothing;
				// otherwise the first match is shown.
				List<ArticleView> articles = Backend.execute(new ArticleLoader(order.articleId));
				if (!articles.isEmpty()) {
					Frontend.show(new ArticlePage(articles.get(0), null));
				}
				
			}
		};
	}

	protected Column<StockQtyView, StringBuilder> createStockQtyColumn() {
		return new Column<StockQtyView, StringBuilder>(StockQtyView.$.getQtyUnit()) {

			@Override
			public ColumnAlignment getAlignment() {
				return ColumnAlignment.end;
			}

			@Override
			public boolean isLink(StockQtyView stockQtyView, StringBuilder value) {
				return true;
			}

			@Override
			public void run(StockQtyView stockQtyView) {
				Article.ArticleStockQty articleStockQty = new Article.ArticleStockQty();
				articleStockQty.unit = stockQtyView.getUnit();
				// Loads every stock quantity of the article, across all stocks, not only the
				// clicked row's quantity.
				articleStockQty.stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, stockQtyView.articleId));
				
				new ArticleStockQtyFormElement.ArticleStockQtyEditor(articleStockQty) {
					@Override
					protected Article.ArticleStockQty save(Article.ArticleStockQty articleStockQty) {
						// The reference carries only the id. It is set as both source and target
						// article so each booking concerns this one article.
						Article.ArticleRef articleRef = new Article.ArticleRef();
						articleRef.id = stockQtyView.articleId;
						Backend.execute(new StockQtyTablePageInventoryTransaction(articleStockQty, articleRef));
						return articleStockQty;
					}
				}.run(result -> refresh());
			}
		};
	}

	// Books each edited stock quantity as a stock transaction for the article
	private static record StockQtyTablePageInventoryTransaction(Article.ArticleStockQty articleStockQty, Article.ArticleRef articleRef) implements Transaction<Void> {
		@Override
		public Void execute() {
			// Each quantity is turned into a StockTrxTransaction and executed in turn inside this
			// transaction's execute.
			for (StockQty stockQty : articleStockQty.stockQtys) {
				StockTrxTransaction trx = StockTrxTransaction.from(stockQty);
				trx.fromArticle = trx.toArticle = articleRef;
				trx.execute();
			}
			return null;
		}
	}

	@Override
	protected boolean allowMultiselect() {
		return true;
	}
	@Override
	protected List<StockQtyView> load() {
		return Backend.execute(new StockQtyViewLoader(filter));
	}

	@Override
	protected Page getDetailPage(StockQtyView mainObject) {
		// Rows have no detail page of their own; detail content comes from the table actions.
		return null;
	}
	
	@Override
	public List<Action> getTableActions() {
		ArrayList<Action> actions = new ArrayList<>();
		// Relocation needs a second stock to move to, so it is offered only when several stocks
		// exist.
		if (Stock.moreThanOneAvailable()) {
			actions.add(new StockQtyRelocationAction());
		}
		actions.addAll(List.of(new ExtractPackageAction(), new InventoryEditor(), new DetailPageAction(new StockStockTrxPage(), "StockStockTrxPage")));
		// The stock administration page is added, after a separator, only for admins or in dev
		// mode.
		if (Subject.currentHasRole("admin") || Configuration.isDevModeActive()) {
			actions.add(new Separator());
			actions.add(new PageAction(new StockTablePage(), Resources.getString("Stocks")));
		}
		return actions;
	}

	private class StockQtyRelocationAction extends AbstractObjectsAction<StockQtyView> {

		@Override
		public void run() {
			// accept guarantees the list is non-empty and that all rows share one stockId, so
			// reading the first row below is valid.
			List<StockQtyView> stockQtys = getSelectedObjects();
			Relocation relocation = new Relocation();
			relocation.init();
			// The relocation is created with closed status before the editor opens.
			relocation.status = Relocation.RelocationStatus.closed;
			
			// The source stock comes from the first row's stock place, resolved to its stock. This
			// holds for every row because accept requires the same stock.
			Stock fromStockPlace = Backend.read(Stock.class, stockQtys.get(0).stockPlaceId);
			relocation.fromStock = fromStockPlace.getStock();
			
			int pos = 1;
			for (StockQtyView stockQty : stockQtys) {
				RelocationPosition position = new RelocationPosition();
				position.relocation = relocation;
				// Positions are numbered 1, 2, 3 and so on in selection order.
				position.pos = pos++;
				
				Article article = Backend.read(Article.class, stockQty.articleId);
				position.article = ViewUtils.view(article, new Position.PositionArticle());
				
				// Matches quantities at the row's stock place for its article. When the row has a
				// charge, only that charge matches; otherwise all quantities of the article at
				// that place match.
				Criteria criteria = By.field(StockQty.$.stock.id, stockQty.stockPlaceId)
						.and(By.field(StockQty.$.article.id, stockQty.articleId));
				if (stockQty.chargeId != null) {
					criteria = criteria.and(By.field(StockQty.$.articleCharge.id, stockQty.chargeId));
				}
				
				List<StockQty> selectionStockQtys = Backend.find(StockQty.class, criteria);
				// Each candidate quantity is tagged with the position's article before it goes
				// into the selection.
				selectionStockQtys.forEach(sq -> sq.positionArticle = position.article);
				// The first match is preselected; with no match the selection starts with null.
				position.stockQtySelection = new StockQtySelection(!selectionStockQtys.isEmpty() ? selectionStockQtys.get(0) : null, selectionStockQtys);
				
				// The full quantity of the row is proposed for moving.
				position.qty = stockQty.qty;
				position.fromStock = Backend.read(Stock.StockRef.class, stockQty.stockPlaceId);
				if (stockQty.chargeId != null) {
					position.articleCharge = Backend.read(ArticleCharge.class, stockQty.chargeId);
				}
				relocation.positions.add(position);
			}
				
			new RelocationEditor(relocation).run(result -> refresh());
		}

		@Override
		public boolean accept(List<StockQtyView> selectedObjects) {
			return !selectedObjects.isEmpty() && allSameStock(selectedObjects);
		}

		private boolean allSameStock(List<StockQtyView> stockQtys) {
			// Every row's stockId is compared with the first row's, so a single row always passes.
			Integer stock = null;
			for (StockQtyView stockQty : stockQtys) {
				if (stock == null) {
					stock = stockQty.stockId;
				} else {
					if (!stockQty.stockId.equals(stock)) {
						return false;
					}
				}
			}
			return true;
		}
	}
	
	private class ExtractPackageAction extends AbstractObjectAction<StockQtyView> {

		@Override
		public void run() {
			Article article = Backend.read(Article.class, getSelectedObject().articleId);
			// Only package articles can be extracted; other articles get a message instead of the
			// editor.
			if (article.isPackage()) {
				new ExtractPackageEditor(getSelectedObject()).run(result -> refresh());
			} else {
				Frontend.showMessage("Artikel ist keine Verpackungseinheit");
			}
		}
	}
	
	public static class StockQtyFilter {
		/**
		 * Key object whose fields give the property references used by the filter form and loader.
		 */
		public final static StockQtyFilter $ = Keys.of(StockQtyFilter.class);

		public Department department = null;
		@Size(255)
		public String article;
		public Stock.StockRef stock;
		/**
		 * Starts false, so charge columns are hidden until the user ticks the box.
		 */
		public @NotEmpty Boolean charges = false;
	}
	
	/**
	 * Shows the stock transactions that touch the rows selected in the main table. setObjects
	 * stores the selection and reloads.
	 */
	public static class StockStockTrxPage extends TablePage<StockTrx> implements ChangeableDetailPage<StockQtyView> {
		private List<StockQtyView> stocks;
		
		@Override
		protected Object[] getColumns() {
			Column<StockTrx, StockTrxType> columnType = new Column<StockTrx, StockTrxType>(StockTrx.$.type) {
				@Override
				public boolean isLink(StockTrx rowObject, StockTrxType type) {
					// A row is a link only when it has an order position and is a delivery,
					// purchase or intake transaction.
					return rowObject.orderPosition != null && (rowObject.type == StockTrxType.delivery || rowObject.type == StockTrxType.purchase || rowObject.type == StockTrxType.intake);
				}
				
				@Override
				public CharSequence render(StockTrx rowObject, StockTrxType value) {
					return Rendering.render(value);
				}
				
				@Override
				public Integer getWidth() {
					return 100;
				}
				
				@Override
				public void run(StockTrx rowObject) {
					// The order position is read as the position type matching the transaction
					// type, and a page opens only when that position is found.
					if (rowObject.type == StockTrxType.delivery) {
						DeliveryPosition deliveryPosition = Backend.read(DeliveryPosition.class, rowObject.orderPosition);
						if (deliveryPosition != null) {
							Frontend.show(new DeliveryPage(deliveryPosition.delivery, null));
						}
					}
					if (rowObject.type == StockTrxType.purchase) {
						PurchasePosition purchasePosition = Backend.read(PurchasePosition.class, rowObject.orderPosition);
						if (purchasePosition != null) {
							Frontend.show(new OrderPage<>(purchasePosition.purchase, null));
						}
					}
					if (rowObject.type == StockTrxType.intake) {
						IntakePosition intakePosition = Backend.read(IntakePosition.class, rowObject.orderPosition);
						if (intakePosition != null) {
							Frontend.show(new IntakePage(intakePosition.intake, null));
						}
					}
					if (rowObject.type == StockTrxType.relocation) {
						RelocationPosition relocationPosition = Backend.read(RelocationPosition.class, rowObject.orderPosition);
						if (relocationPosition != null) {
							Frontend.show(new RelocationPage(relocationPosition.relocation, null));
						}
					}
					
				}
			};
			
			return new Object[] {
				StockTrx.$.createDate,
				columnType,
				StockTrx.$.getArticle(), StockTrx.$.articleCharge,
				StockTrx.$.fromStock, StockTrx.$.fromQty, StockTrx.$.toStock, StockTrx.$.toQty,
				StockTrx.$.lastChangeUser
			};
		}

		@Override
		protected List<StockTrx> load() {
			// A null or empty selection yields an empty list without a backend query.
			if (stocks != null && !stocks.isEmpty()) {
				Criteria criteria = null;
				for (StockQtyView  s : stocks) {
					Integer stockPlaceId = s.stockPlaceId;
					// Per row the transaction must come from or go to the row's stock place. It is
					// narrowed by the row's charge when there is one, else by the article on
					// either side. The rows' criteria are OR-ed together. For example, rows (place
					// 3, article 5) and (place 4, charge 9) give (place 3 and article 5) or (place
					// 4 and charge 9).
					Criteria c = By.field(StockTrx.$.fromStock.id, stockPlaceId).or(By.field(StockTrx.$.toStock.id, stockPlaceId));
					if (s.chargeId != null) {
						c = c.and(By.field(StockTrx.$.articleCharge.id, s.chargeId));
					} else if (s.articleId != null) {
						c = c.and(By.field(StockTrx.$.fromArticle.id, s.articleId).or(By.field(StockTrx.$.toArticle.id, s.articleId)));
					}
					criteria = criteria == null ? c : criteria.or(c);
				}
				return Backend.find(StockTrx.class, criteria.order(StockTrx.$.createDate, false));
			} else {
				return Collections.emptyList();
			}
		}

		@Override
		public void setObjects(List<StockQtyView> stocks) {
			// The selection is stored before refresh so load sees it.
			this.stocks = stocks;
			refresh();
		}
	}
}
