/*
 * Represents one line of a Delivery, tied to the SalePosition it delivers. from creates a position
 * from a sale position, scaling article parts by their bundle's quantity. The transient fields
 * hold picking state filled in by Delivery.findStockTrxs and Delivery.updateBundleAndParts.
 * validate checks the selected quantity against the remaining quantity, the chosen stock entry,
 * the closing action and the serial numbers. createStockTrxTransaction builds the stock movement
 * for the position, and the storno variant negates it.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.Calculation;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.order.Position;
import lish.model.order.PositionBase;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

@Comment("Hinweis zu Qty: Enthält bei Status open die Menge die gerüstet werden soll. Bei Status processing und closed wird angezeigt wieviel gerüstet worden ist")
public class DeliveryPosition extends PositionBase<DeliveryPosition, Delivery> implements Validation {
	public static final DeliveryPosition $ = Keys.of(DeliveryPosition.class);

	public static final int NAME_SIZE = AnnotationUtil.getSize(Keys.getProperty($.name));

	@NotEmpty
	public Delivery delivery;

	@NotEmpty
	public SalePosition salePosition;
	public ArticleCharge articleCharge;

	@Size(255)
	@Comment("Kopie der Artikelbeschreibung")
	@NotEmpty
	public String name;

	@Comment("Vorschlag woher die Artikel gerüstet werden sollen. Kann leer sein")
	public Stock.StockRef stock;

	/**
	 * Set by Delivery.updateBundleAndParts; validate in Delivery compares parts that share this
	 * bundle.
	 */
	public transient DeliveryPosition bundlePosition;
	public transient boolean isBundle;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal pickedQty;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal remainingQty;
	public transient StockQtySelection stockQtySelection;

	@Override
	public DeliveryPosition getKeys() {
		return $;
	}

	@Override
	public DeliveryPosition getPosition() {
		// On the key object this returns a method key; a real instance returns itself.
		if (Keys.isKeyObject(this)) {
			return (DeliveryPosition) Keys.methodOf(this, "position");
		}

		return this;
	}

	@Override
	public Delivery getOrder() {
		return delivery;
	}

	@Override
	public void setOrder(Delivery delivery) {
		this.delivery = delivery;
	}

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyStock = BigDecimal.ZERO;

	@Override
	public Position.PositionArticle getArticle() {
		return salePosition != null ? salePosition.getArticle() : null;
	}

	@Override
	public boolean serialNumbersVisible() {
		// Shown once a quantity is selected and the article uses some serial number handling other
		// than none.
		return !EmptyObjects.isEmpty(selectedQty) && getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none;
	}

	public boolean isQtyOnePiece() {
		// compareTo makes 1.000 count as one; the article's unit must also be the piece unit.
		return qty != null && qty.compareTo(BigDecimal.ONE) == 0 && salePosition.article != null && salePosition.article.articleBase.articleUnit != null
				&& StringUtils.equals(ArticleUnit.PIECE, salePosition.article.articleBase.articleUnit.id);
	}

	public String getQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "qtyUnit");
		}
		// Bundles show no quantity, since their qty is set to zero by Delivery.postProcess.
		return isBundle ? "" : renderQtyUnit($.qty);
	}

	public String getSaleQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "saleQtyUnit");
		}
		return renderQtyUnit($.salePosition.qty);
	}

	private String renderQtyUnit(BigDecimal key) {
		Property property = Keys.getProperty(key);
		StringBuilder s = new StringBuilder();
		// Renders the value of the given property on this position, followed by the article unit
		// when one is set.
		s.append(Rendering.render(property.getValue(this), property));
		if (salePosition.article != null && salePosition.article.articleBase.articleUnit != null) {
			s.append(" ").append(salePosition.article.articleBase.articleUnit.render());
		}
		return s.toString();
	}

	public void setNameMaxLength(String name) {
		this.name = name;
		// Names longer than NAME_SIZE are cut to that length; null stays null.
		if (this.name != null && this.name.length() > NAME_SIZE) {
			this.name = this.name.substring(0, NAME_SIZE);
		}
	}

	public String getQtyOrderedText() {
		// Article parts show no ordered quantity, only their bundle does.
		return salePosition.type != Position.PositionType.articlePart ? Rendering.toString(salePosition.qty, Keys.getProperty(SalePosition.$.qty)) : null;
	}

	public String getQtyOpenText() {
		// Open quantity is the sale quantity minus qtyDelivered; bundles show none.
		return !isBundle ? Rendering.toString(Calculation.subtract(salePosition.qty, qtyDelivered), Keys.getProperty($.qty)) : null;
	}

	public String getQtyText() {
		return !isBundle ? Rendering.toString(qty, Keys.getProperty($.qty)) : null;
	}

	public List<ValidationMessage> validate() {
		// Bundles are not validated; their quantities come from their parts.
		if (isBundle)
			return null;

		List<ValidationMessage> messages = new ArrayList<>();

		boolean selectedQtyValid = true;

		BigDecimal stockQty = BigDecimal.ZERO;
		// An invalid stock entry text adds a message and leaves stockQty at zero.
		if (stockQtySelection != null && stockQtySelection.selectedValue != null) {
			if (InvalidValues.isInvalid(stockQtySelection.selectedValue.itemText)) {
				messages.add(Validation.createInvalidValidationMessage($.stockQtySelection));
			} else {
				stockQty = stockQtySelection.selectedValue.qty;
			}
		}

		if (this.selectedQty != null) {
			// The selection must be non-negative and may not exceed remainingQty when that is
			// known; remaining 5 with 6 selected is invalid.
			selectedQtyValid = this.selectedQty.signum() >= 0 && (this.remainingQty == null || this.remainingQty.compareTo(this.selectedQty) >= 0);
			if (this.selectedQty.signum() > 0 && this.stockQtySelection != null) {
				if (this.stockQtySelection.selectedValue == null) {
					// When no stock entries exist at all the quantity is invalid; when entries
					// exist but none is chosen, the message goes to the stock selection instead.
					if (this.stockQtySelection.values == null || this.stockQtySelection.values.isEmpty()) {
						selectedQtyValid = false;
					} else {
						messages.add(Validation.createEmptyValidationMessage($.stockQtySelection));
					}
				} else {
					// The selection may not exceed the quantity of the chosen stock entry.
					selectedQtyValid &= this.selectedQty.compareTo(stockQty) <= 0;
				}
			}
		}
		// Closing the delivery requires the whole remaining quantity to be selected, as checked by
		// closeable.
		if (this.delivery.closingAction == Delivery.ClosingAction.close) {
			selectedQtyValid &= closeable();
		}

		if (!selectedQtyValid) {
			messages.add(Validation.createInvalidValidationMessage($.selectedQty));
		}

		validateSerialNumbers(messages, $.serialNumbers, serialNumbers, availableSerialNumbers);

		return messages;
	}

	public boolean closeable() {
		BigDecimal sumForPosition = BigDecimal.ZERO;
		// Sums selectedQty over all positions of the delivery with the same sale position id and
		// requires it to equal this position's remainingQty; with remaining 5, rows of 3 and 2 are
		// closeable, while a single row of 3 is not.
		for (DeliveryPosition position : this.delivery.positions) {
			if (position.salePosition.id.equals(this.salePosition.id) && position.selectedQty != null) {
				sumForPosition = sumForPosition.add(position.selectedQty);
			}
		}
		return sumForPosition.compareTo(this.remainingQty) == 0;
	}

	public StockTrxTransaction createStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		// Moves the position's qty of the sale article out of the given stock, carrying the
		// article charge and a link to this position.
		stockTrxTransaction.type = StockTrxType.delivery;
		stockTrxTransaction.fromArticle = salePosition.article;
		stockTrxTransaction.fromQty = qty;
		stockTrxTransaction.fromStock = stock;
		stockTrxTransaction.articleCharge = articleCharge;
		stockTrxTransaction.deliveryPosition = this;
		return stockTrxTransaction;
	}

	public StockTrxTransaction createStornoStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = createStockTrxTransaction(stock);
		// The storno transaction is the same movement with a negated quantity; qty must be set.
		stockTrxTransaction.fromQty = stockTrxTransaction.fromQty.negate();
		return stockTrxTransaction;
	}

	/**
	 * Gives an empty list for positions without an article or whose article base is not an
	 * article, otherwise one position named after the article.
	 */
	public static List<DeliveryPosition> from(Sale sale, SalePosition salePosition) {
		// nur Artikelpositionen
		if (salePosition.article == null || salePosition.article.articleBase.isArticle() == false)
			return List.of();

		DeliveryPosition deliveryPosition = new DeliveryPosition();
		deliveryPosition.salePosition = salePosition;
		deliveryPosition.setNameMaxLength(salePosition.article.name);
		if (salePosition.type != Position.PositionType.articlePart) {
			deliveryPosition.qty = salePosition.qty;
		} else {
			// article part
			int bundleIndex = sale.positions.indexOf(salePosition) - 1;
			while (bundleIndex > 0 && sale.positions.get(bundleIndex).type == Position.PositionType.articlePart) {
				bundleIndex = bundleIndex - 1;
			}
			deliveryPosition.qty = sale.positions.get(bundleIndex).qty.multiply(salePosition.qty);
		}

		return List.of(deliveryPosition);
	}
}
