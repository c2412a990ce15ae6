package lish.frontend.person;

import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.ViewUtils;
import org.minimalj.util.CloneHelper;

/*
 * Extra Editor to edit only the note.
 * 
 * Can be instanciated in two ways:
 * - With a PersonView to the constructor as object identifyer
 * - With a selection changed by the using TablePage 
 */
public class PersonNoteEditor extends Editor.SimpleEditor<Person> implements TablePage.ObjectAction<PersonView> {

	private PersonView selectedObject;

	/**
	 * With no selection, the editor stays disabled until selectionChanged is called.
	 */
	public PersonNoteEditor() {
		setEnabled(false);
	}

	public PersonNoteEditor(PersonView person) {
		selectionChanged(person);
	}

	/**
	 * This is final because a constructor calls it.
	 */
	@Override
	public final void selectionChanged(PersonView selectedObject) {
		this.selectedObject = selectedObject;
		setEnabled(selectedObject != null);
	}

	/**
	 * The full person is loaded from the selected view and cloned, so edits stay off the loaded
	 * instance until they are saved.
	 */
	@Override
	protected Person createObject() {
		return CloneHelper.clone(ViewUtils.viewed(selectedObject));
	}

	@Override
	protected Form<Person> createForm() {
		// Only the note is editable. The name and number are shown read-only.
		Form<Person> form = new Form<Person>(2);
		form.line(Form.readonly(Person.$.name), Form.readonly(Person.$.number));
		form.line(Person.$.note);
		return form;
	}

	@Override
	protected Person save(Person person) {
		// The whole person is saved, not just the note.
		return Backend.save(person);
	}
}
