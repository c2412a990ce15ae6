/*
 * Shows an article's stock quantity as a form element that switches between three displays,
 * depending on how many stocks the company has and how many per-stock quantities exist: nothing, a
 * directly editable decimal field, or a read-only total with a lookup that opens a per-stock
 * editor. setValue sums the per-stock quantities into the total and picks the display. getValue
 * writes the edited total back into the first StockQty, creating one against the active stock if
 * needed, but only while the plain field is shown. The nested editor works on a clone, adds empty
 * rows for stocks that have no quantity when all stocks are shown, and drops rows lacking quantity
 * or stock on save.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.Article.ArticleRef;
import lish.model.article.Article.ArticleStockQty;
import lish.model.stock.Stock;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;

public class ArticleStockQtyFormElement extends AbstractFormElement<ArticleStockQty> {
	/**
	 * Container whose content setValue swaps; it is the one component handed to the form and stays
	 * the same object for the element's lifetime.
	 */
	private final SwitchComponent component;
	/**
	 * Content currently shown; getValue compares it with the delegate's component to tell whether
	 * the plain field is in use, and null means nothing is shown.
	 */
	private IComponent shownComponent;
	private BigDecimalFormElement delegate;
	/**
	 * Created on the first value that needs the lookup and then reused, so later setValue calls do
	 * not wrap the delegate field again.
	 */
	private Input<String> lookup;
	private ChangeListener<FormElement<?>> changeListener;
	private ArticleStockQty articleStockQty;

	protected ArticleStockQtyFormElement(ArticleStockQty key) {
		super(key);
		this.component = Frontend.getInstance().createSwitchComponent();
		this.delegate = new BigDecimalFormElement(StockQty.$.qty, true);
		
	}

	@Override
	public void setValue(ArticleStockQty articleStockQty) {
		this.articleStockQty = articleStockQty;
		// The argument must not be null. Example: quantities 3 and 4.5 give a total of 7.5;
		// without a list the total is null.
		articleStockQty.stockQty = articleStockQty.stockQtys != null ? LisheaneRepository.sum(articleStockQty.stockQtys.stream(), sq -> sq.qty) : null;
		delegate.setValue(articleStockQty.stockQty);
		int stockCount = articleStockQty.getCompanyStockCount();
		
		// Example: no company stock and no quantities hides the element; one stock with at most
		// one quantity allows direct editing; two stocks, or one stock with two recorded
		// quantities, give the read-only lookup.
		if (stockCount < 1 && (articleStockQty.stockQtys == null || articleStockQty.stockQtys.isEmpty())) {
			shownComponent = null;
		} else if (stockCount == 1 && (articleStockQty.stockQtys == null || articleStockQty.stockQtys.size() <= 1)) {
			delegate.setEnabled(true);
			shownComponent = delegate.getComponent();
		} else {
			// The total comes from several rows here, so it can only change through the editor.
			delegate.setEnabled(false);
			
			if (lookup == null) {
				lookup = Frontend.getInstance().createLookup((Input) delegate.getComponent(), (Runnable) this::articleInventory);
				LisheaneFrontend.setCssClass(lookup, "lookupRight");
			}
			shownComponent = lookup;
		}
		component.show(shownComponent);
	}
	
	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {
		super.setChangeListener(changeListener);
		// Delegate edits are reported with this element as the source, so the form sees a change
		// of the whole ArticleStockQty.
		delegate.setChangeListener((source) -> changeListener.changed(this));
	}
	
	/**
	 * The result goes through setValue again, so the total is recomputed and the display re-chosen
	 * before the form is notified.
	 */
	private void articleInventory() {
		new ArticleStockQtyEditor(articleStockQty).run(result -> {
			setValue(result);
			fireChange();
		});
	}
	
	@Override
	public ArticleStockQty getValue() {
		// Only the directly editable case writes back; in the lookup case the editor result was
		// already stored by setValue.
		if (shownComponent == delegate.getComponent()) {
			if (articleStockQty.stockQtys == null) {
				articleStockQty.stockQtys = new ArrayList<>();
			}
			
			if (articleStockQty.stockQtys.isEmpty()) {
				StockQty stockQty = new StockQty();
				stockQty.article = new ArticleRef();
				// Id -1 matches what the editor assigns to its rows.
				stockQty.article.id = -1;
				// The new quantity is booked against the stock returned by the active filter.
				stockQty.stock = Backend.findOne(StockRef.class, StockRef.$.active());
				stockQty.qty = (BigDecimal) delegate.getValue();
				articleStockQty.stockQtys.add(stockQty);
			} else {
				// The chosen branch allows at most one row here, so the first row carries the
				// whole quantity.
				articleStockQty.stockQtys.get(0).qty = (BigDecimal) delegate.getValue();
			}
		}
		return articleStockQty;
	}

	@Override
	public IComponent getComponent() {
		return component;
	}

	/**
	 * Dialog with one StockQty row per stock; it edits a copy, and the form element changes only
	 * when the result is passed to setValue.
	 */
	public static class ArticleStockQtyEditor extends Editor.SimpleEditor<ArticleStockQty> {
		/**
		 * Static and shared by every editor; createObject resets its id to -1, and every row of
		 * the edited copy points to this one object.
		 */
		private static ArticleRef dummyArticle = new ArticleRef();
		
		private final ArticleStockQty articleStockQty;
		private TableFormElement<StockQty> tableFormElement;
		
		public ArticleStockQtyEditor(ArticleStockQty articleStockQty) {
			this.articleStockQty = Objects.requireNonNull(articleStockQty);
		}
		
		@Override
		protected ArticleStockQty createObject() {
			ArticleStockQty object = CloneHelper.clone(articleStockQty);
			if (object.stockQtys == null) {
				object.stockQtys = new ArrayList<>();
			}
			// Example: stocks A, B and C with a quantity only for A adds empty rows for B and C,
			// so every stock appears.
			if (articleStockQty.showAllStocks()) {
				List<Integer> stockIds = object.stockQtys.stream().map(st -> st.stock.id).toList();
				for (Stock.StockRef stock : object.getStocks()) {
					if (!stockIds.contains(stock.id)) {
						StockQty stockQty = new StockQty();
						stockQty.stock = stock;
						object.stockQtys.add(stockQty);
					}
				}
			}
			// Guarantees the table shows at least one row to fill in.
			if (object.stockQtys.isEmpty()) {
				object.stockQtys.add(new StockQty());
			}
			dummyArticle.id = -1;
			object.stockQtys.forEach(sq -> sq.article = dummyArticle);
			return object;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Form<ArticleStockQty> createForm() {
			Form<ArticleStockQty> form = new Form<>(true, 2);
			form.line(new Object[] {
					tableFormElement = new TableFormElement<>(ArticleStockQty.$.stockQtys, new ArticleStockQtyTableRowFormFactory(articleStockQty.unit), true),
					});
			return form;
		}
		
		public int getHeight() {
			return 300;
		}
		
		private class ArticleStockQtyTableRowFormFactory implements TableRowFormFactory<StockQty> {
			private final String unit;

			public ArticleStockQtyTableRowFormFactory(String unit) {
				this.unit = unit;
			}
			
			
			@Override
			public Form<StockQty> create(StockQty object, int row, boolean editable) {
				// Stock spans two columns and quantity one, plus one for the unit text when
				// present, hence 4 or 3.
				Form<StockQty> form = new Form<>(true, unit != null ? 4 : 3, 50);
				// Only the first row shows captions, so the table has a single header line.
				form.setIgnoreCaption(row > 0);
				
				FormElementList line = new FormElementList();
				// With all stocks listed the stock uses the key's default element; otherwise a
				// combo box limited to the company's stocks lets added rows choose one.
				if (articleStockQty.showAllStocks()) {
					line.add(StockQty.$.stock, 2);
				} else {
					ComboBoxFormElement<StockRef> stockFormElement = new ComboBoxFormElement<>(StockQty.$.stock, getObject().getStocks());
					line.add(stockFormElement, 2);
				}
				line.add(StockQty.$.qty, 1);
				if (unit != null) {					
					line.add(unit, 1);
				}
				form.line(line.toArray());
				return form;
			}
			
			public IComponent createFooter() {
				// No add footer when every stock already has a row.
				if (getObject().showAllStocks()) {
					return null;
				}
				else {
					List<Action> actions = List.of(new AddArticleStockAction());
					return TableRowFormFactory.createFooter(actions, 3, 1);
				}
			}
		}
		
		@Override
		protected ArticleStockQty save(ArticleStockQty articleStockQty) {
			// Drops rows whose quantity or stock is empty, including padded rows the user left
			// blank.
			articleStockQty.stockQtys.removeIf(sq -> EmptyObjects.isEmpty(sq.qty) || EmptyObjects.isEmpty(sq.stock));
			return articleStockQty;
		}
		
		private class AddArticleStockAction extends Action {
			@Override
			public void run() {
				StockQty newStockQty = new StockQty();
				newStockQty.article = dummyArticle;
				getObject().stockQtys.add(newStockQty);
				// Setting the list again makes the table build a form for the new row.
				tableFormElement.setValue(getObject().stockQtys);
			}
		}
	}
	
}
