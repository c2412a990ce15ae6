/*
 * An amount and its description for one various-deduction entry; the amount has size 18 with two
 * decimals and the description is limited to 50 characters.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;

public class VariousDeduction {
	public static final VariousDeduction $ = Keys.of(VariousDeduction.class);
 
	@Size(18)
	@Decimal(2)
	public BigDecimal amountVariousDeduction;

	@Size(50)
	public String descriptionVariousDeduction;
}
