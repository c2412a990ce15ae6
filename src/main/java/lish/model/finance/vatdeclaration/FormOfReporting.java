/*
 * Reporting basis coded by one-based ordinal: Vereinbart is "1" and Vereinnahmt is "2".
 */
package lish.model.finance.vatdeclaration;

public enum FormOfReporting implements EchCode {
	Vereinbart,
	Vereinnahmt;

	@Override
	public String getValue() {
		return String.valueOf(ordinal() + 1);
	}
}
