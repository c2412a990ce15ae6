/*
 * Form that uses its own element for editable code properties and adds helpers for money fields.
 * The base form calls createElement for each property: editable properties of the project's Code
 * type get a combo box of active codes, and all others get the default elements. The nested types
 * are a big-decimal field that stays read-only and that code combo box.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.model.common.Code;
import lish.model.common.Dbo;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.util.Codes;
import org.minimalj.util.IdUtils;

public class LisheaneForm<T> extends Form<T> {

	public LisheaneForm() {
		super();
	}

	public LisheaneForm(boolean editable, int columns, int columnWidth) {
		super(editable, columns, columnWidth);
	}

	public LisheaneForm(boolean editable, int columns) {
		super(editable, columns);
	}

	public LisheaneForm(boolean editable) {
		super(editable);
	}

	public LisheaneForm(int columns) {
		super(columns);
	}

	@Override
	protected FormElement<?> createElement(Property property, boolean editable) {
		if (Code.class.isAssignableFrom(property.getClazz()) && editable) {
			return new LisheaneCodeFormElement<>(property);
		} else {
			return super.createElement(property, editable);
		}

	}

	/**
	 * Both money helpers build non-editable elements; moneyRight only adds the right-align style.
	 */
	public static MoneyFormElement money(BigDecimal key) {
		return new MoneyFormElement(key, false);
	}

	public static MoneyFormElement moneyRight(BigDecimal key) {
		MoneyFormElement element = new MoneyFormElement(key, false);
		LisheaneFrontend.setCssClass(element.getComponent(), LisheaneFrontend.TEXT_ALIGN_RIGHT);
		return element;
	}

	public static class ReadOnlyBigDecimalTextFormElement extends BigDecimalFormElement {

		public ReadOnlyBigDecimalTextFormElement(BigDecimal key) {
			super(key, true);
		}

		@Override
		public IComponent getComponent() {
			// Editability is switched off each time the component is fetched, so the input stays
			// read-only whatever the superclass set.
			IComponent component = super.getComponent();
			((Input<?>)component).setEditable(false);
			return component;
		}

		@Override
		public void setEnabled(boolean enabled) {
			// enabling or disabling is ignored, the field stays read-only
		}

	}

	public static class LisheaneCodeFormElement<T extends Code> extends AbstractFormElement<T> implements Enable {
		private final SwitchComponent component = Frontend.getInstance().createSwitchComponent();
		private Input<T> input;
		private List<T> values;

		public LisheaneCodeFormElement(T key) {
			this(key, "");
		}

		public LisheaneCodeFormElement(T key, String nullText) {
			this(Keys.getProperty(key), nullText);
		}

		public LisheaneCodeFormElement(Property property) {
			this(property, "");
		}

		@SuppressWarnings("unchecked")
		public LisheaneCodeFormElement(Property property, String nullText) {
			super(property);
			// The key instance's runtime class selects the codes, and only codes passing
			// Dbo.isActive are offered.
			T key = (T) Keys.of(property.getClazz());
			this.values = Codes.get((Class<T>) key.getClass()).stream().filter(Dbo::isActive).toList();
			component.show(input = Frontend.getInstance().createComboBox(values, nullText, listener()));
		}

		@Override
		public IComponent getComponent() {
			return component;
		}

		@Override
		public void setValue(T value) {
			// Codes are matched by id, and the instance from the list is the one selected, so the
			// combo box gets an object it was built with.
			if (value != null) {
				Object id = IdUtils.getId(value);
				T listedValue = values.stream().filter(c -> Objects.equals(id, IdUtils.getId(c))).findFirst().orElse(null);
				if (listedValue == null) {
					// value is not among the active codes, offer it additionally
					values = new ArrayList<>(values);
					values.add(value);
					component.show(input = Frontend.getInstance().createComboBox(values, listener()));
				} else {
					value = listedValue;
				}
			}
			// Null clears the selection; otherwise value is now an element of the list in use.
			input.setValue(value);
		}

		@Override
		public T getValue() {
			return input.getValue();
		}

		/**
		 * Acts on the current input, which is the rebuilt combo box after setValue has added a
		 * value.
		 */
		public void setEnabled(boolean enabled) {
			input.setEditable(enabled);
		}
	}

}
