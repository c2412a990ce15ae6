/*
 * Holds the turnover lines per tax rate and the acquisition-tax lines of a tax-rate VAT
 * declaration, and totals the tax they produce.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Signed;

public class AbstractTaxRateMethod {
	public Object id;
	
	@Comment("eCH: Leistung (Umsatz) pro gesetzlichem Steuersatz; gemäss grossOrNet sind alle Leistungen entweder in Brutto oder in Netto anzugeben. Supplies hat nichts mit Supplier zu tun!")
	public final List<TurnoverTaxRate> suppliesPerTaxRate = new ArrayList<>();

	@Comment("eCH: Der Aufwand pro Steuersatz. Es sind die gesetzlichen Steuersätze zu verwenden; der Mischsatz ist somit nicht zu übermitteln; die Bezugsteuer muss immer Netto angegeben werden")
	public final List<TurnoverTaxRate> acquisitionTax = new ArrayList<>();
	
	public BigDecimal getTax() {
		// Sums each line's getResult starting from zero, then carries the same sum on through
		// acquisitionTax; with both lists empty the tax is zero.
		BigDecimal result = suppliesPerTaxRate.stream().map(t -> t.getResult()).reduce(BigDecimal.ZERO, Calculation::add);
		result = acquisitionTax.stream().map(t -> t.getResult()).reduce(result, Calculation::add);
		return result;
	}

	@Decimal(value=2, minDecimals=2)
	@Signed
	public BigDecimal getPayableTax() {
		// Payable tax equals the total here; the annotations mark it as a signed value with two
		// decimals.
		return getTax();
	}
}
