package lish.model.finance.vatdeclaration;

/**
 * eCH-0217: a verification (Nachweis) in the compilation for the margin taxation
 * (Margenbesteuerung), see CompilationMarginTaxation.
 */
public class VerificationMarginTaxation {
}
