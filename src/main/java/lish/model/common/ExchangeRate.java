/*
 * Exchange rate per three-letter currency code, with an integer factor and a six-decimal rate,
 * rendered as "currency: rate". get scans the codes of this class for the first entry with the
 * given currency and returns its rate multiplied by its factor.
 */
package lish.model.common;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class ExchangeRate extends DboBase implements org.minimalj.model.Code, Rendering {
	public static final ExchangeRate $ = Keys.of(ExchangeRate.class);
	public static final int SIZE = 50;

	public Integer id;

	@Size(3)
	@NotEmpty
	public String currency;

	@Size(255)
	public String country;

	// Kurs wird mit diesem Faktor multipliziert
	@NotEmpty
	public Integer factor = 1;

	@Size(12)
	@Decimal(6)
	@NotEmpty
	public BigDecimal rate;

	// bean
	public ExchangeRate() {
	}

	@Override
	public CharSequence render() {
		return currency + ": " + Rendering.render(rate, Keys.getProperty($.rate));
	}

	/**
	 * Returns By.ALL, so every rate counts; this class has no active flag.
	 */
	public Criteria active() {
		return By.ALL;
	}

	public static BigDecimal get(String currency) {
		// An empty or null currency gives null, and an unknown currency gives 1. Example: rate
		// 0.75 with factor 100 gives 75.00.
		if (!StringUtils.isEmpty(currency)) {
			return Codes.get(ExchangeRate.class).stream()
					.filter(x -> currency.equals(x.currency))
					.findFirst()
					.map(x -> x.rate.multiply(BigDecimal.valueOf(x.factor)))
					.orElse(BigDecimal.ONE);
		} else {
			return null;
		}
	}
}
