/*
 * Holds one booking total of a bill: an account, a VAT rate and values excluding and including
 * VAT, with the VAT amount derived as their difference and validate checking the rate and that the
 * three values fit together.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class BillTotalPosition implements Validation {
	public static final BillTotalPosition $ = Keys.of(BillTotalPosition.class);
	
	public transient Bill bill;
	
	@NotEmpty
	public Account account;

	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal valueExclVat;
	
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal valueInclVat;
	
	@Decimal(value = 2, minDecimals = 1)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal vatPercent;

	public BigDecimal getVat() {
		return Calculation.subtract(valueInclVat, valueExclVat);
	}

	@Override
	public List<ValidationMessage> validate() {
		if (InvalidValues.isValid(vatPercent) && vatPercent.compareTo(Calculation.HUNDRED) >= 0) {
			return List.of(Validation.createInvalidValidationMessage($.vatPercent));
		} else if (!Calculation.plausible(valueExclVat, vatPercent, valueInclVat)) {
			return List.of(Validation.createInvalidValidationMessage($.valueExclVat), Validation.createInvalidValidationMessage($.vatPercent));
		} else {
			return null;
		}
	}
	
}
