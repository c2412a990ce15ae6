/*
 * A VAT declaration made of nested groups. The groups are general information such as the UID, the
 * reporting period and the sending application, the turnover computation, the effective reporting
 * method and other flows of funds. TurnoverComputation derives the deductions total and the
 * taxable total turnover from its amounts, with key-object branches so the derived values can be
 * used as properties. validate checks that the reporting period is ordered and that it lies inside
 * the validity of the selected VAT method.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.finance.VatMethod;

import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Signed;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

/**
 * eCH-0217: MWST-Abrechnung (VATDeclaration). Only the effective reporting
 * method is supported.
 */
public class VatDeclaration implements Validation {
	public static final VatDeclaration $ = Keys.of(VatDeclaration.class);

	/**
	 * Final and created with the object, so nested keys such as
	 * $.generalInformation.reportingPeriodTill resolve and the group is never null.
	 */
	public final GeneralInformation generalInformation = new GeneralInformation();

	@NotEmpty
	@Comment("Die Abrechnungsmethode, deren Gültigkeit die Abrechnungsperiode enthalten muss")
	public Selection<VatMethod> vatMethod;

	@NotEmpty
	@Comment("Auch Beträge anzeigen, die in der Buchhaltung nicht verwendet werden")
	public Boolean allFieldsVisible = Boolean.FALSE;

	public final TurnoverComputation turnoverComputation = new TurnoverComputation();

	/**
	 * Not initialized here, so it stays null until it is assigned.
	 */
	public EffectiveReportingMethod effectiveReportingMethod;

	@Decimal(value=2, minDecimals=2)
	@Signed
	public BigDecimal payableTax;

	public OtherFlowsOfFunds otherFlowsOfFunds;

	public static class GeneralInformation {

		public final UidStructure uid = new UidStructure();

		@Size(255)
		public String organisationName;

		public LocalDateTime generationTime;

		@NotEmpty
		public LocalDate reportingPeriodFrom;

		@NotEmpty
		public LocalDate reportingPeriodTill;

		@NotEmpty
		public TypeOfSubmission typeOfSubmission;

		@NotEmpty
		public FormOfReporting formOfReporting;

		@Size(50)
		public String businessReferenceId;

		public final SendingApplication sendingApplication = new SendingApplication();

		/**
		 * @return the year if the period is a whole calendar year, else the first and
		 *         the last day of the period
		 */
		public String getPeriodString() {
			// withMonth(12).withDayOfMonth(31) builds December 31 of the start year, so a period
			// that runs across two years never counts as a whole year.
			if (reportingPeriodFrom.getDayOfYear() == 1 && reportingPeriodTill.equals(reportingPeriodFrom.withMonth(12).withDayOfMonth(31))) {
				return String.valueOf(reportingPeriodFrom.getYear());
			} else {
				return reportingPeriodFrom + "_" + reportingPeriodTill;
			}
		}
	}

	public static class UidStructure {

		@Size(12)
		@Comment("CHE123456789")
		public String value;
	}

	public static class SendingApplication {

		@Size(50)
		public String manufacturer;

		@Size(30)
		public String product;

		@Size(10)
		public String productVersion;
	}

	public static class TurnoverComputation {
		public static final TurnoverComputation $ = Keys.of(TurnoverComputation.class);

		@Comment("Total der vereinbarten bzw. vereinnahmten Entgelte")
		@Decimal(2)
		public BigDecimal totalConsideration;

		@Comment("Von der Steuer befreite Leistungen (u. a. Exporte)")
		@Decimal(2)
		public BigDecimal suppliesToForeignCountries;

		@Comment("Leistungen im Ausland (Ort der Leistung im Ausland)")
		@Decimal(2)
		public BigDecimal suppliesAbroad;

		@Comment("Übertragung im Meldeverfahren")
		@Decimal(2)
		public BigDecimal transferNotificationProcedure;

		@Comment("Von der Steuer ausgenommene Inlandleistungen, für die nicht optiert wird")
		@Decimal(2)
		public BigDecimal suppliesExemptFromTax;

		@Comment("Entgeltsminderungen wie Skonti, Rabatte usw.")
		@Decimal(2)
		public BigDecimal reductionOfConsideration;

		public final VariousDeduction variousDeduction = new VariousDeduction();

		@Decimal(value=2, minDecimals=2)
		public BigDecimal getTotalAbzuege() {
			// On the key object this returns a method key listing the six deduction fields,
			// including the nested variousDeduction amount.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "totalAbzuege", new Object[] {$.suppliesToForeignCountries, $.suppliesAbroad, $.transferNotificationProcedure,
						$.suppliesExemptFromTax, $.reductionOfConsideration, $.variousDeduction.amountVariousDeduction});
			} else {
				// Example: exports 2000 + supplies abroad 500 + the other deductions at 0 give
				// 2500.
				BigDecimal result = Calculation.add(BigDecimal.ZERO, suppliesToForeignCountries);
				result = Calculation.add(result, suppliesAbroad);
				result = Calculation.add(result, transferNotificationProcedure);
				result = Calculation.add(result, suppliesExemptFromTax);
				result = Calculation.add(result, reductionOfConsideration);
				result = Calculation.add(result, variousDeduction.amountVariousDeduction);
				return result;
			}
		}

		@Decimal(value=2, minDecimals=2)
		@Signed
		public BigDecimal getSteuerbarerGesamtumsatz() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "steuerbarerGesamtumsatz", new Object[] {$.totalConsideration, $.suppliesToForeignCountries, $.suppliesAbroad,
						$.transferNotificationProcedure, $.suppliesExemptFromTax, $.reductionOfConsideration, $.variousDeduction.amountVariousDeduction});
			} else {
				// A missing totalConsideration counts as zero. Example: 10000 − 2500 gives a
				// taxable total turnover of 7500, and @Signed allows a negative result.
				return Calculation.subtract(Calculation.nullAsZero(totalConsideration), getTotalAbzuege());
			}
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> validationMessages = new ArrayList<>();
		LocalDate from = generalInformation.reportingPeriodFrom;
		LocalDate till = generalInformation.reportingPeriodTill;
		// When either date is missing or not parseable, no further period checks run, because the
		// @NotEmpty checks already report those fields.
		if (from == null || till == null || InvalidValues.isInvalid(from) || InvalidValues.isInvalid(till)) {
			return validationMessages;
		}
		if (till.isBefore(from)) {
			// The message goes on the end date, so the end date field is the one marked.
			validationMessages.add(Validation.createInvalidValidationMessage($.generalInformation.reportingPeriodTill));
		}
		VatMethod method = vatMethod != null ? vatMethod.selectedValue : null;
		// && binds tighter than ||, so this reads: the start is before a set method start, or the
		// end is after a set method end. An open bound (null) never fails. Example: a method valid
		// from the first of a month and a period starting the day before gives the message.
		if (method != null && (method.from != null && from.isBefore(method.from) || method.to != null && till.isAfter(method.to))) {
			// The message is attached to reportingPeriodFrom even when only the end date lies
			// outside the method's validity.
			validationMessages.add(new ValidationMessage($.generalInformation.reportingPeriodFrom, "Die Abrechnungsperiode liegt nicht in der Gültigkeit der Abrechnungsmethode"));
		}
		return validationMessages;
	}
}
