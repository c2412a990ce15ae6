/*
 * Shows all contacts in an editable table and supplies the forms, editor and detail page used to
 * view and change them. Rows come from the backend with no filter and are saved there one by one.
 * A new row starts dated today. The person column opens that person's page. Long text is shortened
 * in the table and opens a detail page. ContactForm serves both this table, where a person must be
 * picked, and ContactEditor, which edits a copy of one contact whose person is already set.
 */
package lish.frontend.person;

import java.time.LocalDate;
import java.util.List;

import lish.frontend.order.PersonFormElement;
import lish.frontend.util.YesNoBooleanColumn;
import lish.model.person.Contact;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.Column;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

public class ContactTablePage extends SimpleTableEditorPage<Contact> {

	@Override
	protected Object[] getColumns() {
		return new Object[] {
				Contact.$.date,
				new PersonViewColumn(Contact.$.person),
				Contact.$.type,
				Contact.$.priority,
				new YesNoBooleanColumn(Contact.$.todo),
				Contact.$.reminder,
				Contact.$.tag,
				new TextColumn(Contact.$.text)
				};

	}

	/**
	 * Every cell counts as a link, so a click on any row's person opens the page of that row's
	 * person.
	 */
	public static class PersonViewColumn extends Column<Contact, PersonView> {
		
		public PersonViewColumn(Object fieldPath) {
			super(fieldPath);
		}
		
		@Override
		public boolean isLink(Contact rowObject, PersonView cellObject) {
			return true;
		}
		
		@Override
		public void run(Contact rowObject) {
			Frontend.show(new PersonPage(rowObject.person));
		}

	}
	
	/**
	 * Not static, because run needs the enclosing page as the parent of the detail view.
	 */
	public class TextColumn extends Column<Contact, String> {

		public TextColumn(Object fieldPath) {
			super(fieldPath);
		}
		
		@Override
		public CharSequence render(Contact rowObject, String cellObject) {
			// Text of 40 or more characters is cut to its first 40 plus "...". A 45-character text
			// shows 40 characters and the ellipsis; a 39-character text is shown whole.
			if (cellObject != null && cellObject.length() >= 40) {
				return cellObject.substring(0, 40) + "...";
			} else {
				return super.render(rowObject, cellObject);
			}
		}
		
		@Override
		public boolean isLink(Contact rowObject, String cellObject) {
			// The link threshold (over 30) is lower than the cut-off (40), so texts of 31 to 39
			// characters are shown in full and still link to the detail page.
			return cellObject != null && cellObject.length() > 30;
		}
		
		@Override
		public void run(Contact rowObject) {
			Frontend.showDetail(ContactTablePage.this, new ContactDetailPage(rowObject));
		}

	}	
	
	@Override
	protected List<Contact> load() {
		return Backend.find(Contact.class, By.ALL);
	}
	
	@Override
	protected Contact save(Contact contact) {
		return Backend.save(contact);
	}
	
	@Override
	protected Contact createObject() {
		Contact contact = super.createObject();
		contact.date = LocalDate.now();
		return contact;
	}
		
	public static class ContactForm extends Form<Contact> {

		/**
		 * When personSelected is true the person is shown as a plain field; otherwise a
		 * PersonFormElement over all persons lets the user choose one.
		 */
		public ContactForm(boolean personSelected) {
			super(2);
			
			if (personSelected) {
				line(Contact.$.person);
			} else {
				PersonFormElement personFormElement = new PersonFormElement(Contact.$.person, By.ALL, null);
				line(personFormElement);
			}
			line(Contact.$.type, Contact.$.date);
			line(Contact.$.text);
			line(Contact.$.tag);
			line(Contact.$.todo, Contact.$.reminder);
		}
	}
	
	@Override
	protected Form<Contact> createForm(boolean editable, boolean newObject) {
		// Both flags are ignored, and the person picker is always offered, since table rows have
		// no preset person.
		return new ContactForm(false);
	}

	
	/**
	 * Shows only the contact's text, in a form built with false as its first argument and filled
	 * with the given contact.
	 */
	public static class ContactDetailPage implements Page {
		
		private final Contact contact;

		public ContactDetailPage(Contact contact) {
			this.contact = contact;
		}
		
		@Override
		public Frontend.IContent getContent() {
			Form<Contact> form = new Form<>(false, 200);
			form.line(Contact.$.text);
			form.setObject(contact);
			return form.getContent();
		}
	}
	
	
	public static class ContactEditor extends Editor.SimpleEditor<Contact> {
		private final Contact contact;

		public ContactEditor(Contact contact) {
			this.contact = contact;
		}

		/**
		 * Works on a clone, so the contact passed in stays unchanged unless the edit is saved.
		 */
		@Override
		protected Contact createObject() {
			return CloneHelper.clone(contact);
		}
		
		@Override
		protected Form<Contact> createForm() {
			return new ContactForm(true);
		}
		
		@Override
		protected Contact save(Contact contact) {
			return Backend.save(contact);
		}
	}
}
