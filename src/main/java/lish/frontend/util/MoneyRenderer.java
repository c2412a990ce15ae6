/*
 * Table column that renders BigDecimal values with grouping and exactly two fraction digits at a
 * width of 50, with an optional header that replaces the default one.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.minimalj.model.Column;

public class MoneyRenderer extends Column<Object, BigDecimal> {
	private final DecimalFormat format = new DecimalFormat();
	private final String header;
	
	public MoneyRenderer(BigDecimal key) {
		this(key, null);
	}

	public MoneyRenderer(BigDecimal key, String header) {
		super(key);
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		format.setGroupingUsed(true);
		this.header = header;
	}

	@Override
	public String getHeader() {
		return header != null ? header : super.getHeader();
	}
	
	@Override
	public Integer getWidth() {
		return 50;
	}

	@Override
	public CharSequence render(Object rowObject, BigDecimal value) {
		if (value != null) {
			// Longer fractions are rounded by DecimalFormat's default HALF_EVEN mode, e.g. 2.345
			// gives 2.34.
			return format.format(value);
		}
		return null;

	}

}
