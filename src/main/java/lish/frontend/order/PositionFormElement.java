/*
 * Shows a position's text in a non-editable field wrapped in a lookup whose actions come from the
 * given action group. With `showText` false, or for a null position, the field stays empty. The
 * element only writes: `getValue` throws `IllegalStateException`, so it can only serve where the
 * form never reads the value back.
 */
package lish.frontend.order;

import lish.model.order.Position;
import lish.model.order.PositionBase;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

public class PositionFormElement extends AbstractFormElement<Position<?, ?>> {
	
	private final Frontend.Input<String> input;
	private final Frontend.Input<String> lookup;
	private final boolean showText;

	public PositionFormElement(PositionBase<?, ?> key, boolean showText, ActionGroup actionGroup) {
		super(Keys.getProperty(key));
		this.showText = showText;
		// Text field with a maximum length of 255 that the user cannot type into; interaction goes
		// through the lookup's actions.
		this.input = Frontend.getInstance().createTextField(255, null, null, null);
		this.input.setEditable(false);
		this.lookup = Frontend.getInstance().createLookup(input, actionGroup);
	}

	@Override
	public String getCaption() {
		return Resources.getString("position");
	}

	@Override
	public void setValue(Position<?, ?> position) {
		// A null position or `showText` false clears the field.
		this.input.setValue(showText && position != null ? position.getPositionText() : null);
	}

	@Override
	public Position<?, ?> getValue() {
		throw new IllegalStateException();
	}

	@Override
	public Frontend.IComponent getComponent() {
		return lookup;
	}
	
}
