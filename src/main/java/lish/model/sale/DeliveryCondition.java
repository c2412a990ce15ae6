/*
 * Defines a delivery condition as a code entry with a required position text, a price, a free
 * value, a maximum weight and a countries string; annotations fix the text sizes, the display
 * widths and two decimals for the amounts.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

public class DeliveryCondition extends Code {
	public static final DeliveryCondition $ = Keys.of(DeliveryCondition.class);

	public Integer id;

	@NotEmpty
	@Size(255)
	@Width(250)
	public String positionText;

	@Width(50)
	@Decimal(2)
	public BigDecimal price;

	@Width(50)
	@Decimal(2)
	public BigDecimal freeValue;

	@Width(50)
	public Integer maxWeight;

	@Size(255)
	public String countries;
}
