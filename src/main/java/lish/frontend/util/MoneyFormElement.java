/*
 * Edits and displays money amounts as BigDecimal with a grouping DecimalFormat whose separators
 * come from the default locale. Typed text is normalised to a plain decimal and checked against
 * the sign, size and decimal places of the number element; bad input becomes an invalid-value
 * marker, not an exception.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Random;

import org.minimalj.frontend.form.element.NumberFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

public class MoneyFormElement extends NumberFormElement<BigDecimal> {
	private final DecimalFormat format;
	private final String groupChar;
	private final String decimalChar;

	public MoneyFormElement(BigDecimal key, boolean editable) {
		this(Keys.getProperty(key), editable);
	}

	public MoneyFormElement(Property property, boolean editable) {
		super(property, editable);
		format = createFormat(property);
		// The separators are copied from the format so that parse, the allowed characters and
		// render all use the same symbols.
		groupChar = String.valueOf(format.getDecimalFormatSymbols().getGroupingSeparator());
		decimalChar = String.valueOf(format.getDecimalFormatSymbols().getDecimalSeparator());
	}

	public static DecimalFormat createFormat(BigDecimal key) {
		Property property = Keys.getProperty(key);
		int decimalPlaces = AnnotationUtil.getDecimal(property);
		// The minimum is capped at the maximum; 2 decimal places with a minimum annotation of 3
		// give a minimum of 2.
		int minDecimalPlaces = Math.min(decimalPlaces, AnnotationUtil.getMinDecimals(property));
		return createFormat(property, decimalPlaces, minDecimalPlaces);
	}

	protected DecimalFormat createFormat(Property property) {
		return createFormat(property, decimalPlaces, minDecimalPlaces);
	}

	public static DecimalFormat createFormat(Property property, int decimalPlaces, int minDecimalPlaces) {
		DecimalFormat format = new DecimalFormat();
		if (decimalPlaces > 0) {
			format.setMaximumFractionDigits(decimalPlaces);
			format.setMinimumFractionDigits(minDecimalPlaces);
		} else {
			format.setMaximumFractionDigits(0);
			format.setMinimumFractionDigits(0);
		}
		format.setGroupingUsed(true);
		// Parsing then yields BigDecimal instead of Double.
		format.setParseBigDecimal(true);
		return format;
	}

	@Override
	protected int getAllowedSize(Property property) {
		int groupingSize = format.getGroupingSize();
		// Rounds size up to a whole number of groups and adds one character each for a sign and a
		// decimal separator: size 10, grouping size 3, signed, 2 decimals gives ((9 / 3) + 1) * 3
		// + 1 + 1 = 14.
		return (((size - 1) / groupingSize) + 1) * groupingSize + (signed ? 1 : 0) + (decimalPlaces > 0 ? 1 : 0);
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		String allowedCharacters = super.getAllowedCharacters(property);
		// The point in the inherited set is replaced by the locale's decimal separator, and the
		// group separator is added so it can be typed.
		allowedCharacters = allowedCharacters.replaceAll("\\.", decimalChar) + groupChar;
		return allowedCharacters;
	}

	@Override
	public BigDecimal parse(String text) {
		if (!StringUtils.isEmpty(text)) {
			try {
				// Group separators are removed first; if the group separator were a point and the
				// decimal separator were normalised first, the decimal point would be removed too.
				// With group "." and decimal ",", "1.234,50" becomes "1234,50", then "1234.50".
				text = text.replace(groupChar, "");
				text = text.replace(decimalChar, ".");
				BigDecimal value = new BigDecimal(text);
				if (value.signum() < 0) {
					if (!signed) {
						return InvalidValues.createInvalidBigDecimal(text);
					}
				}
				// Trailing zeros are stripped before the checks, so "1234.50" counts as precision
				// 5, scale 1.
				value = value.stripTrailingZeros();
				if (value.precision() > size) {
					return InvalidValues.createInvalidBigDecimal(text);
				}
				if (value.scale() <= decimalPlaces) {
					return value;
				} else {
					return InvalidValues.createInvalidBigDecimal(text);
				}
			} catch (NumberFormatException nfe) {
				return InvalidValues.createInvalidBigDecimal(text);
			}
		}
		return null;
	}

	@Override
	public String render(BigDecimal number) {
		if (InvalidValues.isInvalid(number)) {
			return InvalidValues.getInvalidValue(number);
		}
		if (number != null) {
			// Extra fraction digits are cut off, not rounded: with 2 digits, 12.349 renders as
			// 12.34.
			BigDecimal correctScale = number.setScale(format.getMaximumFractionDigits(), RoundingMode.DOWN);
			return format.format(correctScale);
		} else {
			return null;
		}
		
	}
	
	public void mock() {
		Random random = new Random();
		// Fills all size digits at random and shifts the point by decimalPlaces; size 5 and 2
		// places turn 48213 into 482.13.
		StringBuilder s = new StringBuilder(size);
		for (int i=0; i<size; i++) {
			s.append((char)('0' + random.nextInt(10)));
		}
		BigDecimal value = new BigDecimal(s.toString());
		value = value.movePointLeft(decimalPlaces);
		if (signed) {
			if (random.nextBoolean()) {
				value = value.negate();
			}
		}
		setValue(value);
	}

}
