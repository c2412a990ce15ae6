/*
 * Wraps a single action as a form element: the action is rendered as a text link inside a switch
 * component, and that switch is what the form receives as this element's component. The element
 * carries no value, so the value, listener and property methods are inert, and setAction can be
 * called again later to replace or clear the link.
 */
package lish.frontend.sale;

import lish.frontend.util.LisheaneFrontend;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.impl.json.JsonComponent;
import org.minimalj.model.properties.Property;
import org.minimalj.model.properties.VirtualProperty;
import org.minimalj.util.ChangeListener;

@SuppressWarnings("rawtypes")
public class ActionsFormElement implements FormElement<Void> {

	/**
	 * Created once per element and always returned by getComponent, so setAction can swap the
	 * shown link without the form getting a new component.
	 */
	public final Frontend.SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();

	public ActionsFormElement(Action action) {
		setAction(action);
	}
	
	public void setAction(Action action) {
		if (action != null) {
			Frontend.IComponent component = Frontend.getInstance().createText(action);
			LisheaneFrontend.setCssClass(component, "formElementActionLink");
			// Only JSON frontends have their caption suppressed; other frontend components are
			// shown as created.
			if (component instanceof JsonComponent) {	
				((JsonComponent) component).setNoCaption();
			}
			switchComponent.show(component);
		} else {
			// A null action empties the switch, so a previously shown link does not stay visible.
			switchComponent.show(null);
		}
	}
	
	@Override
	public void setValue(Void object) {
		// Do nothing
	}

	@Override
	public Void getValue() {
		return null;
	}

	public void setChangeListener(ChangeListener<FormElement<?>> listener) {
		// Do nothing
	}

	@Override
	public Frontend.IComponent getComponent() {
		return switchComponent;
	}

	public Property getProperty() {
		// Each call returns a new placeholder property with an empty name and type Object, which
		// reads null and ignores writes, for callers that expect every element to have a property.
		return new DummyProperty();
	}

	private static class DummyProperty extends VirtualProperty {

		@Override
		public String getName() {
			return "";
		}

		@Override
		public Class<?> getClazz() {
			return Object.class;
		}

		@Override
		public Object getValue(Object object) {
			return null;
		}

		@Override
		public void setValue(Object object, Object value) {
			// Do nothing
		}
	}

	
	public FormElementConstraint getConstraint() {
		return null;
	}
	
	public String getCaption() {
		return null;
	}
	
	public String getDescription() {
		return null;
	}
	
	public boolean canBeEmpty() {
		return false;
	}
}
