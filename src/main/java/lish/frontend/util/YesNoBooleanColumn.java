/*
 * Table column that shows a Boolean property as localized yes and no texts, looked up under "true"
 * and "false". The filter uses the same texts.
 */
package lish.frontend.util;

import org.minimalj.frontend.impl.util.BooleanColumnFilter;
import org.minimalj.frontend.impl.util.ColumnFilter;
import org.minimalj.model.Column;
import org.minimalj.util.resources.Resources;

public class YesNoBooleanColumn extends Column<Object, java.lang.Boolean> {

	/**
	 * Read once per column instance, so rendering does not look the texts up again for each row.
	 */
	private final String yesText = Resources.getString("true");
	private final String noText = Resources.getString("false");

	public YesNoBooleanColumn(Boolean property) {
		super(property);
	}

	@Override
	public ColumnFilter getFilter() {
		return new BooleanColumnFilter(property, yesText, noText);
	}
	
	@Override
	public CharSequence render(Object row, Boolean value) {
		if (value != null) {
			return value.booleanValue() ? yesText : noText;
		} else {
			// A null value shows an empty cell, not either text.
			return null;
		}
	}
	
	/**
	 * Gives the column a fixed width of 50.
	 */
	public Integer getWidth() {
		return 50;
	}
}
