/*
 * Special VAT cases for declaration lines, split into a sale-side group and a purchase-side group;
 * reductionOfConsideration is in neither list.
 */
package lish.model.finance;

import java.util.List;

public enum VatSpeciality	{
	opted,
	exempt,							// “Steuerausnahmen”
	suppliesToForeignCountries,		// “Ausfuhr”
	suppliesAbroad,					// “Übrige Ausfuhren”
	transferNotificationProcedure,	// “Meldeverfahren”
	reductionOfConsideration,		// “Entgelt-/Basisminderungen”
	variousDeduction,				// “SIG”
	acquisitionTax,					// “Bezugssteuer”
	inputTaxMaterialAndServices,	// “Vorsteuer: Sach- und Dienstaufwand"
	inputTaxInvestments,			// “Vorsteuer: Investitionen"
	subsequentInputTaxDeduction,	// “Abzug nachträgliche Vorsteuer"
	inputTaxCorrections,			// “Vorsteuerkorrekturen"
	inputTaxReductions;				// “Vorsteuerminderung"

	/**
	 * Both groups are immutable lists built with List.of and keep the order shown.
	 */
	static public final List<VatSpeciality> SALE = List.of(
			opted,
			exempt,
			suppliesToForeignCountries,
			suppliesAbroad,
			transferNotificationProcedure,
			variousDeduction
			);
	
	static public final List<VatSpeciality> PURCHASE = List.of(
			acquisitionTax,
			inputTaxMaterialAndServices,
			inputTaxInvestments,
			subsequentInputTaxDeduction,
			inputTaxCorrections,
			inputTaxReductions
			);

	/**
	 * True for exactly five cases, every SALE member except opted, which are treated as zero VAT.
	 */
	public boolean vatZero() {
		return this == VatSpeciality.exempt || this == VatSpeciality.suppliesToForeignCountries || this == VatSpeciality.suppliesAbroad || this == VatSpeciality.transferNotificationProcedure || this == VatSpeciality.variousDeduction;
	}

	
}
