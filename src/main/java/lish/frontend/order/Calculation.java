/*
 * Money and VAT arithmetic on BigDecimal for orders. Basic helpers turn invalid operands into
 * null, and products and quotients are rounded to two decimals with HALF_UP. The VAT, reduction,
 * plausibility, cent-rounding and distribution methods are built from these helpers, so an invalid
 * operand in a nested call comes back to the caller as null. The class holds no state and every
 * method is static.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.common.LisheaneConstants;
import lish.model.order.Order;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.sql.EmptyObjects;

public class Calculation {
	/**
	 * Serves both to scale a fraction back to percent and as the upper clamp for reduction
	 * percentages.
	 */
	public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	public static BigDecimal nullAsZero(BigDecimal value) {
		return value != null ? value : BigDecimal.ZERO;
	}
	
	/**
	 * divide two money values. the result is rounded
	 * if one of the values is null it returns null
	 */
	public static BigDecimal divide(BigDecimal value, BigDecimal divisor) {
		if (!InvalidValues.isValid(value) || !InvalidValues.isValid(divisor)) {
			return null;
		}
		// The result always has exactly two decimals, e.g. 10 / 3 gives 3.33 and 2 / 3 gives 0.67.
		return value.divide(divisor, 2, RoundingMode.HALF_UP);
	}

	/**
	 * divide two money values to create an exchange rate. the result is rounded to six decimal places
	 */
	public static BigDecimal divideForExchangeRate(BigDecimal value, BigDecimal divisor) {
		if (value != null && divisor != null && !InvalidValues.isInvalid(value) && !InvalidValues.isInvalid(divisor)) {
			// 0 / 0 would make BigDecimal.divide throw ArithmeticException, so the rate between
			// two zero amounts is defined as 0; a zero divisor with a non-zero value still reaches
			// divide.
			if (value.signum() == 0 && divisor.signum() == 0) {
				return BigDecimal.ZERO;
			}
			return value.divide(divisor, LisheaneConstants.EXCHANGE_RATE_DECIMALS, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}

	/**
	 * multiply a money value with another value. the result is rounded
	 * if one of the values is null it returns null
	 */
	public static BigDecimal multiply(BigDecimal value1, BigDecimal value2) {
		return multiply(value1, value2, RoundingMode.HALF_UP);
	}

	public static BigDecimal multiply(BigDecimal value1, BigDecimal value2, RoundingMode roundingMode) {
		if (!InvalidValues.isValid(value1) || !InvalidValues.isValid(value2)) {
			return null;
		} else {
			// The product is computed exactly and only then set to two decimals, e.g. 2.345 × 1
			// gives 2.35 with HALF_UP.
			return value1.multiply(value2).setScale(2, roundingMode);
		}
	}
	
	public static BigDecimal divide100(BigDecimal value) {
		if (value == null || InvalidValues.isInvalid(value)) {
			return null;
		} else {
			// Shifts the decimal point without rounding, so 7.7 becomes 0.077.
			return value.scaleByPowerOfTen(-2);
		}
	}
	
	/**
	 * add two values independent they are not rounded to money precision. if one
	 * of the values is null it returns the other value
	 */
	public static BigDecimal add(BigDecimal value1, BigDecimal value2) {
		// An invalid operand takes precedence over null handling; a null operand counts as absent,
		// so add(null, x) is x and add(null, null) is null.
		if (InvalidValues.isInvalid(value1) || InvalidValues.isInvalid(value2)) {
			return null;
		} else if (value1 == null) {
			return value2;
		} else if (value2 == null) {
			return value1;
		}
		return value1.add(value2);
	}

	/**
	 * subtract two values independent they are not rounded to money precision. if one
	 * of the values is null it returns either the negated second value (if the first is null) or the first value (if the second value is null)
	 */
	public static BigDecimal subtract(BigDecimal value1, BigDecimal value2) {
		if (InvalidValues.isInvalid(value1) || InvalidValues.isInvalid(value2)) {
			return null;
		} else if (value1 == null) {
			// A missing first operand means 0 - value2, hence the negation.
			return value2 != null ? value2.negate() : null;
		} else if (value2 == null) {
			return value1;
		}
		return value1.subtract(value2);
	}

	public static BigDecimal negate(BigDecimal value) {
		if (value == null || InvalidValues.isInvalid(value)) {
			return null;
		} else {
			return value.negate();
		}
	}

	/**
	 * Divides by (1 + rate): 107.70 at 7.7 percent gives 107.70 / 1.077 = 100.00.
	 */
	public static BigDecimal calcPriceExcl(BigDecimal priceIncl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return divide(priceIncl, add(BigDecimal.ONE, vatAbsolut));
	}

	public static BigDecimal calcIncludedVat(@NotNull BigDecimal priceIncl, @NotNull BigDecimal vatPercent) {
		// Both arguments must be non-null because signum is called on vatPercent; a zero rate
		// returns 0 directly. Example: 107.70 at 7.7 percent gives 107.70 × 0.077 / 1.077 = 7.70.
		if (vatPercent.signum() != 0) {
			BigDecimal vatAbsolut = divide100(vatPercent);
			return divide(priceIncl.multiply(vatAbsolut), add(BigDecimal.ONE, vatAbsolut));
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * VAT on a net price: 100 at 7.7 percent gives 100 × 0.077 = 7.70.
	 */
	public static BigDecimal calcAdditionalVat(BigDecimal priceExcl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return multiply(priceExcl, vatAbsolut);
	}

	/**
	 * 100 at 7.7 percent gives 100 × 1.077 = 107.70.
	 */
	public static BigDecimal calcPriceIncl(BigDecimal priceExcl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return multiply(priceExcl, add(BigDecimal.ONE, vatAbsolut));
	}

	/**
	 * Rebuilds the gross price from its VAT as vat × (1 + r) / r, rounding the product before
	 * dividing: vat 10 at 10 percent gives 11.00 / 0.10 = 110.00.
	 */
	public static BigDecimal calcFromVat(BigDecimal vat, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return divide(multiply(vat, add(BigDecimal.ONE, vatAbsolut)), vatAbsolut);
	}

	/**
	 * Treats value as gross and vat as the part of it that is VAT, so rate = vat / (value - vat) ×
	 * 100: 110 with vat 10 gives 0.100000 × 100 = 10.00.
	 */
	public static BigDecimal calcVatPercent(BigDecimal value, BigDecimal vat) {
		return multiply(HUNDRED, Calculation.divideForExchangeRate(vat, Calculation.subtract(value, vat)));
	}

	public static BigDecimal convertValue(BigDecimal value, BigDecimal fromVatPercent, boolean fromVatIncluded, BigDecimal toVatPercent, boolean toVatIncluded) {
		toVatPercent = toVatPercent != null ? toVatPercent : BigDecimal.ZERO;
		fromVatPercent = fromVatPercent != null ? fromVatPercent : BigDecimal.ZERO;
		// Missing rates count as 0 percent. The same rate and the same inclusion flag return the
		// input untouched, without rounding. Otherwise the value goes to net first and then, if
		// requested, to gross, e.g. 107.70 incl. 7.7 percent converted to excl. gives 100.00.
		if (fromVatPercent.compareTo(toVatPercent) == 0 && fromVatIncluded == toVatIncluded) {
			return value;
		} else {
			BigDecimal exclVatValue;
			if (fromVatIncluded) {
				exclVatValue = calcPriceExcl(value, fromVatPercent);
			} else {
				exclVatValue = value;
			}
			if (toVatIncluded) {
				return calcPriceIncl(exclVatValue, toVatPercent);
			} else {
				return exclVatValue;
			}
		}
	}

	/**
	 * Quantity 3 at 19.90 gives 59.70, and a 10 percent reduction then gives 59.70 × 0.90 = 53.73.
	 */
	public static BigDecimal calcPositionValue(BigDecimal qty, BigDecimal price, BigDecimal reductionPercent) {
		BigDecimal value = multiply(qty, price);
		return applyReduction(value, reductionPercent);
	}

	public static BigDecimal applyReduction(BigDecimal value, BigDecimal reductionPercent) {
		if (EmptyObjects.isEmpty(reductionPercent) || InvalidValues.isInvalid(reductionPercent)) {
			return value;
		} else {
			// Percentages outside 0..100 are clamped so the factor 1 - p/100 stays between 0 and
			// 1; 120 acts as 100 and yields 0.00.
			if (reductionPercent.signum() < 0) {
				reductionPercent = BigDecimal.ZERO;
			} else if (reductionPercent.compareTo(HUNDRED) > 0) {
				reductionPercent = HUNDRED;
			}
			return multiply(value, subtract(BigDecimal.ONE, divide100(reductionPercent)));
		}
	}

	public static boolean plausible(BigDecimal valueExclVat, BigDecimal taxRate, BigDecimal valueInclVat) {
		// If any input is not valid there is nothing to check, and the values are accepted as
		// plausible.
		if (InvalidValues.isValid(valueExclVat) && InvalidValues.isValid(taxRate) && InvalidValues.isValid(valueInclVat)) {
			BigDecimal expectedValue = calcPriceIncl(valueExclVat, taxRate); 
			
			if (valueInclVat.subtract(valueExclVat).abs().compareTo(BigDecimal.ONE) <= 0) {
				// roundings can cause some cent difference. But this is tolerable
				return true;
			}

			// The ratio of expected to entered gross is rounded to two decimals and passes within
			// 0.9..1.1; net 100 at 7.7 percent against 107.70 gives 1.00, against 150 gives 0.72
			// and fails.
			float relation = divide(expectedValue, valueInclVat).floatValue();
			if (relation >= 0.9 && relation <= 1.1) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * rounds to 5 cents. It also supports rounding to 10 or 100 cents.
	 */
	public static BigDecimal rounding(BigDecimal value, Settings.CentRounding centRounding, Settings.Rounding rounding) {
		switch (centRounding) {
		case to5Cent:
			// Dividing by 5 at two decimals and multiplying back yields a multiple of 0.05: 12.37
			// / 5 = 2.474, HALF_UP 2.47, × 5 = 12.35.
			return value.divide(BigDecimal.valueOf(5), 2, rounding.getRoundingMode()).multiply(BigDecimal.valueOf(5));
		case to10Cent:
			// One decimal means 10-cent steps, e.g. 12.37 with HALF_UP gives 12.4.
			return value.setScale(1, rounding.getRoundingMode());
		case to100Cent:
			return value.setScale(0, rounding.getRoundingMode());
		default:
			return value.setScale(2, rounding.getRoundingMode());
		}
	}

	
	public static List<BigDecimal> distributeRounding(BigDecimal total, List<BigDecimal> values) {
		// Works on a copy, so the caller's list stays unchanged.
		values = new ArrayList<>(values);
		BigDecimal sum = values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal diff = total.subtract(sum);
		if (diff.signum() == 0) {
			return values;
		} else {
			// Strict comparison picks the first of equal maxima; the list must not be empty here.
			int indexMaxValue = 0;
			BigDecimal maxValue = values.get(0);
			
			for (int i = 1; i < values.size(); i++) {
				if (values.get(i).compareTo(maxValue) > 0) {
					indexMaxValue = i;
					maxValue = values.get(indexMaxValue);
				}
			}

			// Each other value is scaled by total / sum and rounded to cents, so sum must be
			// non-zero.
			BigDecimal factor = total.divide(sum, Order.MATH_CONTEXT);
			BigDecimal used = BigDecimal.ZERO;
			// The largest value absorbs diff - used, so the results add up to total exactly: 10,
			// 20, 30 with total 61 give factor 1.0166…, 10.17 and 20.33 (used 0.50), then 30 +
			// 0.50 = 30.50, for a sum of 61.00.
			for (int i=0; i<values.size(); i++) {
				if (i != indexMaxValue) {
					BigDecimal value = values.get(i);
					BigDecimal add = multiply(value, factor).subtract(value);
					if (add.signum() != 0) {
						values.set(i, value.add(add));
						used = used.add(add);
					}
				}
			}
			// the largest value takes the remaining difference
			values.set(indexMaxValue, values.get(indexMaxValue).add(diff.subtract(used)));
			return values;
		}
	}

	
}
