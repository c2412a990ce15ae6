/*
 * Fills a VAT declaration from the account bookings of its reporting period and returns the filled
 * copy. Only the Vereinbart form of reporting is filled; for any other form the copy comes back
 * unchanged. Invoice bookings are summed per VAT speciality into the turnover fields and the total
 * consideration, then per VAT rate into the supplies per tax rate. Bill VAT bookings are summed
 * per speciality into the two input tax fields. The gross or net setting decides whether invoice
 * VAT bookings count as turnover.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.order.Calculation;
import lish.model.admin.Settings;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatSpeciality;
import lish.model.finance.vatdeclaration.FormOfReporting;
import lish.model.finance.vatdeclaration.GrossOrNet;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.model.Keys;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;

public record VatDeclarationLoader(VatDeclaration vatDeclaration) implements Transaction<VatDeclaration> {

	@Override
	public VatDeclaration execute() {
		// Works on a clone so the caller's declaration stays as it was; the clone is what gets
		// returned.
		VatDeclaration vatDeclaration = CloneHelper.clone(this.vatDeclaration);

		if (vatDeclaration.generalInformation.formOfReporting == FormOfReporting.Vereinbart) {
			List<VatDeclarationLoaderData> sumBySpeciality = loadSumBySpeciality(Invoice.class);

			BigDecimal sum = BigDecimal.ZERO;
			for (VatDeclarationLoaderData data : sumBySpeciality) {
				// Rows without a speciality set no field but still count towards the total below.
				if (data.vatSpeciality != null) {
					switch (data.vatSpeciality) {
					case opted:
						vatDeclaration.effectiveReportingMethod.opted = data.sum;
						break;
					case suppliesToForeignCountries:
						vatDeclaration.turnoverComputation.suppliesToForeignCountries = data.sum;
						break;
					case suppliesAbroad:
						vatDeclaration.turnoverComputation.suppliesAbroad = data.sum;
						break;
					case transferNotificationProcedure:
						vatDeclaration.turnoverComputation.transferNotificationProcedure = data.sum;
						break;
					case exempt:
						vatDeclaration.turnoverComputation.suppliesExemptFromTax = data.sum;
						break;
					case reductionOfConsideration:
						vatDeclaration.turnoverComputation.reductionOfConsideration = data.sum;
						break;
					default:
						// A speciality with no turnover field, such as an input tax speciality
						// found on an invoice, stops the load with an exception.
						throw new IllegalArgumentException("Unexpected value: " + data.vatSpeciality);
					}
				}
				// The total covers every row: for example, 1000 with no speciality plus 200 exempt
				// gives a total consideration of 1200.
				sum = Calculation.add(sum, data.sum);
			}
			vatDeclaration.turnoverComputation.totalConsideration = sum;

			// In Brutto mode the invoice VAT bookings are added to the per rate turnover, so those
			// sums include the tax; in net mode only the invoice bookings count.
			String includeVat = vatDeclaration.effectiveReportingMethod.grossOrNet == GrossOrNet.Brutto ? " OR t." + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.invoiceVat) : "";
			// Groups the period's invoice bookings by VAT rate and skips bookings without a rate;
			// ORDER BY 1 DESC puts the highest rate first.
			String sumByVatPercent = "SELECT t." + $(AccountTrx.$.vatMult10000) + ", SUM(" + $(AccountTrx.$.amount) + ") " + $(VatDeclarationLoaderData.$.sum) + " FROM " + $(AccountTrx.class) + " t WHERE "
					+ "(t." + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.invoice) + includeVat + ")"
					+ " AND t." + $(AccountTrx.$.vatMult10000) + " IS NOT NULL"
					+ " AND t." + $(AccountTrx.$.date) + " BETWEEN ? AND ?"
					+ " GROUP BY t." + $(AccountTrx.$.vatMult10000) + " ORDER BY 1 DESC";
			List<VatDeclarationLoaderData> result = sqlRepository().find(VatDeclarationLoaderData.class, sumByVatPercent, 100, vatDeclaration.generalInformation.reportingPeriodFrom, vatDeclaration.generalInformation.reportingPeriodTill);

			// The list is rebuilt from scratch so rates from an earlier load do not remain.
			vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.clear();
			for (VatDeclarationLoaderData data : result) {
				TurnoverTaxRate turnoverTaxRate = new TurnoverTaxRate();
				// The stored rate is shifted two decimal places down, for example 810 becomes
				// 8.10.
				turnoverTaxRate.taxRate = BigDecimal.valueOf(data.vatMult10000).scaleByPowerOfTen(-2);
				turnoverTaxRate.turnover = data.sum;
				turnoverTaxRate.grossOrNet = vatDeclaration.effectiveReportingMethod.grossOrNet;
				vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.add(turnoverTaxRate);
			}

			BigDecimal defaultVatPercent = Settings.get().defaultVat.getVatPercent(vatDeclaration.generalInformation.reportingPeriodFrom.getYear());
			// compareTo ignores scale, so 8.1 and 8.10 count as the same rate. If the default rate
			// of the starting year had no bookings, it is still listed at the top with zero
			// turnover.
			if (vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.stream().noneMatch(s -> s.taxRate.compareTo(defaultVatPercent) == 0)) {
				TurnoverTaxRate turnoverTaxRate = new TurnoverTaxRate();
				turnoverTaxRate.taxRate = defaultVatPercent;
				turnoverTaxRate.turnover = BigDecimal.ZERO;
				turnoverTaxRate.grossOrNet = vatDeclaration.effectiveReportingMethod.grossOrNet;
				vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.add(0, turnoverTaxRate);
			}


			// For bills only the VAT bookings are summed (see loadSumBySpeciality), which gives
			// the input tax amounts; rows without a speciality are skipped.
			sumBySpeciality = loadSumBySpeciality(Bill.class);
			for (VatDeclarationLoaderData data : sumBySpeciality) {
				if (data.vatSpeciality != null) {
					switch (data.vatSpeciality) {
					case inputTaxMaterialAndServices:
						vatDeclaration.effectiveReportingMethod.inputTaxMaterialAndServices = data.sum;
						break;
					case inputTaxInvestments:
						vatDeclaration.effectiveReportingMethod.inputTaxInvestments = data.sum;
						break;
					default:
						// Any speciality other than the two input tax ones on a bill stops the
						// load with an exception.
						throw new IllegalArgumentException("Unexpected value: " + data.vatSpeciality);
					}
				}
			}

		}
		return vatDeclaration;
	}

	/**
	 * Sums the period's bookings per VAT speciality of the invoices or bills they belong to,
	 * joining each booking to its document through the order reference. A fresh instance of the
	 * class tells which booking types belong to it. The period and gross or net setting come from
	 * the record's own declaration, which holds the same values as the clone in execute.
	 */
	private List<VatDeclarationLoaderData> loadSumBySpeciality(Class<? extends AbstractInvoiceOrBill<?, ?>> clazz) {
		String sumBySpeciality = "";
		AbstractInvoiceOrBill<?, ?> instance = CloneHelper.newInstance(clazz);
		AccountTrx.AccountTrxType accountTrxType = instance.getAccountTrxType();
		AccountTrx.AccountTrxType vatAccountTrxType = instance.getVatAccountTrxType();
		boolean brutto = vatDeclaration.effectiveReportingMethod.grossOrNet == GrossOrNet.Brutto;
		String trxTypes;
		if (clazz == Bill.class) {
			// input tax: only the VAT bookings of the bills
			trxTypes = "t." + $(AccountTrx.$.type) + " = " + $(vatAccountTrxType);
		} else if (brutto) {
			// Gross invoice turnover takes both the invoice bookings and their VAT bookings.
			trxTypes = "(t." + $(AccountTrx.$.type) + " = " + $(accountTrxType)
				+ " OR t." + $(AccountTrx.$.type) + " = " + $(vatAccountTrxType) + ")";
		} else {
			trxTypes = "t." + $(AccountTrx.$.type) + " = " + $(accountTrxType);
		}
		// The speciality column is named through the Sale key but read from the joined invoice or
		// bill table; at most 100 rows are returned.
		sumBySpeciality = "SELECT i." + $(Sale.$.vatSpeciality) + ", SUM(" + $(AccountTrx.$.amount) + ") " + $(VatDeclarationLoaderData.$.sum) + " FROM " + $(AccountTrx.class) + " t, " + $(clazz) + " i WHERE " +  trxTypes
				+ " AND t." + $(AccountTrx.$.order) + " = i.id"
				+ " AND t." + $(AccountTrx.$.vatMult10000) + " IS NOT NULL"
				+ " AND t." + $(AccountTrx.$.date) + " BETWEEN ? AND ?"
				+ " GROUP BY i." + $(Sale.$.vatSpeciality);
		return sqlRepository().find(VatDeclarationLoaderData.class, sumBySpeciality, 100, vatDeclaration.generalInformation.reportingPeriodFrom, vatDeclaration.generalInformation.reportingPeriodTill);
	}

	/**
	 * One result row of either query: vatSpeciality with sum for the per speciality sums, and
	 * vatMult10000 with sum for the per rate sums; the sum column is aliased to this class's sum
	 * field.
	 */
	public static class VatDeclarationLoaderData {
		public static final VatDeclarationLoaderData $ = Keys.of(VatDeclarationLoaderData.class);

		public VatSpeciality vatSpeciality;
		public Integer vatMult10000;
		public BigDecimal sum;
	}
}
