/*
 * Shows a list value as a read-only vertical stack of items, followed by one text entry for each
 * action a subclass adds. Each setValue rebuilds the stack and shows it in a switch component that
 * stays the same across updates.
 */
package lish.frontend.util;

import java.util.List;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.properties.Property;

public abstract class ReadOnlyListFormElement<T> extends AbstractFormElement<List<T>> {

	private final Frontend.SwitchComponent component;
	private List<T> object;

	public ReadOnlyListFormElement(List<T> key) {
		this(Keys.getProperty(key));
	}

	public ReadOnlyListFormElement(Property property) {
		super(property);
		this.component = Frontend.getInstance().createSwitchComponent();
		height(1, 3);
	}

	/**
	 * Returns the same list that was last passed to setValue.
	 */
	public List<T> getValue() {
		return object;
	}

	public void setValue(List<T> object) {
		this.object = object;
		display();
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

	/**
	 * Reads object.size(), so setValue must get a non-null list. An empty list shows only the
	 * actions.
	 */
	private void display() {
		List<Action> actions = getActions();
		Frontend.IComponent[] components = new Frontend.IComponent[object.size() + actions.size()];
		int index = 0;
		for (T item : object) {
			components[index++] = render(item);
		}
		for (Action action : actions) {
			components[index++] = Frontend.getInstance().createText(action);
		}

		component.show(Frontend.getInstance().createVerticalGroup(components));
	}

	/**
	 * By default each item is cast to Rendering, so a subclass with other item types must override
	 * this.
	 */
	protected Frontend.IComponent render(T item) {
		return Frontend.getInstance().createText((Rendering) item);
	}

	protected List<Action> getActions() {
		return List.of();
	}

}
