package lish.model.finance.vatdeclaration;

/**
 * eCH-0217: a verification (Nachweis) in the compilation for the compensation on export
 * (Ausgleich bei Export), see CompilationCompensationExport.
 */
public class VerificationCompensationExport {
}
