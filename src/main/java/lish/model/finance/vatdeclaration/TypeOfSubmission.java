package lish.model.finance.vatdeclaration;

public enum TypeOfSubmission implements EchCode {
	Ersteinreichung,
	Korrekturabrechnung,
	Jahresabstimmung;

	/**
	 * Code is position plus one, Ersteinreichung "1" to Jahresabstimmung "3"; reordering changes
	 * codes.
	 */
	@Override
	public String getValue() {
		return String.valueOf(ordinal() + 1);
	}
}
