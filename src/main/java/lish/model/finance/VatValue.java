/*
 * Dated VAT percentages for each VAT category, with predefined rates for several countries and
 * periods. Each value runs from a start date to an optional end date. appliesTo checks a year
 * against that span, and validateVatPercent checks a percentage field of any object through its
 * property key.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.common.DboBase;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class VatValue extends DboBase implements Code {
	public static final VatValue $ = Keys.of(VatValue.class);

	/**
	 * Constants built from years start on 1 January and, when an end year is given, end on 31
	 * December. So the 2018 Swiss rates run to 2023-12-31 and the newer ones start on 2024-01-01
	 * with no overlap.
	 */
	public static final VatValue Befreit = new VatValue(Vat.Befreit, 0.0, 1995);
	
	public static final VatValue CH_Normalsatz_2018 = new VatValue(Vat.CH_Normalsatz, 7.7, 2018, 2023);
	public static final VatValue CH_Sondersatz_2018 = new VatValue(Vat.CH_Sondersatz, 3.7, 2018, 2023);
	public static final VatValue CH_ReduzierterSatz_2018 = new VatValue(Vat.CH_ReduzierterSatz, 2.5, 2011, 2023);

	public static final VatValue CH_Normalsatz = new VatValue(Vat.CH_Normalsatz, 8.1, 2024);
	public static final VatValue CH_Sondersatz = new VatValue(Vat.CH_Sondersatz, 3.8, 2024);
	public static final VatValue CH_ReduzierterSatz = new VatValue(Vat.CH_ReduzierterSatz, 2.6, 2024);

	public static final VatValue DE_Regulaer = new VatValue(Vat.DE_Regulaer, 19.0, 2021);
	public static final VatValue DE_Ermaessigt = new VatValue(Vat.DE_Ermaessigt, 7.0, 2021);

	public static final VatValue AT_Normal = new VatValue(Vat.AT_Normal, 20.0, 2022);
	public static final VatValue AT_Ermaessigt = new VatValue(Vat.AT_Ermaessigt, 10.0, 2022);
	public static final VatValue AT_Spezial = new VatValue(Vat.AT_Spezial, 13.0, 2022);

	public Integer id;
	
	@NotEmpty(zeroAllowed = true)
	@Width(250)
	public Vat vat;
	
	@NotEmpty
	@Decimal(value=2, minDecimals=1)
	public BigDecimal percent;

	@NotEmpty
	public LocalDate from;
	
	public LocalDate to;
	
	@Size(2)
	public transient String country;
	
	public transient Selection<Vat> vatSelection;
	
	public VatValue() {
	}
	
	public VatValue(Vat vat, double percent, int fromYear) {
		// BigDecimal.valueOf uses the double's shortest decimal string, so 7.7 becomes exactly 7.7
		// and not its binary expansion.
		this(vat, BigDecimal.valueOf(percent), LocalDate.of(fromYear, 1, 1));
	}

	public VatValue(Vat vat, double percent, int fromYear, int toYear) {
		this(vat, BigDecimal.valueOf(percent), LocalDate.of(fromYear, 1, 1));
		to = LocalDate.of(toYear, 12, 31);
	}

	public VatValue(Vat vat, BigDecimal percent, LocalDate from) {
		this.vat = vat;
		this.percent = percent;
		this.from = from;
	}
	
	public boolean appliesTo(int year) {
		// Compares whole years only and needs from to be set. CH_Normalsatz_2018 applies to 2023
		// but not to 2024, and an open end matches every later year.
		return from.getYear() <= year && (to == null || to.getYear() >= year);
	}

	static public void validateVatPercent(Object object, BigDecimal key, List<ValidationMessage> validationMessages) {
		BigDecimal vatPercent = (BigDecimal) Keys.getProperty(key).getValue(object);
		// A null value passes and zero is accepted; negative values and values of 100 or more add
		// one invalid message for key, for example 100.0.
		if (vatPercent != null && (Calculation.HUNDRED.compareTo(vatPercent) <= 0 || vatPercent.signum() < 0)) {
			validationMessages.add(Validation.createInvalidValidationMessage(key));
		}
	}
}
