package lish.frontend.person;

import lish.frontend.common.CodeTablePage;
import lish.model.person.ContactTag;

/**
 * Code table for ContactTag entries; all behaviour comes from CodeTablePage.
 */
public class ContactTagTablePage extends CodeTablePage<ContactTag> {

	public ContactTagTablePage() {
		super(ContactTag.$);
	}
	
}
