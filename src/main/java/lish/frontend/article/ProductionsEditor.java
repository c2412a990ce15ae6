/*
 * Books several articles into stock at once, as production or intake. Each article from the list
 * becomes a row of a table form with article, charge, quantity and stock. A footer action can
 * append empty rows to the live model. save runs one ProductionTransaction, which executes one
 * StockTrxTransaction per row. The transaction type is copied into the model so the static record
 * can read it without the editor.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.order.Position;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.transaction.Transaction;

public class ProductionsEditor extends Editor.SimpleEditor<ProductionsEditor.ProductionEditModel> {
	private final List<ArticleView> articles;
	private final StockTrxType stockTrxType;
	
	public ProductionsEditor(List<ArticleView> articles, StockTrxType stockTrxType) {
		this.articles = articles;
		// Only production and intake are accepted; anything else, null included, throws.
		if (stockTrxType != StockTrxType.production && stockTrxType != StockTrxType.intake) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}

		this.stockTrxType = stockTrxType;
	}

	@Override
	protected String getResourceName() {
		return "StockTrxType." + stockTrxType;
	}
	
	@Override
	protected ProductionEditModel createObject() {
		ProductionEditModel production = new ProductionEditModel();
		production.stockTrxType = stockTrxType;
		
		// Looked up once and given to every prefilled row.
		Stock.StockRef onlyAvailableStock = Stock.StockRef.getOnlyAvailableStock();
		
		articles.stream().map(a -> {
			ProductionPosition p = new ProductionPosition();
	        // Each view is read again by its id to get the full article for the position.
	        p.article = Position.PositionArticle.of(Backend.read(Article.class, a.articleId));
			p.stock = onlyAvailableStock;
			return p;				
		}).forEach(production.positions::add);
		// An empty article list still yields one blank row to fill in.
		if (articles.isEmpty()) {
			production.positions.add(new ProductionPosition());
		}
		return production;
	}
	
	protected Form<ProductionEditModel> createForm() {
		Form<ProductionEditModel> form = new Form<>(true, 6, 40);
		TableFormElement<ProductionPosition> tableFormElement = new TableFormElement<>(ProductionEditModel.$.positions, new ProductionPositionFormFactory(), true);
		form.line(tableFormElement);
		return form;
	}
	protected class ProductionPositionFormFactory implements TableFormElement.TableRowFormFactory<ProductionPosition> {

		@Override
		public Form<ProductionPosition> create(ProductionPosition object, int rowIndex, boolean editable) {
			Form<ProductionPosition> form = new Form<>(editable, 9, 11);
			// Only row 0 shows captions, so the column headers appear once above the table.
			form.setIgnoreCaption(rowIndex > 0);
			
			FormElementList line = new FormElementList();
			line.add(new PositionFormFactory.PositionArticleFormElement(ProductionPosition.$.article));
	        line.add(Form.readonly(ProductionPosition.$.article.name), 4);
	        line.add(ProductionPosition.$.articleCharge);
	        line.add(ProductionPosition.$.qty);
	        line.add(new ComboBoxFormElement<>(ProductionPosition.$.stock, Stock.StockRef.getActives()));
			form.line(line.toArray());
			
			return form;
		}
		
		@Override
		public Frontend.IComponent createFooter() {
			// A null hasCharges counts as false. The footer with the add-row action appears when
			// any article has charges or at least one active stock exists; otherwise null is
			// returned and no footer is shown.
			boolean hasCharges = articles.stream().anyMatch(a -> Boolean.TRUE.equals(a.hasCharges));
			boolean moreThanOneStock = Backend.count(Stock.class, Stock.$.active()) > 0;
			if (hasCharges || moreThanOneStock) {
				// The 9 and 11 match the row forms built in create.
				return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddIntakeLineAction()), 9, 11);
			} else {
				return null;
			}
		}

	}

	protected class AddIntakeLineAction extends Action {
		public AddIntakeLineAction() {
		}

		@Override
		public void run() {
			// The new row goes into the editor's current model, and objectChanged makes the table
			// show it.
			List<ProductionPosition> positions = ProductionsEditor.this.getObject().positions;

			ProductionPosition p = new ProductionPosition();
			positions.add(p);
			ProductionsEditor.this.objectChanged();
		}
	}

	@Override
	public int getWidth() {
		return 1100;
	}

	@Override
	protected ProductionEditModel save(ProductionEditModel model) {
		Backend.execute(new ProductionTransaction(model));
		return model;
	}
	
	/**
	 * All rows are booked from inside this one Backend.execute call, each inner transaction being
	 * executed directly rather than through the Backend.
	 */
	private static record ProductionTransaction(ProductionEditModel model) implements Transaction<Void> {

		@Override
		public Void execute() {
			// Each row is booked with its own article view, quantity, stock and charge, in list
			// order.
			for (ProductionPosition article : model.positions) {
				StockTrxTransaction trx = new StockTrxTransaction();
				trx.type = model.stockTrxType;
				trx.toArticle = ViewUtils.view(article.article, new Article.ArticleRef());
				trx.toQty = article.qty;
				trx.toStock = article.stock;
				trx.articleCharge = article.articleCharge;
				trx.execute();
			}
			return null;
		}
		
	}
	
	public static class ProductionEditModel {
		public static final ProductionEditModel $ = Keys.of(ProductionEditModel.class);
		
		public StockTrxType stockTrxType;
		public List<ProductionPosition> positions = new ArrayList<>();
	}
	
	public static class ProductionPosition {
		public static final ProductionPosition $ = Keys.of(ProductionPosition.class);
		
		public Position.PositionArticle article;
		@NotEmpty
		public BigDecimal qty;
		@NotEmpty
		public Stock.StockRef stock;

		public ArticleCharge articleCharge;
	}

}
