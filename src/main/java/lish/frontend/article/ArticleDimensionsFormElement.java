/*
 * Edits an article's length, width and height as three number fields in one horizontal group, and
 * gives them to the form as a single ArticleDimensions value. Each field stores a whole number in
 * the smallest step of the configured dimension unit and shows it as a decimal in that unit; parse
 * and render convert using the unit's scale. A change in any of the three fields fires the
 * composite's own change event. getValue builds a fresh ArticleDimensions from the three fields on
 * every call.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Random;

import lish.frontend.util.LisheaneFrontend;
import lish.model.admin.Settings;
import lish.model.article.ArticleDimensions;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.NumberFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class ArticleDimensionsFormElement extends AbstractFormElement<ArticleDimensions> implements Enable {

	private final ArticleDimensionFormElement lengthFormElement;
	private final ArticleDimensionFormElement widthFormElement;
	private final ArticleDimensionFormElement heightFormElement;
	private final Frontend.IComponent component;

	public ArticleDimensionsFormElement(ArticleDimensions articleDimensions, boolean editable) {
		super(articleDimensions);
		lengthFormElement = new ArticleDimensionFormElement(articleDimensions.length, editable);
		widthFormElement = new ArticleDimensionFormElement(articleDimensions.width, editable);
		heightFormElement = new ArticleDimensionFormElement(articleDimensions.height, editable);
		component = Frontend.getInstance().createHorizontalGroup(lengthFormElement.getComponent(), widthFormElement.getComponent(), heightFormElement.getComponent());
		
		// Only the first field shows the unit, since the three fields sit side by side.
		LisheaneFrontend.setPlaceHolder(lengthFormElement.getComponent(), Resources.getString("length") + " (" + Settings.get().dimensionUnit + ")");
		LisheaneFrontend.setPlaceHolder(widthFormElement.getComponent(), Resources.getString("width"));
		LisheaneFrontend.setPlaceHolder(heightFormElement.getComponent(), Resources.getString("height"));
		
		ChangeListener<FormElement<?>> listener = o -> fireChange();
		lengthFormElement.setChangeListener(listener);
		widthFormElement.setChangeListener(listener);
		heightFormElement.setChangeListener(listener);
	}
	
	@Override
	public void setValue(ArticleDimensions articleDimensions) {
		lengthFormElement.setValue(articleDimensions.length);
		widthFormElement.setValue(articleDimensions.width);
		heightFormElement.setValue(articleDimensions.height);
	}
	
	@Override
	public ArticleDimensions getValue() {
		ArticleDimensions articleDimensions = new ArticleDimensions();
		articleDimensions.length = lengthFormElement.getValue();
		articleDimensions.width = widthFormElement.getValue();
		articleDimensions.height = heightFormElement.getValue();
		return articleDimensions;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		lengthFormElement.setEnabled(enabled);
		widthFormElement.setEnabled(enabled);
		heightFormElement.setEnabled(enabled);
	}
	
	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}
	
	public static class ArticleDimensionFormElement extends NumberFormElement<Integer> {
		/**
		 * Built in the field initializer, so the fraction-digit limits are read from the settings
		 * once, when the element is created.
		 */
		private final NumberFormat format = createFormat();
		
		public ArticleDimensionFormElement(Integer key, boolean editable) {
			super(Keys.getProperty(key), editable);
		}
		
		protected NumberFormat createFormat() {
			NumberFormat format = new DecimalFormat();
            format.setMinimumFractionDigits(Settings.get().dimensionUnit.getMinDigits());
            format.setMaximumFractionDigits(Settings.get().dimensionUnit.getScale());
            format.setGroupingUsed(false);
            return format;
		}
		
		@Override
		public Integer parse(String text) {
			if (!StringUtils.isEmpty(text)) {
				try {
					BigDecimal value = new BigDecimal(text);
					if (value.signum() < 0) {
						return InvalidValues.createInvalidInteger(text);
					}
						
					value = value.scaleByPowerOfTen(Settings.get().dimensionUnit.getScale());
					// intValue drops any remaining fraction and keeps only the low 32 bits, so a
					// very large input wraps around instead of failing.
					return value.intValue();
				} catch (NumberFormatException nfe) {
					return InvalidValues.createInvalidInteger(text);
				}
			} else {
				return null;
			}
		}
		
        @Override
		protected String getAllowedCharacters(Property property) {
        	// Millimetres accept only digits; every other unit also accepts a decimal point.
        	if (Settings.get().dimensionUnit == Settings.DimensionUnit.mm) {
        		return "0123456789";
        	} else {
        		return "0123456789" + ".";
        	}
		}

		@Override
		public String render(Integer value) {
			if (value != null) {
				BigDecimal bigDecimal = BigDecimal.valueOf((long) value);
	            bigDecimal = bigDecimal.scaleByPowerOfTen(- Settings.get().dimensionUnit.getScale());
	            bigDecimal = bigDecimal.setScale(format.getMaximumFractionDigits(), RoundingMode.DOWN);
		        return format.format(bigDecimal);
			} else {
				return null;
			}
		}
		
		@Override
		public void mock() {
			// Fills in a random value from 0 to 1999, in stored units.
			setValue(new Random().nextInt(2000));
		}
	}
}
