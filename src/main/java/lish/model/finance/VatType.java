/*
 * Whether an amount includes VAT, excludes it or is exempt.
 */
package lish.model.finance;

public enum VatType {
	included,
	excluded,
	exempt
}
