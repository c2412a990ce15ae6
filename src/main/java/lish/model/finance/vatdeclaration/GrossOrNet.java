/*
 * Whether turnover is stated net or gross, coded with Netto as "1" and Brutto as "2".
 */
package lish.model.finance.vatdeclaration;

public enum GrossOrNet implements EchCode {
	Netto,
	Brutto;

	@Override
	public String getValue() {
		return String.valueOf(ordinal() + 1);
	}
}
