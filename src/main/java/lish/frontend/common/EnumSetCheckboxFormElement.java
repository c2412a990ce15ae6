/*
 * Edits a set of enum values as a horizontal row of checkboxes, one per allowed constant, and
 * merges the box states back into the held set when it is read.
 */
package lish.frontend.common;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;

public class EnumSetCheckboxFormElement<E extends Enum<E>> extends AbstractFormElement<Set<E>> {

	private final Class enumClass;
	private final Collection<E> allowedValues;

	private final LinkedHashMap<E, Frontend.Input<Boolean>> checkBoxes = new LinkedHashMap<>();

	private final Frontend.IComponent component;

	private Set<E> value = new HashSet<>();

	public EnumSetCheckboxFormElement(Set<E> key) {
		this(key, null);
	}

	public EnumSetCheckboxFormElement(Set<E> key, Set<E> allowedValues) {
		super(key);
		Property property = Keys.getProperty(key);

		enumClass = property.getGenericClass();
		// Without an explicit allowed set, every constant of the property's enum type gets a box.
		this.allowedValues = allowedValues != null ? allowedValues : EnumUtils.valueList(enumClass);

		Frontend.IComponent[] components = new Frontend.IComponent[this.allowedValues.size()];

		for (E e : this.allowedValues) {
			Frontend.Input<Boolean> checkBox = Frontend.getInstance().createCheckBox(listener(), EnumUtils.getText(e));
			// The map size before put equals the current index, so the components array follows
			// the same order as the map and allowedValues.
			components[checkBoxes.size()] = checkBox;
			checkBoxes.put(e, checkBox);
		}
		component = Frontend.getInstance().createHorizontalGroup(components);
	}

	@Override
	public void setValue(Set<E> value) {
		// Keeps the caller's set, which later getValue calls modify in place. The value must be
		// non-null.
		this.value = value;
		for (E e : allowedValues) {
			checkBoxes.get(e).setValue(value.contains(e));
		}
	}

	@Override
	public Set<E> getValue() {
		// Only allowed values are added or removed, and other values already in the set are kept.
		// Example: holding {A,C} with allowed {A,B} and only B checked gives {B,C}.
		for (E e : allowedValues) {
			if (checkBoxes.get(e).getValue()) {
				value.add(e);
			} else {
				value.remove(e);
			}
		}
		return value;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

}
