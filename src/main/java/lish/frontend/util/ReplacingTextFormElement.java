/*
 * Form text field that can replace both the shown value and the caption with fixed strings given
 * at construction.
 */
package lish.frontend.util;

import org.minimalj.frontend.form.element.TextFormElement;

/**
 * Shows a fixed text instead of the value, if one is given.
 */
public class ReplacingTextFormElement extends TextFormElement {
	private final String text;
	private final String caption;

	public ReplacingTextFormElement(Object key, String text) {
		this(key, text, null);
	}

	public ReplacingTextFormElement(Object key, String text, String caption) {
		super(key);
		this.text = text;
		this.caption = caption;
	}

	@Override
	public void setValue(Object object) {
		// The incoming value is dropped when a fixed text is set, so the field always shows that
		// text.
		super.setValue(text != null ? text : object);
	}

	@Override
    public String getCaption() {
        // A null caption keeps the caption the property would normally have.
        return caption != null ? caption : super.getCaption();
    }

}
