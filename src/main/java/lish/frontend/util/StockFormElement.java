/*
 * Combo box for choosing one of the active stocks of type stock. It also runs a Runnable callback
 * after each change, once the form's change listener has been notified.
 */
package lish.frontend.util;

import java.util.Objects;

import lish.model.stock.Stock;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.util.ChangeListener;

public class StockFormElement extends ComboBoxFormElement<Stock.StockRef> {
	private final Runnable changeListener;

	public StockFormElement(Stock.StockRef key, Runnable changeListener) {
		super(key, Stock.StockRef.getActives(Stock.StockType.stock));
		// A null callback is rejected here, when the element is built, before any change can reach
		// the wrapping listener.
		this.changeListener = Objects.requireNonNull(changeListener);
	}

	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> c) {
		// The form listener is notified first, then the extra callback runs.
		ChangeListener<FormElement<?>> listener = source -> {
			c.changed(source);
			changeListener.run();
		};
		super.setChangeListener(listener);
	}
	
}
