/*
 * Links one sale to an invoice, together with the amount of that sale billed on it, stored with
 * two decimals. The amount is required, but zero is allowed.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.model.order.OrderRef;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class InvoiceSale {

	public static final InvoiceSale $ = Keys.of(InvoiceSale.class);

	public OrderRef.SaleRef sale;

	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal value;
	
	public InvoiceSale() {
		// empty constructor for Keys.of
	}
}
