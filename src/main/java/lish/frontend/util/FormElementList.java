/*
 * Collects keys in order; add(key, span) appends a non-null key span times and returns the list
 * for chaining, while a null key is dropped.
 */
package lish.frontend.util;

import java.util.ArrayList;

public class FormElementList extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public FormElementList add(Object key, int span) {
		if (key != null) {
			for (int i = 0; i < span; i++) {
				this.add(key);
			}
		}
		return this;
	}

	public void add(Object... keys) {
		for (Object key : keys) {
			this.add(key);
		}
	}

}
