/*
 * Provides a generic admin table editor for code entities, driven by a key object and the key of
 * the code's identifying value. The key object supplies the entity class, the visibility criteria,
 * the active flag and the last-update column. Subclasses can add a parent key that scopes
 * uniqueness, a path key that sets display and sort order, and extra columns or form lines. Admins
 * get new, edit, activate and deactivate actions on a multi-select table. The activate and
 * deactivate actions share one implementation that flips and saves the active flag of the selected
 * Dbo rows.
 */
package lish.frontend.common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lish.model.common.Code;
import lish.model.common.Dbo;
import lish.model.common.DboBase;
import lish.model.finance.Account;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.security.Subject;
import org.minimalj.util.IdUtils;
import org.minimalj.util.resources.Resources;

public abstract class CodeTablePage<T extends DboBase> extends SimpleTableEditorPage<T> implements Routing.Routable {

	private final Class<T> clazz;
	private final T keyObject;
	private final String keyName;

	@SuppressWarnings("unchecked")
	public CodeTablePage(Code keys) {
		// The passed Code doubles as the key object, and its name field becomes the value key, so
		// the table lists, sorts and checks uniqueness by name.
		this.clazz = (Class<T>) keys.getClass();
		this.keyObject = (T) keys;
		this.keyName = keys.name;
	}

	/**
	 * nameKey may be null only if the subclass overrides every method that reads keyName (value
	 * columns, load, createForm, validate), as NumberingTablePage does.
	 */
	public CodeTablePage(T keys, String nameKey) {
		this.clazz = (Class<T>) keys.getClass();
		this.keyObject = keys;
		this.keyName = nameKey;
	}

	@Override
	public String getRoute() {
		return null;
	}

	@Override
	public String getNavigationRoute() {
		return "/codes";
	}

	@Override
	public List<Action> getTableActions() {
		if (Subject.currentHasRole("admin")) {
			return Arrays.asList(new TableNewObjectEditor(), new TableEditor(),
					new ActivateTableAction<T>(), new DeactivateTableAction<T>());
		} else {
			return List.of();
		}
	}

	@Override
	protected boolean allowMultiselect() {
		return true;
	}
	
	@Override
	protected void validate(T object, boolean newObject, List<ValidationMessage> validationMessages) {
		super.validate(object, newObject, validationMessages);
		// Counts visible rows holding the same value. When editing, the row's own id is excluded,
		// so saving it unchanged does not clash. Example: a new code "X" with one visible "X"
		// gives a count of 1 and a message, while editing that same "X" gives 0.
		String value = (String) Keys.getProperty(keyName).getValue(object);
		Object parentKey = getParentKey();
		Criteria criteria = By.field(keyName, value).and(keyObject.visible());
		// With a parent key, equal values under different parents are allowed.
		if (parentKey != null) {
			Object parent = Keys.getProperty(parentKey).getValue(object);
			criteria = criteria.and(By.field(parentKey, parent));
		}
		if (!newObject)
			criteria = criteria.and(By.field(getIdKey(), FieldOperator.notEqual, IdUtils.getId(object)));
		if (Backend.count(clazz, criteria) > 0)
			validationMessages.add(new ValidationMessage(keyName, Resources.getString("Code.invalid.existingValue"))); //$NON-NLS-1$
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columnList = new ArrayList<>();
		addValueDescriptionColumns(columnList);
		addColumns(columnList);
		// Column order is value, optional path, subclass columns, the active flag (only for admins
		// and only on Dbo types), then last update.
		if (Subject.currentHasRole("admin") && keyObject instanceof Dbo) {
			columnList.add(new Dbo.ActiveColumn(((Dbo) keyObject).active));
		}
		columnList.add(keyObject.lastUpdate);
		return columnList.toArray();
	}

	protected Object getParentKey() {
		return null;
	}

	protected Object getPathKey() {
		return null;
	}

	private Object getIdKey() {
		try {
			// Reads the public field id of the key object by reflection, which yields the id key
			// for the By query. Any reflection failure becomes an unchecked exception.
			Field idField = clazz.getField("id");
			return idField.get(keyObject);
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * Add columns for value and description
	 * 
	 * @param columnList
	 */
	protected void addValueDescriptionColumns(List<Object> columnList) {
		columnList.add(keyName);
		Object pathKey = getPathKey();
		if (pathKey != null)
			columnList.add(pathKey);
	}

	/**
	 * Optional add more columns
	 * 
	 * @param columnList
	 */
	protected void addColumns(List<Object> columnList) {
	}

	@Override
	protected List<T> load() {
		List<T> objects = Backend.find(clazz, keyObject.visible());

		Object pathKey = getPathKey();
		// Sorts in memory by the path key when one is given, otherwise by the value key.
		// requireNonNull stops here if no property exists for that key.
		Property property = Objects.requireNonNull(Keys.getProperty(pathKey != null ? pathKey : keyName));
		objects.sort(Comparator.comparing(o -> (Comparable) property.getValue(o)));
		return objects;
	}

	@Override
	protected Form<T> createForm(boolean editable, boolean newObject) {
		Form<T> form = new Form<>(1);
		form.line(keyName);
		addStatus(form, newObject);
		return form;
	}
	
	protected void addStatus(Form<T> form, boolean newObject) {
		// The active flag is editable only for existing rows, so new rows keep their default.
		if (!newObject && keyObject instanceof Dbo) {
			form.line(((Dbo) keyObject).active);
		}
	}

	private static Dbo dbo(Object object) {
		// Views are unwrapped to the viewed entity so its active flag can be set. Non-Dbo rows
		// yield null and are skipped by the actions.
		if (object instanceof View<?>)
			object = ViewUtils.viewed((View<?>) object);
		return object instanceof Dbo ? (Dbo) object : null;
	}

	public static class ActivateTableAction<T> extends AbstractObjectsAction<T> {

		protected boolean isActivate() {
			return true;
		}

		@Override
		public void run() {
			// Only rows whose flag differs are saved, each with its own Backend.save call. The
			// listener still receives the whole selection.
			getSelectedObjects().stream().map(CodeTablePage::dbo).filter(d -> d != null && d.isActive() != isActivate())
					.forEach(d -> {
						d.active = isActivate();
						Backend.save(d);
					});
			getFinishedListener().accept(getSelectedObjects());
		}

		@Override
		protected boolean accept(List<T> objects) {
			// Enabled only when at least one selected Dbo would change. For example, activate is
			// disabled if every selected row is already active.
			return objects.stream().map(CodeTablePage::dbo).anyMatch(d -> d != null && d.isActive() != isActivate());
		}
	}

	public static class DeactivateTableAction<T> extends ActivateTableAction<T> {
		@Override
		public void run() {
			// If any selected row is account 1000, the whole batch is refused with a message and
			// nothing is saved.
			if (getSelectedObjects().stream().anyMatch(o -> o instanceof Account a && a.number.intValue() == 1000))
				Frontend.showMessage("Konto 1000 (Kasse) kann nicht deaktiviert werden");
			else
				super.run();
		}
		@Override
		protected boolean isActivate() {
			return false;
		}
	}
}
