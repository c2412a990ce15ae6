/*
 * Represents a bill line that keeps one stored amount, price, which the value, excl-VAT and
 * incl-VAT accessors all read or write, with vatIncluded recording which form the amount holds.
 * The getters return computed method keys when called on the $ key object and plain values
 * otherwise.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.finance.Account;
import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Signed;
import org.minimalj.model.validation.ValidationMessage;

public class BillPosition extends Position<BillPosition, Bill> {
	public static final BillPosition $ = Keys.of(BillPosition.class);
	
	@NotEmpty
	public Bill bill;
	
	public Account account;
	
	@Override
	@Decimal(2)
	public BigDecimal getReductionValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "reductionValue");
		}
		return BigDecimal.ZERO;
	}
	
	@Decimal(2)
	@Signed
	public BigDecimal getPrice() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "price", $.price);
		}
		return price;
	}
	
	public void setPrice(BigDecimal price) {
		this.price = price;
	}
	
	@Decimal(2)
	@Signed
	public BigDecimal getValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "value", $.price);
		}
		return price;
	}
	
	public void setValue(BigDecimal value) {
		this.price = value;
	}

	@Decimal(2)
	public BigDecimal getValueInclVat() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "valueInclVat", $.price, $.vatPercent, $.vatIncluded);
		}
		
		return vatIncluded ? price : Calculation.calcPriceIncl(price, vatPercent);
	}
	
	/**
	 * Writing the gross amount sets vatIncluded, so the same price field now means incl. VAT.
	 */
	public void setValueInclVat(BigDecimal value) {
		this.price = value;
		this.vatIncluded = true;
	}

	@Decimal(2)
	public BigDecimal getValueExclVat() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "valueExclVat", $.price, $.vatPercent, $.vatIncluded);
		}
		
		return vatIncluded ? Calculation.calcPriceExcl(price, vatPercent) : price;
	}
	
	public void setValueExclVat(BigDecimal value) {
		this.price = value;
		this.vatIncluded = false;
	}

	@Override
	public BillPosition getKeys() {
		return $;
	}
	
	@Override public BillPosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		}
		return this;
	}

	@Override
	public Bill getOrder() {
		return bill;
	}

	@Override
	public void setOrder(Bill order) {
		this.bill = order;
	}

	@Override
	public boolean articleNotEmpty() {
		return false;
	}

	@Override
	public Account getAccount() {
		return account;
	}

	@Override
	public List<ValidationMessage> validate() {
		return null;
	}
	
}
