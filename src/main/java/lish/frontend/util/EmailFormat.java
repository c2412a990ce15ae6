package lish.frontend.util;

import java.util.regex.Pattern;

import org.minimalj.util.StringUtils;

public class EmailFormat {

	private static final String ATOM = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+";
	private static final String DOMAIN_LABEL = "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?";
	private static final Pattern EMAIL = Pattern.compile(ATOM + "(\\." + ATOM + ")*@(" + DOMAIN_LABEL + "\\.)+[A-Za-z]{2,}");

	private EmailFormat() {
		//
	}

	/**
	 * @param email    the text to check. An empty text is valid, callers that
	 *                 need an address check for empty themselves
	 * @param multiple true if several addresses separated by comma (with or
	 *                 without space after the comma) are allowed. Every one of
	 *                 them must be valid.
	 * @return true if the text is empty or a valid email address (or list of
	 *         addresses)
	 */
	public static boolean isValid(String email, boolean multiple) {
		if (StringUtils.isEmpty(email)) {
			return true;
		}
		if (multiple) {
			for (String part : email.split(",", -1)) {
				if (!EMAIL.matcher(part.strip()).matches()) {
					return false;
				}
			}
			return true;
		} else {
			return EMAIL.matcher(email).matches();
		}
	}
}
