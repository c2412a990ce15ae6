package lish.model.admin;

import java.util.List;
import java.util.regex.Pattern;

import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

/**
 * Swiss UID (Unternehmens-Identifikationsnummer) after eCH-0097, like
 * CHE-123.456.788 or ADM-123.456.788. The ninth digit is a check digit.
 */
public class UidUtils {

	private static final Pattern PATTERN = Pattern.compile("^(CHE|ADM)[0-9]{9}$");
	private static final int[] WEIGHTS = { 5, 4, 3, 2, 7, 6, 5, 4 };

	private UidUtils() {
		// only static methods
	}

	/**
	 * Adds an invalid validation message for the key if the uid is not a valid
	 * UID. An empty uid is not checked here.
	 * 
	 * @param key                the key of the uid field
	 * @param uid                the uid with or without the separators '-' and '.'
	 * @param vat                the uid is used for the VAT (MWST). Then only
	 *                           enterprise UIDs (CHE) are valid, not the
	 *                           administrative ones (ADM)
	 * @param validationMessages the result list
	 */
	public static void validate(Object key, String uid, boolean vat, List<ValidationMessage> validationMessages) {
		if (uid != null && !isValid(uid, vat)) {
			validationMessages.add(Validation.createInvalidValidationMessage(key));
		}
	}

	private static boolean isValid(String uid, boolean vat) {
		String value = uid.replace("-", "").replace(".", "").replace(" ", "").toUpperCase();
		if (value.isEmpty()) {
			return true;
		}
		if (!PATTERN.matcher(value).matches()) {
			return false;
		}
		if (vat && !value.startsWith("CHE")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < WEIGHTS.length; i++) {
			sum += (value.charAt(3 + i) - '0') * WEIGHTS[i];
		}
		int checkDigit = 11 - (sum % 11);
		if (checkDigit == 11) {
			checkDigit = 0;
		} else if (checkDigit == 10) {
			return false; // such numbers are never assigned
		}
		return value.charAt(11) - '0' == checkDigit;
	}
}
