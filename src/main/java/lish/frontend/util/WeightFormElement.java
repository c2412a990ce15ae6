/*
 * Lets users type a weight in tonnes, kilograms or grams and stores it as a whole number of grams.
 * parseWeight reads the unit suffix. renderWeight picks a unit from the size of the value, so
 * larger weights are shown in larger units.
 */
package lish.frontend.util;

import java.math.BigDecimal;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

public class WeightFormElement extends FormatFormElement<Integer> {

	public WeightFormElement(Integer key) {
		this(key, true);
	}

	public WeightFormElement(Integer key, boolean editable) {
		super(Keys.getProperty(key),  editable);
		LisheaneFrontend.setPlaceHolder(getComponent(), "t/kg/g");
	}

	@Override
	public void mock() {
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		return "01234567890 .,kgt";
	}

	@Override
	protected int getAllowedSize(Property property) {
		return AnnotationUtil.getSize(getProperty());
	}

	@Override
	protected Integer parse(String text) {
		return parseWeight(text);
	}
	
	static Integer parseWeight(String text) {
		if (!StringUtils.isEmpty(text)) {
			text = text.trim();
			// With no unit suffix the number is read as kilograms.
			int scale = 3;
			// "kg" has to be checked before "g", since "kg" also ends in "g".
			if (text.endsWith("kg")) {
				text = text.substring(0, text.length() - 2);
			} else if (text.endsWith("g")) {
				text = text.substring(0, text.length() - 1);
				scale = 0;
			} else if (text.endsWith("t")) {
				text = text.substring(0, text.length() - 1);
				scale = 6;
			}
			try {
				BigDecimal value = new BigDecimal(text.trim());
				if (value.signum() < 0) {
					return InvalidValues.createInvalidInteger(text);
				}
				// The exponent turns the unit into grams, so "1.5t" gives 1.5 × 10^6 = 1500000.
				// Any part smaller than a gram is cut off.
				return value.scaleByPowerOfTen(scale).toBigInteger().intValue();
			} catch (Exception nfe) {
				// Text that is not a number, such as "kg" alone, which leaves nothing once the
				// unit is removed, is kept as an invalid value.
				return InvalidValues.createInvalidInteger(text);
			}
		} else {
			return null;
		}
	}

	@Override
	protected String render(Integer value) {
		return renderWeight(value);
	}

	public static String renderWeight(Integer value) {
		if (InvalidValues.isInvalid(value)) {
			// An invalid value shows the text the user typed.
			return InvalidValues.getInvalidValue(value);
		} else if (value != null) {
			if (value == 0) {
				// Zero is shown in kilograms, the unit that parse assumes when none is typed.
				return "0kg";
			} else if (value < 2500) {
				return value + "g";
			} else if (value < 2500000) {
				int g = value % 1000;
				return (value / 1000) + (g != 0 ? "." + StringUtils.padLeft(""+g, 3, '0') : "") + "kg";
			} else  {
				// From 2500 kg up, the value is shown in tonnes. 2500000 gives "2.500t", and
				// 3000001 gives "3.000001t", because the gram digits are added only when they are
				// not zero.
				int ag = value % 1000000;
				int kg = ag / 1000;
				int g = ag % 1000;
				StringBuilder s = new StringBuilder();
				s.append(value / 1000000);
				if (ag > 0) {
					s.append(".").append(StringUtils.padLeft(""+kg, 3, '0'));
					if (g > 0) {
						s.append(StringUtils.padLeft(""+g, 3, '0'));
					}
				}
				return s.append("t").toString();
			}
		} else {
			return null;
		}
	}

}
