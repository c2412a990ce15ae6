/*
 * Holds a position id together with the quantities delivered and invoiced for it.
 */
package lish.model.sale;

import java.math.BigDecimal;

import org.minimalj.model.Keys;

public class PositionQtyView {

	public static final PositionQtyView $ = Keys.of(PositionQtyView.class);

	public Long positionId;
	
	public BigDecimal qtyDelivered;
	
	public BigDecimal qtyInvoiced;
}
