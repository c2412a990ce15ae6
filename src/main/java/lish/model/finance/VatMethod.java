/*
 * Records which VAT method applies from a start date onward, optionally limited to one department.
 * get picks the applicable declaration for a date and department, and hasVat uses it to decide
 * whether an order carries VAT. validate requires a rate for the two rate-based types, and render
 * builds a display label of type, rate and date range.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.admin.Department;
import lish.model.common.DboBase;
import lish.model.order.Order;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Code;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;

/**
 * Enthält vom wann bis wann welche Umsatzsteuermethode angewendet wird
 *
 */
public class VatMethod extends DboBase implements Code, Validation, Rendering {
	public static final VatMethod $ = Keys.of(VatMethod.class);

	public enum VatMethodType {
		none,
		effectiveReporting,
		netTaxRate,
		flatTaxRate
	}
	
	public Integer id;
	
	@NotEmpty
	public VatMethodType vatMethodType;
	public LocalDate from;
	public transient LocalDate to;
	
	public Department department;

	@Enabled("isRateEnabled")
	@Decimal(value=2, minDecimals=1)
	public BigDecimal rate;

	public boolean isRateEnabled() {
		return vatMethodType == VatMethodType.netTaxRate || vatMethodType == VatMethodType.flatTaxRate;
	}

	@NotNull
	public static VatMethod get(LocalDate date, Department department) {
		// Fallback returned when no declaration matches, so get never returns null.
		VatMethod result = new VatMethod();
		result.vatMethodType = VatMethodType.none;
		List<VatMethod> list = new ArrayList<>(Codes.get(VatMethod.class));
		// Ascending by start date with null first, so the last match in the loop is the latest
		// applicable one; with undated, earlier and later declarations all matching, the later one
		// wins.
		list.sort(Comparator.comparing(d -> d.from, Comparator.nullsFirst(Comparator.naturalOrder())));
		for (VatMethod vatMethodDeclaration : list) {
			// A null start matches every date, and a missing department on either side matches any
			// department, so a department-specific entry does not outrank a general one with a
			// later start.
			if ((vatMethodDeclaration.from == null || vatMethodDeclaration.from.compareTo(date) <= 0) &&
				(department == null || vatMethodDeclaration.department == null || EqualsHelper.equalsById(vatMethodDeclaration.department, department))) {
				result = vatMethodDeclaration;
			}
		}
		return result;
	}

	public static boolean hasVat(Order<?, ?> order) {
		// Orders without a date, or with an invalid one, never count as having VAT.
		if (order.date != null && !InvalidValues.isInvalid(order.date)) {
			VatMethod vatMethod = VatMethod.get(order.date, order.department);
			// Bills and purchases carry VAT only under effective reporting; any other order does
			// under any type except none.
			if (order instanceof Bill || order instanceof Purchase) {
				return vatMethod.vatMethodType == VatMethodType.effectiveReporting;
			} else {
				return vatMethod.vatMethodType != VatMethodType.none;
			}
		} else {
			return false;
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		if (isRateEnabled()) {
			if (EmptyObjects.isEmpty(rate)) {
				return List.of(Validation.createEmptyValidationMessage($.rate));
			}
			// The rate must lie strictly between 0 and 100: 6.2 passes, while 0 and 100 fail.
			if (rate.signum() <= 0 || rate.compareTo(Calculation.HUNDRED) >= 0) {
				return List.of(Validation.createInvalidValidationMessage($.rate));
			}
		}
		return null;
	}
	
	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		s.append(EnumUtils.getText(vatMethodType));
		// The rate is appended only when one is set.
		if (!EmptyObjects.isEmpty(rate)) {
			s.append(": ").append(Rendering.render(rate, Keys.getProperty($.rate))).append("%");
		}
		s.append("  (");
		// Without an end date the range reads as open-ended from the start date.
		if (to == null) {
			s.append("seit ");
		}
		s.append(DateUtils.format(from));
		if (to != null) {
			s.append(" bis ").append(DateUtils.format(to));
		}
		s.append(")");
		return s;
	}
	
}
