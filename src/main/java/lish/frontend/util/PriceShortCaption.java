/*
 * Wraps a BigDecimalFormElement so it keeps its usual input and value handling, but the form
 * caption is the shorter "tableHeader" text of the property name. Every other FormElement and
 * Enable call is passed straight to the wrapped element, which is built as editable. The shrt
 * factory returns the wrapper as Object.
 */
package lish.frontend.util;

import java.math.BigDecimal;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.resources.Resources;

public class PriceShortCaption implements FormElement<BigDecimal>, Enable {

	private final Property property;
	private final BigDecimalFormElement formElement;

	public PriceShortCaption(BigDecimal key) {
		this.property = Keys.getProperty(key);
		formElement = new BigDecimalFormElement(property, true);
	}
	
	public static Object shrt(BigDecimal key) {
		return new PriceShortCaption(key);
	}

	// FormElement
	
	@Override
	public String getCaption() {
		// Asks the resources for the "tableHeader" name of the property instead of its normal
		// caption. This is the one behaviour the wrapper changes.
		return Resources.getPropertyName(property, "tableHeader");
	}

	@Override
	public String getDescription() {
		// The wrapper shows no description text.
		return null;
	}

	@Override
	public void setValue(BigDecimal o) {
		formElement.setValue(o);
	}

	@Override
	public BigDecimal getValue() {
		return formElement.getValue();
	}

	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> listener) {
		formElement.setChangeListener(listener);
	}

	@Override
	public Frontend.IComponent getComponent() {
		return formElement.getComponent();
	}

	@Override
	public Property getProperty() {
		return formElement.getProperty();
	}

	@Override
	public FormElementConstraint getConstraint() {
		return formElement.getConstraint();
	}

	@Override
	public boolean canBeEmpty() {
		return formElement.canBeEmpty();
	}
	
	// Enable

	@Override
	public void setEnabled(boolean enabled) {
		formElement.setEnabled(enabled);
	}

}
