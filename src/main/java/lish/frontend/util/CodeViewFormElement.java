/*
 * Offers a combo box whose entries are views of codes, built once when the element is constructed
 * from all codes of the class the view class is of.
 */
package lish.frontend.util;

import java.util.List;
import java.util.stream.Collectors;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Code;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.Property;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;

public class CodeViewFormElement<T extends View<? extends Code>> extends ComboBoxFormElement<T> {

	public CodeViewFormElement(Property property) {
		super(property, getCodes(property.getClazz()));
	}

	public CodeViewFormElement(T key, String nullText) {
		super(key, getCodes(key.getClass()), nullText);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> getCodes(Class<?> viewClazz) {
		Class<Code> clazz = (Class<Code>) ViewUtils.getViewedClass(viewClazz);
		@SuppressWarnings("rawtypes")
		List<Code> codes = Codes.get(clazz);
		return codes.stream().map(code -> (T) ViewUtils.view(code, CloneHelper.newInstance(viewClazz))).collect(Collectors.toList());
	}

}
