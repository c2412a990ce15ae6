/*
 * Lists the typed attributes, each with the kind of entity it belongs to, the Java class its value
 * must have and, for decimals, the number of decimal places; creditLimit is a BigDecimal with 2
 * places, while paymentInDays is an Integer and leaves decimals null.
 */
package lish.model.common;

import java.math.BigDecimal;

public enum AttributeType {
	creditLimit(AttributeTarget.Person, BigDecimal.class, 2),
	
	paymentInDays(AttributeTarget.Person, Integer.class),
	;
	
	public static enum AttributeTarget {
		ArticleBase, Person
	}
	
	public AttributeTarget target;
	private final Class<?> clazz;
	public Integer decimals;
	
	private AttributeType(AttributeTarget target, Class<?> clazz) {
		this.target = target;
		this.clazz = clazz;
	}
	
	private AttributeType(AttributeTarget target, Class<?> clazz, int decimals) {
		this.target = target;
		this.clazz = clazz;
		this.decimals = decimals;
	}

	public Class<?> getClazz() {
		return clazz;
	}
}
