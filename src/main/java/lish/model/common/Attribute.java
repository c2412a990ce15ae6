/*
 * Stores one value of an AttributeType as a string, so a single list of Attribute can hold values
 * of different types. set writes, replaces or removes the entry for a type in such a list, and the
 * typed getters parse the string back after checking that the type's class matches. A flag
 * remembers whether the value passed to set was an InvalidValues marker, so the getter returns
 * such a marker again instead of parsing.
 */
package lish.model.common;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

public final class Attribute {
	public static final Attribute $ = Keys.of(Attribute.class);

	@NotEmpty
	public AttributeType attributeType;

	@Size(64_000)
	@NotEmpty
	public String value;

	/**
	 * Excluded from Java serialization; it starts as true, so only set can mark a value invalid.
	 */
	private transient boolean isValid = true;

	public Attribute() {
	}

	public BigDecimal getBigDecimal() {
		if (attributeType.getClazz() != BigDecimal.class) throw new IllegalArgumentException("Cannot use getBigDecimal if type is " + attributeType);
		if (StringUtils.isEmpty(value)) return null;
		try {
			// An unparsable string yields null rather than an exception, like an empty value does.
			return isValid ? new BigDecimal(value) : InvalidValues.createInvalidBigDecimal(value);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	public Integer getInteger() {
		if (attributeType.getClazz() != Integer.class) throw new IllegalArgumentException("Cannot use getInteger if type is " + attributeType);
		if (StringUtils.isEmpty(value)) return null;
		try {
			return isValid ? Integer.valueOf(value) : InvalidValues.createInvalidInteger(value);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	public static void set(List<Attribute> attributes, AttributeType attributeType, Object value) {
		// A null value removes every entry of that type from the list.
		if (value == null) {
			attributes.removeIf(a -> a.attributeType == attributeType);
		} else {
			// The class must match exactly: e.g. an Integer passed for creditLimit, which expects
			// BigDecimal, throws.
			if (attributeType.getClazz() != value.getClass()) throw new IllegalArgumentException("Cannot use " + value.getClass() + " if type is " + attributeType);
			// Only the first entry of that type is updated; a new entry is appended only when none
			// exists.
			Optional<Attribute> existingAttribute = attributes.stream().filter(a -> a.attributeType == attributeType).findFirst();
			if (existingAttribute.isPresent()) {
				existingAttribute.get().value = value.toString();
				existingAttribute.get().isValid = !InvalidValues.isInvalid(value);
			} else {
				Attribute newAttribute = new Attribute();
				newAttribute.attributeType = attributeType;
				newAttribute.value = value.toString();
				newAttribute.isValid = !InvalidValues.isInvalid(value);
				attributes.add(newAttribute);
			}
		}
	}
}
