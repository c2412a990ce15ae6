/*
 * Books a quantity of one position article out of a chosen stock entry, as either a consumation or
 * a delivery. createObject prefills a model with the article, a stock quantity selection and a
 * quantity of one. The form lets the user pick the stock entry, the quantity and an optional
 * project sale. ConsumationEditModel.validate checks the quantity against the chosen entry. save
 * copies the model into a StockTrxTransaction on its from side and executes it through the
 * Backend. The type given to the constructor sets both the resource name and the transaction type.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.sale.Sale;
import lish.model.sale.StockQtySelection;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;

public class ConsumationEditor extends Editor<ConsumationEditor.ConsumationEditModel, StockTrx> {
	private final Position.PositionArticle article;
	private final StockTrxType stockTrxType;
	
	public ConsumationEditor(Position.PositionArticle article, StockTrxType stockTrxType) {
		this.article = article;
		// Only consumation and delivery are accepted; any other type, null included, throws here,
		// so getResourceName and save only ever see one of these two.
		if (stockTrxType != StockTrxType.consumation && stockTrxType != StockTrxType.delivery) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}
		this.stockTrxType = stockTrxType;
	}

	@Override
	protected String getResourceName() {
		// The key follows the enum constant, for example "StockTrxType.delivery" for a delivery.
		return "StockTrxType." + stockTrxType;
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	protected List<Action> createAdditionalActions() {
		return List.of();
	}

	@Override
	protected ConsumationEditModel createObject() {
		ConsumationEditModel consumation = new ConsumationEditModel();
		consumation.article = article;
		// The selection is built from the article alone; the other two arguments are left null.
		consumation.stockQtySelection = StockQtySelection.of(article, null, null);
		// The default of one passes validate only if the selected stock entry holds at least one
		// unit or has no known quantity.
		consumation.qty = BigDecimal.ONE;
		return consumation;
	}
	
	protected Form<ConsumationEditModel> createForm() {
		Form<ConsumationEditModel> form = new Form<>(true, 7 , 50);

		FormElementList line1 = new FormElementList();
		line1.add(Form.readonly(ConsumationEditModel.$.article.number));
		// Units on this line add up as number 1 + name 3 + selection 2 + quantity 1 = 7, the same
		// seven columns the project line fills below.
		line1.add(Form.readonly(ConsumationEditModel.$.article.name), 3);
		PositionFormFactory.StockQtySelectionFormElement stockQtySelectionFormElement = new PositionFormFactory.StockQtySelectionFormElement(ConsumationEditModel.$.stockQtySelection);
		line1.add(stockQtySelectionFormElement, 2);
		line1.add(ConsumationEditModel.$.qty);

		form.line(line1.toArray());

		form.group("project");
		ProjectFormElement projectFormElement = new ProjectFormElement(ConsumationEditModel.$.project);
        // Four empty cells push the project field to the right; repeating the same element three
        // times makes it span the last three of the seven columns.
        form.line("", "", "", "", projectFormElement, projectFormElement, projectFormElement);
		
		return form;
	}

	/**
	 * Text field with search for a project sale. The shown text always starts with the sale number
	 * and a blank, and getValue turns the text back into a Sale by reading that number.
	 */
	private static class ProjectFormElement extends AbstractFormElement<Sale> implements Frontend.Search<String> {
		private final Frontend.Input<String> input;

		public ProjectFormElement(Sale getter) {
			super(getter);
			// This element is passed as the field's search source, so search below supplies the
			// suggestions.
			input = Frontend.getInstance().createTextField(1000, null, this, listener());
		}

		@Override
		public Frontend.IComponent getComponent() {
			return input;
		}

		@Override
		public List<String> search(String input) {
			// The typed text is not used as a filter: every sale of type project is loaded and
			// offered as "number - person name".
			List<Sale> sales = Backend.find(Sale.class, By.field(Sale.$.saleType, Sale.SaleType.project));
			return sales.stream().map(s -> s.number + " - " + s.getPerson().getName()).toList();
		}
		
		@Override
		public void setValue(Sale value) {
			if (value != null) {
				// The text after the number is the order subject here, not the person name used in
				// search; getValue reads only the number, so either form resolves to the same
				// sale.
				this.input.setValue(value.number + " - " + value.getOrderTexts().subject);
			} else {
				this.input.setValue(null);
			}
		}

		@Override
		public Sale getValue() {
			String number = input.getValue();
			if (!StringUtils.isEmpty(number)) {
				// the sale number is the text before the first blank
				int i = number.indexOf(' ');
				// For "4711 - Foo" i is 4 and the number becomes "4711"; with no blank, or a blank
				// at index 0, the whole text is used as the number.
				if (i > 0) {
					number = number.substring(0, i);
				}
				return Backend.findFirst(Sale.class, By.field(Sale.$.number, number));
			}
			return null;
		}
	}
	
	@Override
	public int getHeight() {
		return 250;
	}

	@Override
	public int getWidth() {
		return 1000;
	}

	/**
	 * Model edited by the form: the article is shown read only, selection and quantity are
	 * required, and the project is optional.
	 */
	public static class ConsumationEditModel implements Validation {

		public static final ConsumationEditModel $ = Keys.of(ConsumationEditModel.class);
		
		public Article.ArticleRef article;
		@NotEmpty
		public StockQtySelection stockQtySelection;
		@NotEmpty
		@Decimal(minDecimals = 0, value = 3)
		public BigDecimal qty;
		public Sale project;
		
		@Override
		public List<ValidationMessage> validate() {
			List<ValidationMessage> validationMessages = new ArrayList<>();

			// A null quantity adds no message here and is left to @NotEmpty; a negative one is
			// always invalid.
			if (qty != null) {
				if (qty.signum() < 0) {
					validationMessages.add(Validation.createInvalidValidationMessage($.qty));
				} else {
					if (stockQtySelection != null && stockQtySelection.selectedValue != null && stockQtySelection.selectedValue.qty != null) {
						// The quantity may not exceed what the chosen entry holds: with 2 in stock
						// and 3 entered, compareTo gives -1 and a message is added, while 2
						// passes; zero also passes.
						if (stockQtySelection.selectedValue.qty.compareTo(qty) < 0) {
							validationMessages.add(Validation.createInvalidValidationMessage($.qty));
						}
					}
				}
			}
			return validationMessages;
		}
	}

	@Override
	protected StockTrx save(ConsumationEditModel consumation) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = stockTrxType;
		trx.fromArticle = consumation.article;
		// Charge and source stock both come from the entry picked in the selection.
		trx.articleCharge = consumation.stockQtySelection.selectedValue.articleCharge;
		trx.fromQty = consumation.qty;
		trx.fromStock = consumation.stockQtySelection.selectedValue.stock;
		trx.project = consumation.project;
		// The resulting StockTrx becomes the editor's saved object.
		return Backend.execute(trx);
	}
	
}
