/*
 * Describes a price rule: which base price to start from, a multiplier, a rounding direction with
 * a cent step, and an optional own currency. calc multiplies a value by the multiplier and then
 * hands it to Calculation for rounding. getFormula renders the same settings as short text, e.g.
 * "EK * 0.8" followed by the rounding text and "auf 0.05". validate only rejects a negative
 * multiplier.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.common.Code;

import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class Tariff extends Code implements Validation {
	/**
	 * Key object whose fields name properties, e.g. $.multiplier in the validation message.
	 */
	public static final Tariff $ = Keys.of(Tariff.class);
	
	public static enum TariffBase {
		/** Unverbindliche Preis Empfehlung des Herstellers */
		uvp,
		/** Verkaufspreis */
		price,
		/** Einkaufspreis */
		purchasePrice
	}

	public Integer id;
	
	/**
	 * Defaults are the sales price as base, multiplier 1, step to5Cent and rounding down.
	 */
	@NotEmpty
	public TariffBase base = TariffBase.price;

	@NotEmpty
	@Decimal(3)
	public BigDecimal multiplier = BigDecimal.ONE;

	@NotEmpty
	public Settings.CentRounding centRounding = Settings.CentRounding.to5Cent;

	@NotEmpty
	public Settings.Rounding rounding = Settings.Rounding.down;

	@Size(3)
	/** Tariff spezifische Waehrung */
	public String currency = null;

	// bean
	public Tariff() {
	}

	public String getFormula() {
		if (Keys.isKeyObject(this)) {
			// On the key object the formula is a derived property depending on base, multiplier,
			// centRounding and rounding.
			return (String) Keys.methodOf(this, "formula", base, multiplier, centRounding, rounding);
		}

		StringBuilder s = new StringBuilder();
		s.append(switch (base) {
			case uvp -> "UVP";
			case price -> "VK";
			case purchasePrice -> "EK";
			default -> "";
		});

		// A multiplier of one, compared by value so 1.000 counts, is omitted; toPlainString keeps
		// values like 1.2 out of exponent notation.
		if (multiplier != null && multiplier.compareTo(BigDecimal.ONE) != 0)
			s.append(" * ").append(multiplier.toPlainString());

		// The rounding part appears only when both rounding settings are set.
		if (rounding != null && centRounding != null) {
			s.append(", ").append(EnumUtils.getText(rounding)).append(" auf ");
			s.append(switch (centRounding) {
				case to1Cent -> "0.01";
				case to5Cent -> "0.05";
				case to10Cent -> "0.10";
				case to100Cent -> "1.00";
				default -> "";
			});
		}
		
		return s.toString();
	}

	@Override
	public List<ValidationMessage> validate() {
		// An empty list means no messages; a zero multiplier passes.
		List<ValidationMessage> validation = new ArrayList<>();
		
		if (multiplier != null && multiplier.signum() < 0) {
			validation.add(Validation.createInvalidValidationMessage($.multiplier));
		}
		
		return validation;
	}

	public BigDecimal calc(BigDecimal value) {
		// Null in gives null out. Multiplying before rounding makes the rounding apply to the
		// final amount.
		if (value == null)
			return null;
		
		value = Calculation.multiply(value, this.multiplier);
		value = Calculation.rounding(value, centRounding, rounding);
		return value;
	}
	
}
