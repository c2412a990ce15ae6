/*
 * Models one line of a goods intake, tied to the purchase position it receives and optionally to
 * an article charge. Its article comes from that purchase position. The line builds a stock
 * transaction of type intake that moves its quantity into a given stock and points back to this
 * line. The computed properties answer the key object `$` with method keys, so they can be named
 * as properties, and answer real instances with values. Serial numbers are resized and validated
 * through the helpers in `DeliveryPosition`.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.model.order.Position;
import lish.model.order.PositionBase;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;

public class IntakePosition extends PositionBase<IntakePosition, Intake> implements Validation {
	public static final IntakePosition $ = Keys.of(IntakePosition.class);

	@NotEmpty
	public Intake intake;
	
	@NotEmpty
	public PurchasePosition purchasePosition; 
	
	public ArticleCharge articleCharge;
	
	@Size(1023)
	public String text;
	
	@Override
	public IntakePosition getKeys() {
		return $;
	}

	@Override
	public IntakePosition getPosition() {
		if (Keys.isKeyObject(this)) {
			// Only the key object reaches this branch; a real instance is its own position.
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Intake getOrder() {
		return intake;
	}
	
	@Override
	public void setOrder(Intake order) {
		this.intake = order;
	}

	@Override
	public Position.PositionArticle getArticle() {
		return purchasePosition != null ? purchasePosition.getArticle() : null;
	}

	@Override
	public boolean serialNumbersVisible() {
		return true;
	}
	
	public String getPurchaseQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "purchaseQtyUnit");
		} else {
			if (purchasePosition != null && purchasePosition.article != null) {
				// Renders the ordered quantity with the formatting of `PurchasePosition.qty`, then
				// a space and the article unit; it gives null when the purchase position or its
				// article is missing.
				return Rendering.render(purchasePosition.qty, Keys.getProperty(PurchasePosition.$.qty)) + " " + Rendering.render(purchasePosition.article.articleBase.articleUnit);
			}
		}
		return null;
	}
	
	public BigDecimal getQtySum() {
		if (Keys.isKeyObject(this)) {
			// The key passes `qty` and `articleCharge` as the values this computed property takes
			// its result from.
			return Keys.methodOf(this, "qtySum", this.qty, this.articleCharge);
		} else {
			if (articleCharge != null && articleCharge.isSerialNumber()) {
				// For a serial-number charge, sums `qty` over all lines of the same intake whose
				// purchase position has the same id. Three such lines with qty 1 each give 3. This
				// needs `intake` set and its `positions` loaded.
				return getOrder().positions.stream().filter(p -> EqualsHelper.equalsById(purchasePosition, p.purchasePosition)).map(p -> p.qty).reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
			} else {
				return this.qty;
			}
		}
	}

	@Override
	public List<String> updateSerialNumberList(BigDecimal qty) {
		// The helper returns the resized list, which replaces the field.
		serialNumbers = DeliveryPosition.updateSerialNumberList(qty, serialNumbers);
		return serialNumbers;
	}
	
	public StockTrxTransaction createStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		stockTrxTransaction.type = StockTrxType.intake;
		// `purchasePosition` must be set, or this throws a NullPointerException.
		stockTrxTransaction.toArticle = purchasePosition.article;
		stockTrxTransaction.toQty = qty;
		stockTrxTransaction.toStock = stock;
		stockTrxTransaction.articleCharge = articleCharge;
		stockTrxTransaction.intakePosition = this;
		return stockTrxTransaction;
	}
	
	public static IntakePosition from(PurchasePosition purchasePosition) {
		IntakePosition intakePosition = new IntakePosition();
		// Takes over the full ordered quantity as the default intake quantity. `intake`,
		// `articleCharge` and `text` stay unset until the caller fills them.
		intakePosition.purchasePosition = purchasePosition;
		intakePosition.qty = purchasePosition.qty;
		return intakePosition;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		DeliveryPosition.validateSerialNumbers(messages, $.serialNumbers, serialNumbers, null);
		return messages;
	}
}
