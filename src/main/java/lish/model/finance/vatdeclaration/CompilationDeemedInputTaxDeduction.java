package lish.model.finance.vatdeclaration;

import java.util.ArrayList;
import java.util.List;

/**
 * The list starts empty rather than null.
 */
public class CompilationDeemedInputTaxDeduction {
	public Object id;

	// Its possible to select more than one verification
	public List<VerificationDeemedInputTaxDeduction> verificationDeemedInputTaxDeduction = new ArrayList<>();
}
