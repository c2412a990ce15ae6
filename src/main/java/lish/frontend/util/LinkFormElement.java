/*
 * Shows a person read-only as a link that opens that person's page; the link is rebuilt on each
 * setValue, and the element never returns a value.
 */
package lish.frontend.util;

import lish.frontend.person.PersonPage;
import lish.frontend.person.PersonTablePage;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.Criteria;

public class LinkFormElement extends AbstractFormElement<PersonView> {
	private final SwitchComponent component = Frontend.getInstance().createSwitchComponent();
	private final Criteria personCriteria;

	public LinkFormElement(PersonView key, Criteria personCriteria) {
		super(key);
		this.personCriteria = personCriteria;
	}

	@Override
	public void setValue(PersonView value) {
		// Only criteria identical to Person.CUSTOMER open the customer page type; any other
		// criteria, including null or an equal but distinct object, select suppliers.
		if (value != null) {
			PageAction pageAction = new PageAction(new PersonPage(value, personCriteria == Person.CUSTOMER ? PersonTablePage.PagePersonType.customers : PersonTablePage.PagePersonType.suppliers), Rendering.toString(value));
			pageAction.setDescription(Rendering.toDescriptionString(value));
			IComponent text = Frontend.getInstance().createText(pageAction);
			LisheaneFrontend.setCssClass(text, "formElementActionLink");
			component.show(text);
		} else {
			component.show(null);
		}
	}

	@Override
	public PersonView getValue() {
		// Always null, since the element only displays the person and has no input to read.
		return null;
	}

	@Override
	public IComponent getComponent() {
		return component;
	}
}
