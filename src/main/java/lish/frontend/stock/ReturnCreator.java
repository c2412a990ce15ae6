/*
 * Builds a return for a closed sale. initializeObject preloads a return price and, when a delivery
 * was chosen, a return quantity onto each sale position. The form lets the user edit these values,
 * and save hands the sale to ReturnTransaction. The transaction turns each position with a return
 * quantity into a new position with a negated quantity, books stock movements for stockable
 * articles, and saves the sale with these added positions. originalDelivery is only set in
 * getSelectedOrder, so initializeObject and createForm see it only if that call came first.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.order.Calculation;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.sale.SaleEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class ReturnCreator extends SaleEditor {

	/**
	 * Set only when the selected order is a delivery. While it is null, quantities are not
	 * prefilled and the form shows the payment and account fields.
	 */
	private Delivery originalDelivery;
    private Sale originalSale;
    protected TableFormElement<DeliveryPosition> positionsFormElement;

    @Override
    public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
    	// Only closed orders qualify, whatever the class.
    	return status == OrderStatus.closed;
    }
    
    @Override
    public String getTitle() {
    	return MessageFormat.format(Resources.getString("ReturnCreator.title"), getObject().number);
    }

    @Override
    public OrderBase<?, ?> getSelectedOrder() {
    	OrderBase<?, ?> orderBase = super.getSelectedOrder();
    	// A selected delivery is replaced by its sale, so the editor always edits a Sale. The
    	// delivery is kept to prefill return quantities.
    	if (orderBase instanceof Delivery) {
    		Delivery delivery = (Delivery) orderBase;
    		originalDelivery = delivery;
			return delivery.sale;
    	}
    	return orderBase;
    }
    
    @Override
    protected void initializeObject(Sale sale, boolean includePositions) {
    	super.initializeObject(sale, includePositions);
    	
		// The return price defaults to the unit price after reduction. For example, price 100 with
		// reductionAmount 15 gives 85. For newPrice, the reduction field already holds the final
		// price.
		for (SalePosition salePosition : sale.positions) {
			if (salePosition.reductionType != null) {
				final BigDecimal price;
				switch (salePosition.reductionType) {
				case reductionPercent:
					price = Calculation.applyReduction(salePosition.price, salePosition.reduction);
					break;
				case reductionAmount:
					price = salePosition.price.subtract(salePosition.reduction);
					break;
				case newPrice:
					price = salePosition.reduction;
					break;
				default:
					// Reached only if ReductionType has a constant not handled above.
					throw new IncompatibleClassChangeError();
				}
				salePosition.priceReturn = price;
			} else {
				salePosition.priceReturn = salePosition.price;
			}
		}

    	if (originalDelivery != null) {
    		for (DeliveryPosition deliveryPosition : originalDelivery.positions) {
        		// Each delivery position is matched to a sale position by id, and get() throws if
        		// none matches. Quantities are summed with Calculation.add, so several delivery
        		// positions for one sale position accumulate into its qtyReturn.
        		SalePosition salePosition = sale.positions.stream().filter(
    				p -> EqualsHelper.equalsById(p, deliveryPosition.salePosition)
    			).findFirst().get();
        		salePosition.qtyReturn = Calculation.add(deliveryPosition.qty, salePosition.qtyReturn);
			}
    	}
		
		// hasStockables decides later whether the stock selector is shown and whether toStock is
		// required.
		sale.account = Sale.getAccountSelection(sale.paymentType);
    	sale.hasStockables = sale.calcHasStockables();
    }
    
    @Override
    protected void validateOrder(Sale object, List<ValidationMessage> messages) {
        validateDate(object, messages);
        // toStock is required exactly when the form shows its combo box, so a sale without
        // stockable articles needs no target stock.
        if (object.hasStockables) {
        	Validation.validateNotEmpty(object, messages, Sale.$.toStock);
        }
    }
    
    @Override
    protected Sale save(Sale object) {
    	return Backend.execute(new ReturnTransaction(object));
    }
    
    @Override
    protected Form<Sale> createForm() {
		// Account fields are offered only when the return was not started from a delivery.
		return new ReturnForm(originalDelivery == null, getObject().hasStockables);
    }
    
    /**
     * Order form for returns with the subject and position-option groups left empty.
     */
    private static class ReturnForm extends OrderForm<Sale, SalePosition> {
    	private final boolean withAccount;
		private final boolean hasStockables;

		public ReturnForm(boolean withAccount, boolean hasStockables) {
			super(Sale.$, true);
			this.withAccount = withAccount;
			this.hasStockables = hasStockables;
		}
		
		@Override
		public void buildGroupBaseEditable() {
			// The empty string keeps the column layout when there is no stock selector.
			Object stockFormElement = hasStockables ? new ComboBoxFormElement<Stock.StockRef>(Sale.$.toStock, Stock.StockRef.getActives()) : "";
			if (withAccount) {
				line(Sale.$.customer, Sale.$.customer, stockFormElement, "", Sale.$.paymentType, Sale.$.account);
			} else {
				line(Sale.$.customer, Sale.$.customer, stockFormElement, "", "", "");
			}
			line(new AddressReadOnlyFormElement(Sale.$.address), "", Sale.$.note);
		}
		
		@Override
		protected void buildGroupSubject() {
		}

		@Override
		protected void buildGroupPositionOptions() {
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			line(new TableFormElement<>(Sale.$.positions, new ReturnPositionFormFactory(), true));
		}
		
	}
    
    /**
     * Row editor for returns in which article, text, quantity and price are read-only, while
     * qtyReturn and priceReturn are editable.
     */
    private static class ReturnPositionFormFactory extends PositionFormFactory<Sale, SalePosition> {

		public ReturnPositionFormFactory() {
			super(null, SalePosition.$, false);
		}

		@Override
		protected StockQtySelectionFormElement createStockQtySelectionFormElement() {
			// Return rows get no stock quantity selection.
			return null;
		}

		@Override
		protected Object createArticleFormElement(SalePosition rowPosition) {
			return new TextFormElement($.article.number);
		}

		@Override
		protected TextFormElement createTextFormElement() {
			return new TextFormElement($.text, 1);
		}
		
		@Override
		protected Object createQtyFormElement(Form<SalePosition> form, SalePosition rowPosition) {
			return new BigDecimalFormElement($.qty, false);
		}
		
		@Override
		protected Object createQtyReturnFormElement(Form<SalePosition> form, SalePosition rowPosition) {
			BigDecimalFormElement formElement = new BigDecimalFormElement($.qtyReturn, true);
			// Removes the CSS class from the editable quantity component.
			LisheaneFrontend.setCssClass(formElement.getComponent(), null);
			return formElement;
		}
		
		@Override
		protected Object createDisplayPriceFormElement(int row, SalePosition position) {
			return new BigDecimalFormElement($.getDisplayPrice(), false);
		}
		
		@Override
		protected void addAdditionalLines(Form<SalePosition> form, SalePosition rowPosition) {
			form.setIgnoreCaption(true);
	    	
			// The reduction line appears only when a reduction exists. Percent reductions show the
			// percentage, the other types show the raw reduction value, and the text spans two
			// columns.
			if (rowPosition.reductionType != null) {
				BigDecimal modificationKey = rowPosition.reductionType == Position.ReductionType.reductionPercent ? $.getReductionPercent() : $.reduction;
	    		BigDecimalFormElement modficationPriceFormElement = new BigDecimalFormElement(modificationKey, false);
	    		TextFormElement reductionTextFormElement = new TextFormElement($.reductionText, 1);
				form.line("", "", "", "", "", "", "", "", reductionTextFormElement, reductionTextFormElement, modficationPriceFormElement, new MoneyFormElement($.getReductionValue(), false));
			}

			// A second line that starts with a 20-wide spacer, then the editable return price and
			// the computed return value.
			FormElementList line = new FormElementList();
			line.add("", 20);
			BigDecimalFormElement formElement = new BigDecimalFormElement($.priceReturn, true);
			LisheaneFrontend.setCssClass(formElement.getComponent(), null);
			line.add(formElement, 2);
			line.add(new LisheaneForm.ReadOnlyBigDecimalTextFormElement($.getReturnValue()), 2);
			form.line(line.toArray());
			
		}

    }


    /**
     * Runs through Backend.execute, so its fields must be serializable.
     */
    private static class ReturnTransaction implements Transaction<Sale> {

		private static final long serialVersionUID = 1L;

		private final Sale sale;
		private final List<SalePosition> returnPositions = new ArrayList<>();
		private final Stock.StockRef toStock;

    	public ReturnTransaction(Sale sale) {
			// The sale is cloned, so clearing qtyReturn and priceReturn below leaves the editor's
			// object unchanged.
			this.sale = CloneHelper.clone(sale);
			
			// Collect return positions
			for (SalePosition salePosition : this.sale.positions) {
				// For example, qtyReturn 2 at priceReturn 85 yields a new articleReturned position
				// with qty -2 and price 85.
				if (salePosition.hasQtyReturn()) {
					SalePosition returnPosition = new SalePosition();
					returnPosition.type = Position.PositionType.articleReturned;
					returnPosition.article = salePosition.article;
					returnPosition.text = "Retour";
					returnPosition.pos = salePosition.pos;
					returnPosition.price = salePosition.priceReturn;
					returnPosition.vatIncluded = salePosition.vatIncluded;
					returnPosition.vatPercent = salePosition.vatPercent;
					returnPosition.qty = salePosition.qtyReturn.negate();
					returnPosition.account = salePosition.account;
					returnPositions.add(returnPosition);
					// Cleared, so the saved original positions do not keep the entered return
					// values.
					salePosition.qtyReturn = null;
					salePosition.priceReturn = null;
				}
			}
			
			// Taken from the uncloned argument. It holds the same reference the clone copied.
			toStock = sale.toStock;
		}

		@Override
		public Sale execute() {
			for (SalePosition salePosition : returnPositions) {
				salePosition.sale = sale;
	        	// Each return position is inserted first, so it has an id before the stock
	        	// transaction references it.
	        	salePosition.id = (Long) repository().insert(salePosition);
	        	if (salePosition.article != null && salePosition.article.articleBase.stockable()) {
	        		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
	                stockTrxTransaction.type = StockTrxType.sale;
	                stockTrxTransaction.fromStock = toStock;
	                // fromQty carries the negated quantity, for example -2.
	                stockTrxTransaction.fromQty = salePosition.qty;
	                stockTrxTransaction.fromArticle = salePosition.article;
	                stockTrxTransaction.salePosition = salePosition;
	                stockTrxTransaction.execute();
	        	}
	    	}
			// Added after insertion, so SaveOrderTransaction saves the sale together with its new
			// return positions.
			sale.positions.addAll(returnPositions);
			
    		return new SaveOrderTransaction<>(sale).execute();
		}
    }

}
