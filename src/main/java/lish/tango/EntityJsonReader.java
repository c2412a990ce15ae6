/*
 * Turns parsed JSON into entity instances by walking the flat and list properties of the target
 * class and converting each present value by its declared type. Enums and primitive-like values
 * are converted in place, and nested JSON objects recurse into convert. Any other value is treated
 * as an id and loaded through dereference. Maps get their key and value types from the field's
 * generic declaration. Text that fails to parse as a date, time or number becomes an invalid
 * marker instead of aborting the read.
 */
package lish.tango;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.properties.FieldProperty;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.GenericUtils;
import org.minimalj.util.IdUtils;

/**
 * Reads entities from JSON, the counterpart of <code>EntityJsonWriter</code>.
 * Referenced entities (written as their id) are read by <code>dereference</code>,
 * dependables and complete entities (written as JSON objects) are converted by
 * <code>convert</code>. Both can be overridden (for example to map imported ids).
 */
public class EntityJsonReader {

	public static <T> T read(Class<T> clazz, InputStream inputStream) {
		return read(clazz, JsonReader.read(new InputStreamReader(inputStream, StandardCharsets.UTF_8)));
	}

	public static <T> T read(Class<T> clazz, String json) {
		return read(clazz, JsonReader.read(json));
	}

	@SuppressWarnings("unchecked")
	private static <T> T read(Class<T> clazz, Object values) {
		if (!(values instanceof Map)) {
			throw new IllegalArgumentException("JSON object expected for " + clazz.getSimpleName());
		}
		// The static entry points always create a plain reader, so a subclass that overrides
		// dereference must be instantiated itself and its convert called directly.
		return new EntityJsonReader().convert(clazz, (Map<String, Object>) values);
	}

	public <T> T convert(Class<T> clazz, Map<String, Object> values) {
		Map<String, Property> properties = new LinkedHashMap<>();
		for (Map.Entry<String, Property> e : FlatProperties.getProperties(clazz).entrySet()) {
			// A JSON key named enum is matched to the property named _enum.
			properties.put(e.getKey().equals("_enum") ? "enum" : e.getKey(), e.getValue());
		}
		for (Property listProperty : FlatProperties.getListProperties(clazz)) {
			// List properties are added only when no flat property of the same name already covers
			// them.
			properties.putIfAbsent(listProperty.getName(), listProperty);
		}

		T object = CloneHelper.newInstance(clazz);
		for (Map.Entry<String, Property> e : properties.entrySet()) {
			String propertyName = e.getKey();
			Object value = values.get(propertyName);
			// Missing or null values leave the field at its default, and tenant is never taken
			// from the JSON.
			if (value == null || propertyName.equals("tenant")) continue;

			Property property = e.getValue();
			Class<?> propertyClazz = property.getClazz();
			if (propertyClazz == List.class) {
				List<Object> list = new ArrayList<>();
				for (Object item : (List<?>) value) {
					list.add(convertValue(property.getGenericClass(), item));
				}
				property.setValue(object, list);
			} else if (propertyClazz == Set.class) {
				Set<Object> set = new HashSet<>();
				for (Object item : (List<?>) value) {
					set.add(convertEnum(property.getGenericClass(), item.toString()));
				}
				property.setValue(object, set);
			} else if (Map.class.isAssignableFrom(propertyClazz)) {
				property.setValue(object, convertMap(property, (Map<?, ?>) value));
			} else {
				property.setValue(object, convertValue(propertyClazz, value));
			}
		}
		return object;
	}

	/**
	 * Reads a referenced entity (or view) which is written as its id
	 * 
	 * @param <T> type of the reference
	 * @param clazz class of the reference (entity or view)
	 * @param id the id as read from the JSON (integer numbers are Long)
	 * @return the referenced object or <code>null</code> if not found
	 */
	protected <T> T dereference(Class<T> clazz, Object id) {
		return Backend.execute(new ReadEntityTransaction<>(clazz, IdUtils.convertId(clazz, id)), Transaction.PROPAGATE);
	}

	@SuppressWarnings("unchecked")
	private Object convertValue(Class<?> clazz, Object value) {
		if (value == null) {
			return null;
		} else if (clazz.isEnum()) {
			return convertEnum(clazz, value.toString());
		} else if (clazz.isPrimitive() || FieldUtils.isAllowedPrimitive(clazz) || clazz == Object.class) {
			return convertPrimitive(clazz, value);
		} else if (value instanceof Map) {
			return convert(clazz, (Map<String, Object>) value);
		} else {
			return dereference(clazz, value);
		}
	}

	private Map<Object, Object> convertMap(Property property, Map<?, ?> values) {
		List<Property> chain = ChainedProperty.getChain(property);
		Property fieldProperty = chain.get(chain.size() - 1);
		// The generic arguments come from the field at the end of the property chain. When they
		// cannot be determined, keys and values are treated as Object and kept as read.
		List<Object> genericClasses = fieldProperty instanceof FieldProperty ? GenericUtils.getGenericClasses(fieldProperty.getDeclaringClass(), ((FieldProperty) fieldProperty).getField()) : null;
		Class<?> keyClazz = genericClasses != null && genericClasses.get(0) instanceof Class ? (Class<?>) genericClasses.get(0) : Object.class;
		Class<?> valueClazz = genericClasses != null && genericClasses.get(1) instanceof Class ? (Class<?>) genericClasses.get(1) : Object.class;

		Map<Object, Object> map = new HashMap<>();
		for (Map.Entry<?, ?> entry : values.entrySet()) {
			// JSON keys arrive as strings, so a typed key goes through parsing; for example, key
			// "5" for an Integer key becomes 5.
			map.put(convertValue(keyClazz, entry.getKey()), convertValue(valueClazz, entry.getValue()));
		}
		return map;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convertEnum(Class<?> clazz, String name) {
		for (Enum<?> e : (List<Enum<?>>) EnumUtils.valueList((Class) clazz)) {
			if (e.name().equals(name)) {
				return e;
			}
		}
		// A name that matches no constant gets a second chance through FieldUtils.parse, and a
		// null result throws IllegalArgumentException.
		Object value = FieldUtils.parse(name, clazz);
		if (value == null) {
			throw new IllegalArgumentException("Invalid value for " + clazz.getSimpleName() + ": " + name);
		}
		return value;
	}

	private static Object convertPrimitive(Class<?> clazz, Object value) {
		if (clazz == Object.class) {
			// only ids can be of class Object
			return value;
		}
		// Only int, long and boolean are mapped to their wrappers before the instance check.
		if (clazz == Integer.TYPE) {
			clazz = Integer.class;
		} else if (clazz == Long.TYPE) {
			clazz = Long.class;
		} else if (clazz == Boolean.TYPE) {
			clazz = Boolean.class;
		}

		if (clazz.isInstance(value)) {
			return value;
		} else if (value instanceof Number) {
			// Numbers are narrowed to Integer or Long. For BigDecimal, a Double goes through
			// BigDecimal.valueOf, which uses the double's shortest decimal text, so 12.5 stays
			// 12.5; other numbers pass through longValue, which drops any fraction.
			Number number = (Number) value;
			if (clazz == Integer.class) {
				return number.intValue();
			} else if (clazz == Long.class) {
				return number.longValue();
			} else if (clazz == BigDecimal.class) {
				// EntityJsonWriter writes BigDecimal as double
				return value instanceof Double ? BigDecimal.valueOf(number.doubleValue()) : BigDecimal.valueOf(number.longValue());
			}
		}
		// Strings, and numbers meant for other target classes, are parsed from their text.
		return parse(clazz, value.toString());
	}

	private static Object parse(Class<?> clazz, String string) {
		try {
			return FieldUtils.parse(string, clazz);
		} catch (DateTimeParseException | NumberFormatException x) {
			// A malformed date, time or number becomes an invalid marker that keeps the original
			// text; for example, "12a" for an Integer gives an invalid Integer. For any other
			// class the exception propagates.
			if (clazz == LocalDate.class) {
				return InvalidValues.createInvalidLocalDate(string);
			} else if (clazz == LocalDateTime.class) {
				return InvalidValues.createInvalidLocalDateTime(string);
			} else if (clazz == LocalTime.class) {
				return InvalidValues.createInvalidLocalTime(string);
			} else if (clazz == Integer.class) {
				return InvalidValues.createInvalidInteger(string);
			} else if (clazz == Long.class) {
				return InvalidValues.createInvalidLong(string);
			} else if (clazz == BigDecimal.class) {
				return InvalidValues.createInvalidBigDecimal(string);
			} else {
				throw x;
			}
		}
	}

}
