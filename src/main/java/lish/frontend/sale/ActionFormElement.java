package lish.frontend.sale;

import lish.frontend.util.LisheaneFrontend;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;

/**
 * Shows an action as a link in a form. Without caption the action stands for
 * itself, with caption the action is the (clickable) value of a field.
 */
public class ActionFormElement extends ActionsFormElement {

	private final String caption;
	private final String description;

	public ActionFormElement(Action action) {
		this(action, null, true);
	}

	/**
	 * @param link true: shown as link. false: shown like normal text (but still
	 *             clickable), for example for an article text in a position.
	 */
	public ActionFormElement(Action action, String caption, boolean link) {
		super(caption == null && link ? action : null);
		if (caption != null || !link) {
			Frontend.IComponent component = Frontend.getInstance().createText(action);
			LisheaneFrontend.setCssClass(component, link ? "formElementActionLink" : "formElementActionText");
			switchComponent.show(component);
		}
		this.caption = caption;
		this.description = action.getDescription();
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
