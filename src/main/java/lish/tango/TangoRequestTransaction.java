/*
 * Runs a Transaction whose fields come from a JSON request body. The constructor parses the whole
 * stream into a map up front; execute then creates a fresh instance of the given Transaction
 * class, copies matching JSON keys into its properties and runs it. Nested JSON objects become new
 * entities whose class name is taken from their "class" key and resolved in the package of
 * StockTrxTransaction.
 */
package lish.tango;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lish.backend.stock.StockTrxTransaction;

import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.FieldUtils;

public class TangoRequestTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> values;
	private final Class<? extends Transaction> clazz;
	
	public TangoRequestTransaction(Class<? extends Transaction> clazz, InputStream inputStream) {
		// The cast to Map is checked at runtime, so a body whose top level is not a JSON object
		// fails here with ClassCastException.
		this.values = (Map<String, Object>) JsonReader.read(inputStream);
		this.clazz = clazz;
	}
	
	@Override
	public Void execute() {
		// A new instance per call keeps separate executions from sharing field state.
		Transaction transaction = CloneHelper.newInstance(clazz);
		convert(transaction, values);
		transaction.execute();
		return null;
	}

	public <T> T read(Class<T> clazz, InputStream inputStream) {
		T entity = (T) CloneHelper.newInstance(clazz);
		convert(entity, values);
		return entity;
	}
	
	private <T> List<T> convertList(List list) {
		List convertedList = new ArrayList<>();
		for (Object item : list) {
			// Every list item must be a JSON object carrying a "class" key, since it is built
			// through createEntity.
			Map<String, Object> itemValues = (Map<String, Object>) item;
			Object entity = convert(itemValues);
			convertedList.add(entity);
		}
		return convertedList;
	}

	private Object createEntity(Map<String, Object> values) {
		// For example {"class":"Foo"} resolves to Foo in the package of StockTrxTransaction; the
		// class needs a public no-argument constructor, and any failure is rethrown as
		// IllegalArgumentException naming the class.
		String className = StockTrxTransaction.class.getPackageName() + "." + values.get("class");
		try {
			Class clazz = Class.forName(className);
			return clazz.getConstructor().newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new IllegalArgumentException(className, e);
		}
	}
	
	private void convertEnumSet(Set set, Class clazz, List list) {
		// The set is taken from the entity and refilled in place, so it must already exist and be
		// mutable; an unknown constant name makes Enum.valueOf throw.
		set.clear();
		for (Object item : list) {
			set.add(Enum.valueOf(clazz, (String) item));
		}
	}
	
	private Object convert(Map<String, Object> values) {
		Object entity = createEntity(values);
		convert(entity, values);
		return entity;
	}

	private void convert(Object entity, Map<String, Object> values) {
		// List properties are merged in so JSON arrays match by name; a list property replaces a
		// flat property of the same name, and JSON keys with no property are ignored.
		Map<String, Property> properties = new HashMap<>(FlatProperties.getProperties(entity.getClass()));
		for (Property listProperty : FlatProperties.getListProperties(entity.getClass())) {
			properties.put(listProperty.getName(), listProperty);
		}
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Property property = properties.get(entry.getKey());
			if (property == null) continue;
			
			Object value = entry.getValue();
			if (property.getClazz() == List.class) {
				List list = (List) value;
				value = convertList(list);
				property.setValue(entity, value);
			} else if (property.getClazz() == Set.class) {
				Set set = (Set) property.getValue(entity);
				convertEnumSet(set, property.getGenericClass(), (List) value);
			} else if (property.getClazz().isEnum()) {
				if (value instanceof String) {
					Object e = Enum.valueOf((Class) property.getClazz(), (String) value);
					property.setValue(entity, e);
				}
			} else if (FieldUtils.isAllowedPrimitive(property.getClazz())) {
				if (value instanceof String) {
					property.setValue(entity, value);
				} else if (value instanceof Double) {
					// Fractional numbers truncate toward zero for Long and Integer, so 12.9
					// becomes 12; BigDecimal.valueOf uses the double's shortest decimal form, so
					// 0.1 stays 0.1.
					Double doble = (Double) value;
					if (property.getClazz() == BigDecimal.class) {
						property.setValue(entity, BigDecimal.valueOf(doble));
					} else if (property.getClazz() == Long.class) {
						property.setValue(entity, doble.longValue());					
					} else if (property.getClazz() == Integer.class) {
						property.setValue(entity, doble.intValue());
					}
				} else if (value instanceof Long) {
					Long l = (Long) value;
					// intValue keeps the low 32 bits, so 3000000000 becomes -1294967296; type
					// combinations not listed here leave the property unset.
					if (property.getClazz() == Integer.class || property.getClazz() == int.class) {
						property.setValue(entity, l.intValue());
					} else if (property.getClazz() == Long.class) {
						property.setValue(entity, value);
					} else if (property.getClazz() == BigDecimal.class) {
						property.setValue(entity, BigDecimal.valueOf(l));
					}
				} else if (value instanceof Boolean) {
					property.setValue(entity, value);
				}
			} else if (value instanceof Map) {
				property.setValue(entity, convert((Map<String, Object>) value));
			} else if (value != null) {
				Object readEntity = read(property.getClazz(), value);
				property.setValue(entity, readEntity);
			}
		}
	}
}
