package lish.model.finance.vatdeclaration;

/**
 * eCH-0217: a verification (Nachweis) in the compilation for the deemed input tax
 * deduction (fiktiver Vorsteuerabzug), see CompilationDeemedInputTaxDeduction.
 */
public class VerificationDeemedInputTaxDeduction {
}
