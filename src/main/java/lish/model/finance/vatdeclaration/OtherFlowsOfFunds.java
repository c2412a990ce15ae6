/*
 * Holds subsidy and donation amounts, each a decimal with two places.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;

import org.minimalj.model.annotation.Decimal;

@SuppressWarnings("unused")
public class OtherFlowsOfFunds {
	@Decimal(2)
	public BigDecimal subsidies;
	
	@Decimal(2)
	public BigDecimal donations;
}
