/*
 * Turns model objects into JSON text by building a tree of ordered maps, lists and plain values
 * and passing it to minimalj's JsonWriter. convert walks an object's flat properties, drops empty
 * or excluded ones, maps each value by its runtime type and recurses into nested objects, list
 * elements and map values, carrying the completeEntities flag unchanged. When that flag is false,
 * lists of id-bearing objects are refused and dependent lists are added in a second pass.
 */
package lish.tango;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lish.model.common.Dbo;

import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;

public class EntityJsonWriter {

	public static String write(Object entity) {
		// Only an object whose class is exactly ServerEntitiesUpdate, not a subclass, is written
		// with completeEntities set.
		return write(entity, entity.getClass() == ServerEntitiesUpdate.class);
	}
	
	public static String write(Object entity, boolean completeEntities) {
		Map<String, Object> map = convert(entity, completeEntities);
		return new JsonWriter().write(map);
	}
	
	public static String write(List<?> entities) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Object entity : entities) {
			list.add(convert(entity, false));
		}
		return new JsonWriter().write(list);
	}
	
	private static Map<String, Object> convert(Object entity, boolean completeEntities) {
		Map<String, Object> values = new LinkedHashMap<>();
		Map<String, Property> properties = FlatProperties.getProperties(entity.getClass());
		for (Map.Entry<String, Property> e : properties.entrySet()) {
			Property property = e.getValue();
			Object value = property.getValue(entity);
			// Null values and empty strings are left out rather than written as null or "".
			if (value == null || value instanceof String && ((String) value).isEmpty()) continue;
			
			String propertyName = e.getKey();
			if (propertyName.equals("tenant")) continue;
			if (propertyName.equals("_enum")) propertyName = "enum";
			else if (ChainedProperty.getChain(property).get(0).getClazz() == Dbo.class) {
				continue;
			}
			
			if (value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long) {
				values.put(propertyName, value);
			} else if (value instanceof BigDecimal) {
				// BigDecimal becomes a JSON number through doubleValue, so 12.50 is written as
				// 12.5.
				values.put(propertyName, ((BigDecimal) value).doubleValue());
			} else if (value instanceof byte[]) {
				values.put(propertyName, Base64.getEncoder().encodeToString((byte[]) value));
			} else if (FieldUtils.isAllowedPrimitive(property.getClazz())) {
				values.put(propertyName, value.toString());
			} else if (value instanceof Enum) {
				values.put(propertyName, ((Enum<?>) value).name());
			} else if (value instanceof List) {
				List<?> list = (List<?>) value;
				if (list.isEmpty()) continue;
					
				Class<?> clazzList = property.getGenericClass();
				// Without completeEntities a list of id-bearing elements stops the whole
				// conversion here.
				if (IdUtils.hasId(clazzList) && !completeEntities) {
					throw new RuntimeException("Not yet supported: " + property);
					
				}
				if (FieldUtils.isAllowedPrimitive(clazzList)) {
					values.put(propertyName, list);
				} else {
					List<Map<String, Object>> dependables = list.stream().map(d -> convert(d, completeEntities)).toList();
					values.put(propertyName, dependables);
				}
			} else if (value instanceof Set) {
				Set<?> set = (Set<?>) value;
				if (set.isEmpty()) continue;
				
				List<String> names = set.stream().map(Object::toString).toList();
				values.put(propertyName, names);
			} else if (value instanceof Map<?,?>) {
				Map<?, ?> map = (Map<?, ?>) value;
				if (map.isEmpty()) continue;
				
				Map<Object, Object> convertedMap = new HashMap<>();
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					if (FieldUtils.isAllowedPrimitive(entry.getValue().getClass())) {
						convertedMap.put(entry.getKey(), entry.getValue());
					} else {
						convertedMap.put(entry.getKey(), convert(entry.getValue(), completeEntities));
					}
				}
				values.put(propertyName, convertedMap);
			} else {
				// A referenced object with an id is written only as its id; one without is nested
				// as a full map.
				if (IdUtils.hasId(value.getClass())) {
					values.put(propertyName, IdUtils.getId(value));
				} else {
					values.put(propertyName, convert(value, completeEntities));
				}
			}
		}
		
		// Second pass for partial writes: list properties whose element type has neither an id nor
		// an allowed primitive type are converted element by element, and put replaces any value
		// the first loop stored under the same name.
		if (!completeEntities) {
			List<Property> listProperties = FlatProperties.getListProperties(entity.getClass());
			for (Property listProperty : listProperties) {
				Class<?> clazzList = listProperty.getGenericClass();
				boolean isDependable = !IdUtils.hasId(clazzList) && !FieldUtils.isAllowedPrimitive(clazzList);
				if (isDependable) {
					@SuppressWarnings("unchecked")
					List<Object> list = (List<Object>) listProperty.getValue(entity);
					if (list != null && !list.isEmpty()) {
						List<Map<String, Object>> dependables = list.stream().map(d -> convert(d, completeEntities)).toList();
						values.put(listProperty.getName(), dependables);
					}
				}
			}
		}
		
		return values;
	}

}
