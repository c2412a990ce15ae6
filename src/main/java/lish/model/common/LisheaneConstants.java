/*
 * Shared decimal places and field sizes, plus formatters for money and VAT amounts. Each formatter
 * is a DecimalFormat kept per thread, because DecimalFormat instances are not thread-safe, and
 * created on first use in that thread. Both methods return null for null input.
 */
package lish.model.common;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class LisheaneConstants {

	public static final int CURRENCY = 3;
	public static final int WEIGHT_DECIMALS = 3;
	public static final int QTY_DECIMALS = 3;
	public static final int CCY_DECIMALS = 2;
	public static final int VAT_DECIMALS = 2;
	public static final int VAT_MIN_DECIMALS = 1;

	public static final int SIZE_ADDRESS = 1023;
	public static final int SIZE_NOTE = 1023;
	public static final int SIZE_TEXTS = 1023;

	public static final int EXCHANGE_RATE_DECIMALS = 6;

	// number format
	private static final ThreadLocal<NumberFormat> priceFormat = new ThreadLocal<>();

	/**
	 * Always two decimals with grouping in the default locale, e.g. 1234.5 becomes "1,234.50"
	 * under an English locale.
	 */
	public static String moneyFormat(BigDecimal value) {
		if (value != null) {
			if (priceFormat.get() == null) {
				priceFormat.set(createPriceFormat());
			}
			return priceFormat.get().format(value);
		} else {
			return null;
		}
	}

	private static NumberFormat createPriceFormat() {
		NumberFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(CCY_DECIMALS);
		format.setMinimumFractionDigits(CCY_DECIMALS);
		format.setGroupingUsed(true);
		return format;
	}

	private static final ThreadLocal<NumberFormat> vatFormat = new ThreadLocal<>();

	/**
	 * One or two decimals without grouping: 8 becomes "8.0", 7.7 stays "7.7" and 2.55 stays
	 * "2.55".
	 */
	public static String vatFormat(BigDecimal value) {
		if (value != null) {
			if (vatFormat.get() == null) {
				vatFormat.set(createVatFormat());
			}
			return vatFormat.get().format(value);
		} else {
			return null;
		}
	}

	private static NumberFormat createVatFormat() {
		NumberFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(VAT_DECIMALS);
		format.setMinimumFractionDigits(VAT_MIN_DECIMALS);
		format.setGroupingUsed(false);
		return format;
	}

}
