/*
 * Gives the string code that an enum constant is exported as.
 */
package lish.model.finance.vatdeclaration;

public interface EchCode {
	public String getValue();
}
