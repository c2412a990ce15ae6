package lish.backend.finance;

/**
 * One row of the chart of accounts csv file
 */
public class KontenrahmenItem {
	/**
	 * All fields stay raw csv text. readAccounts converts them.
	 */
	public String number;
	public String name;
	public String type;
	public String active;
	public String essential;
}
