/*
 * Models one line of a purchase order, holding how much has been done and billed next to the
 * ordered quantity. Transient fields carry intake quantity, value, stock selection and intake
 * lines for the editing screens without being stored. The expense account comes from the article,
 * or from a general account when no article is set. Serial numbers show only for a quantity with
 * in-stock serial handling.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.ArticleBase;
import lish.model.finance.Account;
import lish.model.order.Position;
import lish.model.stock.Stock;

import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;

public final class PurchasePosition extends Position<PurchasePosition, Purchase> {
	public static final PurchasePosition $ = Keys.of(PurchasePosition.class);

	@NotEmpty
	public Purchase purchase; 

	public Boolean optional = false;
	
	@Comment("Je nach Typ des Artikels könnte das eine Charge oder etwas anderes sein")
	public Long specificId;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyDone;
	/**
	 * Starts at zero, and zero counts as a filled value for the not-empty check.
	 */
	@NotEmpty(zeroAllowed = true)
	public BigDecimal qtyBilled = BigDecimal.ZERO;

	@Comment("Wareneingang bei Erfassung einer Quittung / Rechnung")
	@Enabled("qtyIntakeEnabled")
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyIntake;
	
	@Decimal(2)
	@Comment("Nur bei Erfassung Ausgabe verwendet")
	public transient BigDecimal value;
	
	public transient Selection<Stock.StockRef> stockSelection;
	
	public transient List<IntakePosition> intakePositions;
	
	@Override
	public PurchasePosition getKeys() {
		return $;
	}
	
	@Override
	public PurchasePosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}
	
	@Override
	public Purchase getOrder() {
		return purchase;
	}

	@Override
	public void setOrder(Purchase order) {
		this.purchase = order;
	}

	@Override
	public boolean articleNotEmpty() {
		// Returning false lets a position exist without an article.
		return false;
	}
	
	@Override
	public Account getAccount() {
		if (article != null) {
			// Uses the article's expense account; without an article it falls back to the revenue
			// service account from `Account.get()`.
			return article.articleBase.accountExpense;
		} else {
			return Account.get().revenueService;
		}
	}
	
	@Override
	public boolean serialNumbersVisible() {
		// Both conditions must hold: a non-empty quantity and serial handling `inStock`.
		return !EmptyObjects.isEmpty(qty) && getSerialNumberHandling() == ArticleBase.SerialNumberHandling.inStock;
	}
	
	public boolean qtyIntakeEnabled() {
		return article != null && article.articleBase.stockable();
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		
		// Only the reduction is checked here; serial numbers are not validated on this position.
		validateReduction(messages);
		
		return messages;
	}
}
