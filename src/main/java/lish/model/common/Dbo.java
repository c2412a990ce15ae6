/*
 * Base for entities with an active flag on top of DboBase's technical fields. isActive treats null
 * as inactive, and active builds criteria for active rows combined with visible, so a subclass
 * that narrows visible narrows this too. ActiveColumn shows such a flag with localized active and
 * inactive texts, a fixed width of 50 and a matching Boolean filter.
 */
package lish.model.common;

import org.minimalj.frontend.impl.util.BooleanColumnFilter;
import org.minimalj.frontend.impl.util.ColumnFilter;
import org.minimalj.model.Column;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

public abstract class Dbo extends DboBase {

	@NotEmpty
	@Width(value = 50, maxWidth = 50)
	public Boolean active = true;

	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}

	public Criteria active() {
		return By.field(active, true).and(visible());
	}

	public static class ActiveColumn extends Column<Object, Boolean> {
		private final String activeText = Resources.getString("active");
		private final String inactiveText = Resources.getString("inactive");

		public ActiveColumn(Boolean key) {
			super(key);
		}

		public ColumnFilter getFilter() {
			return new BooleanColumnFilter(property, activeText, inactiveText);
		}

		@Override
		public CharSequence render(Object row, Boolean value) {
			// Null and false both render as the inactive text.
			return Boolean.TRUE.equals(value) ? activeText : inactiveText;
		}

		public Integer getWidth() {
			return 50;
		}
	}
}
