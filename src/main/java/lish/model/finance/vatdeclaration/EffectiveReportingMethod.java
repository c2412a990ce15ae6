/*
 * A VAT declaration part for the effective reporting method that holds the input tax amounts and
 * computes two values from them. getTotalInputTax adds up the deductible input tax. getPayableTax
 * subtracts that total from the tax that getTax in the superclass computes. On the key object ($)
 * both getters return method keys that list their source fields, and on real objects they compute
 * the value.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;

import lish.frontend.order.Calculation;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Signed;

/**
 * eCH-0217: effektive Abrechnungsmethode
 */
public class EffectiveReportingMethod extends AbstractTaxRateMethod {
	public static final EffectiveReportingMethod $ = Keys.of(EffectiveReportingMethod.class);

	@NotEmpty
	public GrossOrNet grossOrNet;

	@Comment("Entgelte aus von der Steuer ausgenommenen Leistungen, für welche optiert wird")
	@Decimal(2)
	public BigDecimal opted;

	@Comment("Vorsteuer auf Material- und Dienstleistungsaufwand")
	@Decimal(2)
	public BigDecimal inputTaxMaterialAndServices;

	@Comment("Vorsteuer auf Investitionen und übrigem Betriebsaufwand")
	@Decimal(2)
	public BigDecimal inputTaxInvestments;

	@Comment("Einlageentsteuerung")
	@Decimal(2)
	public BigDecimal subsequentInputTaxDeduction;

	@Comment("Vorsteuerkorrekturen: gemischte Verwendung, Eigengebrauch")
	@Decimal(2)
	public BigDecimal inputTaxCorrections;

	@Comment("Vorsteuerkürzungen: Nicht-Entgelte wie Subventionen, Tourismusabgaben")
	@Decimal(2)
	public BigDecimal inputTaxReductions;

	@Decimal(value=2, minDecimals=2)
	@Signed
	public BigDecimal getTotalInputTax() {
		// On the key object this returns a method key naming the fields the total is derived from,
		// so the list must match the fields read in the else branch.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "totalInputTax", new Object[] {$.inputTaxMaterialAndServices, $.inputTaxInvestments,
					$.subsequentInputTaxDeduction, $.inputTaxCorrections, $.inputTaxReductions});
		} else {
			// corrections and reductions lower the deductible input tax
			BigDecimal result = Calculation.add(BigDecimal.ZERO, inputTaxMaterialAndServices);
			// Example: material 200 + investments 50 + subsequent deduction 10 − corrections 5 −
			// reductions 15 gives a total input tax of 240.
			result = Calculation.add(result, inputTaxInvestments);
			result = Calculation.add(result, subsequentInputTaxDeduction);
			result = Calculation.subtract(result, inputTaxCorrections);
			result = Calculation.subtract(result, inputTaxReductions);
			return result;
		}
	}

	@Override
	@Decimal(value=2, minDecimals=2)
	@Signed
	public BigDecimal getPayableTax() {
		if (Keys.isKeyObject(this)) {
			// The key list also names the superclass fields suppliesPerTaxRate and acquisitionTax,
			// because getTax reads them.
			return Keys.methodOf(this, "payableTax", new Object[] {$.suppliesPerTaxRate, $.acquisitionTax, $.inputTaxMaterialAndServices,
					$.inputTaxInvestments, $.subsequentInputTaxDeduction, $.inputTaxCorrections, $.inputTaxReductions});
		} else {
			// Example: a tax of 1000 and a total input tax of 240 give a payable tax of 760.
			// @Signed allows the negative result that occurs when the input tax is larger than the
			// tax.
			return Calculation.subtract(getTax(), getTotalInputTax());
		}
	}
}
