/*
 * One declaration line made of an activity, its tax rate and its turnover, from which the tax is
 * computed according to the transient grossOrNet flag.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;

import lish.frontend.order.Calculation;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class TurnoverTaxRate {
	public static final TurnoverTaxRate $ = Keys.of(TurnoverTaxRate.class);

	@Size(100)
	public String activity;

	@Size(5)
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal taxRate;

	@Decimal(value=2, minDecimals=1)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal turnover;
	
	public transient GrossOrNet grossOrNet;
	
	public String getVatPercent() {
		// Called on the $ key object, it returns a method key that records the dependency on
		// taxRate; otherwise it formats the rate followed by a percent sign.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "vatPercent", new Object[] {$.taxRate});
		} else {
			return Rendering.render(taxRate, Keys.getProperty($.taxRate)) + " %";
		}
	}	
   
	@Decimal(value=2, minDecimals=2)
	public BigDecimal getResult() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "result", new Object[] {$.taxRate, $.turnover});
		} else {
			if (taxRate != null && turnover != null) {
				// Brutto takes out the VAT already contained in turnover, while Netto or an unset
				// flag adds VAT on top. If either operand is missing, the result is null.
				if (grossOrNet == GrossOrNet.Brutto) {
					return Calculation.calcIncludedVat(turnover, taxRate);
				} else {
					return Calculation.calcAdditionalVat(turnover, taxRate);
				}
			} else {
				return null;
			}
		}
	}
 }
