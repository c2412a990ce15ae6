/*
 * Lets users enter one or more comma-separated phone numbers and checks them with libphonenumber
 * against a region code, which defaults to the country in the application settings. parse rewrites
 * valid input in international format or marks the whole text invalid. render shows each number as
 * dialled from that region. Both static helpers take the country as an argument.
 */
package lish.frontend.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.logging.Logger;

import lish.model.admin.Settings;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

public class PhoneFormElement extends FormatFormElement<String> {
	private final static Logger LOG = Logger.getLogger(PhoneFormElement.class.getName());
	
	/**
	 * Computed once in the constructor and used to decide on the placeholder and the mock value;
	 * the static helpers check their own country argument instead.
	 */
	private final boolean supportedRegion;
	public final String country;
	
	private static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	
	public PhoneFormElement(String key) {
		this(key, true);
	}

	public PhoneFormElement(String key, boolean editable) {
		this(key, editable, Settings.get().country);
	}
	
	public PhoneFormElement(String key, boolean editable, String country) {
		super(Keys.getProperty(key),  editable);
		this.country = country;
		this.supportedRegion = phoneUtil.getSupportedRegions().contains(country);
		// For an unknown region there is no example number, so the field gets no placeholder.
		if (supportedRegion) {
			Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumber(country);
			String example = phoneUtil.formatOutOfCountryCallingNumber(exampleNumber, country);
			LisheaneFrontend.setPlaceHolder(getComponent(), example);
		}
	}

	@Override
	public void mock() {
		// For an unsupported region the field is left unchanged.
		if (supportedRegion) {
			Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumber(country);
			setValue(phoneUtil.format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
		}
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		// The comma lets the field hold several numbers, which parse and render split apart.
		return "01234567890 ,+()";
	}

	@Override
	protected int getAllowedSize(Property property) {
		return AnnotationUtil.getSize(getProperty());
	}

	@Override
	protected String parse(String text) {
		return parse(text, country);
	}
	
	/**
	 * Empty text, or a region libphonenumber does not know, is returned unchanged without any
	 * checks.
	 */
	static String parse(String text, String country) {
		boolean supportedRegion = phoneUtil.getSupportedRegions().contains(country);
		if (StringUtils.isEmpty(text) || !supportedRegion) {
			return text;
		} else {
			String[] numberStrings = text.split(",");
			StringBuilder result = new StringBuilder();
			for (String numberString : numberStrings) {
				numberString = numberString.trim();
				try {
					Phonenumber.PhoneNumber number = phoneUtil.parse(numberString, country);
					if (phoneUtil.isValidNumber(number)) {
						// Puts ", " between numbers, but not before the first, so the stored list
						// has the same separator that render splits on.
						if (!result.isEmpty()) {
							result.append(", ");
						}
						result.append(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
					} else {
						// A single bad entry rejects the whole text, and the invalid marker keeps
						// the original text so the user can correct it.
						return InvalidValues.createInvalidString(text);
					}
				} catch (NumberParseException e) {
					return InvalidValues.createInvalidString(text);
				}
			}
			return result.toString();
		}
	}
	
	@Override
	protected String render(String value) {
		return render(value, country, false);
	}
	
	/**
	 * Unlike parse, this never rejects input. Each entry that fails to parse or validate is shown
	 * trimmed but otherwise as stored.
	 */
	public static String render(String value, String country, boolean firstOnly) {
		boolean supportedRegion = phoneUtil.getSupportedRegions().contains(country);
		if (StringUtils.isEmpty(value)) {
			return value;
		} else {
			String[] numberStrings = value.split(",");
			StringBuilder result = new StringBuilder();
			for (String numberString : numberStrings) {
				numberString = numberString.trim();
				
				if (!result.isEmpty()) {
					result.append(", ");
				}
				
				if (supportedRegion) {
					try {
						Phonenumber.PhoneNumber number = phoneUtil.parse(numberString, country);
						if (phoneUtil.isValidNumber(number)) {
							// A number from the same region is shown without its country prefix,
							// and a foreign one with the prefix needed to call it from there.
							numberString = phoneUtil.formatOutOfCountryCallingNumber(number, country);
						}
					} catch (NumberParseException e) {
						// ignore
					}
				}
				
				result.append(numberString);
				
				// When firstOnly is set, only the first entry of the list is returned.
				if (firstOnly) {
					break;
				}
			}
			
			return result.toString();
		}
	}
	
}
