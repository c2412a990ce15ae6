/*
 * Represents one line of a sale, linked to its Sale, with progress quantities, a final value in
 * base currency and a revenue account. Transient fields hold the quantity and price of a return.
 * Sale.updatePositionValues calls updateValue, which turns the display value into the stored value
 * in three steps. Validation adds serial-number checks and, for article lines, a required account
 * on top of the base rules.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.article.ArticleBase;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;

public class SalePosition extends Position<lish.model.sale.SalePosition, lish.model.sale.Sale>
		implements Validation {

	public static final SalePosition $ = Keys.of(SalePosition.class);

	@NotEmpty
	public lish.model.sale.Sale sale;

	public Boolean optional = false;

	@Comment("Je nach Typ des Artikels könnte das eine Charge, ein Verleih(Rent), ein Service oder etwas anderes sein. "
			+ "Bei returnedArticle Position ist es der Verweis auf die Position die returniert wurde")
	public Long specificId;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Kann die ausgelieferte Menge sein oder die erledigte Menge (bei Service)")
	public BigDecimal qtyDone;

	@NotEmpty(zeroAllowed = true)
	@Comment("Wird bei Verrechnung über Positionen hochgezezählt. Wenn ein Teilbetrag des Auftrages verrechnet wird kann "
			+ "dieser Wert eventuell nicht bestimmt werden. Dieser Wert ist somit nur informativ und darf nicht für weitere "
			+ "Berechnungen verwendet werden.")
	public BigDecimal qtyInvoiced = BigDecimal.ZERO;

	@Decimal(2)
	@Comment("Der fertig berechnete Wert dieser Position. "
			+ "Ist immer in Basiswährung nicht wie die anderen Werte, "
			+ "die in Währung des Verkaufs angegeben sind. "
			+ "Auch Total-Rabatte sind hier eingerechnet!")
	public BigDecimal value;

	@Visible("accountVisible")
	public Account account;

	public transient List<DeliveryPosition> deliveryPositions;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyReturn;

	@Visible("hasQtyReturn")
	@Decimal(2)
	public transient BigDecimal priceReturn;

	/**
	 * The account field is shown only when a sale is attached and it books accounts per position.
	 */
	public boolean accountVisible() {
		return sale != null && sale.accountByPosition;
	}

	@Override
	public SalePosition getKeys() {
		return $;
	}

	@Override
	public lish.model.sale.SalePosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public lish.model.sale.Sale getOrder() {
		return sale;
	}

	@Override
	public void setOrder(lish.model.sale.Sale sale) {
		this.sale = sale;
		if (account == null) {
			this.account = Account.get().revenueUnspecified;
		}
	}

	@Visible("hasQtyReturn")
	@Size(255)
	public transient String retour = "Retour";

	@Visible("hasQtyReturn")
	@Decimal(2)
	public BigDecimal getReturnValue() {
		// Example: qtyReturn 2 and priceReturn 15.00 give -30.00; a missing quantity or price
		// gives zero.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "returnValue", qtyReturn, priceReturn);
		}
		if (hasQtyReturn() && priceReturn != null) {
			return Calculation.multiply(qtyReturn, priceReturn).negate();
		} else {
			return BigDecimal.ZERO;
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		messages.addAll(super.validate());
		validateSerialNumbers(messages, $.serialNumbers, serialNumbers, availableSerialNumbers);
		if (type == PositionType.article) {
			Validation.validateNotEmpty(this, messages, $.account);
		}
		return messages;
	}

	@Override
	public boolean serialNumbersVisible() {
		ArticleBase.SerialNumberHandling serialNumberHandling = getSerialNumberHandling();
		return !EmptyObjects.isEmpty(qty) && serialNumberHandling != null
				&& serialNumberHandling != ArticleBase.SerialNumberHandling.none;
	}

	public boolean hasQtyReturn() {
		return !EmptyObjects.isEmpty(qtyReturn);
	}

	public void updateValue(BigDecimal reductionFactor) {
		// The reduction factor is applied first, then the rate of the sale currency converts the
		// value into base currency. Example: display value 100 with factor 0.9 gives 90, and a
		// rate of 1.1 gives 99. Only when prices are not flagged as including VAT is the value
		// passed through calcPriceIncl with the position's VAT percent.
		value = Calculation.multiply(getDisplayValue(), reductionFactor);
		BigDecimal exchangeRate = ExchangeRate.get(getOrder().currency);
		value = Calculation.multiply(value, exchangeRate);
		if (!Boolean.TRUE.equals(getOrder().pricesInclVat)) {
			value = Calculation.calcPriceIncl(value, getVatPercent());
		}
	}


	@Override
	public Account getAccount() {
		return account;
	}

}
