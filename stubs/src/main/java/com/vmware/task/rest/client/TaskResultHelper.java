// Stand-in for the task library's TaskResultHelper: names task result types (resultType) and maps the names back
// to Jackson types, so a result read as plain JSON can be turned into its class.
// A registered class is named by its simple name; maps by "Map", collections by "List" or "Set" with the simple name
// of their elements' class in angle brackets ("List<ValidationResult>"), so registered element classes come back.
package com.vmware.task.rest.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskResultHelper {

    private static final Pattern COLLECTION = Pattern.compile("(List|Set)<(\\w+)>");
    private final Map<String, JavaType> types;

    public TaskResultHelper(Map<String, JavaType> types) {
        this.types = types;
    }

    /** The name under which a result travels; null for no result. */
    public static String determineResultType(Object result) {
        if (result == null) {
            return null;
        }
        if (result instanceof Collection) {
            String kind = result instanceof Set ? "Set" : "List";
            Object first = ((Collection<?>) result).stream().filter(Objects::nonNull).findFirst().orElse(null);
            return first == null || first instanceof Collection || first instanceof Map ? kind
                    : kind + "<" + first.getClass().getSimpleName() + ">";
        }
        if (result instanceof Map) {
            return "Map";
        }
        return result.getClass().getSimpleName();
    }

    /** A new, modifiable map holding the JDK value types. */
    public static Map<String, JavaType> defaultMappings() {
        Map<String, JavaType> types = new HashMap<>();
        for (Class<?> c : new Class<?>[]{String.class, Boolean.class, Integer.class, Long.class, Double.class,
                UUID.class, Void.class}) {
            addType(c, types);
        }
        TypeFactory tf = TypeFactory.defaultInstance();
        types.put("List", tf.constructCollectionType(List.class, Object.class));
        types.put("Set", tf.constructCollectionType(Set.class, Object.class));
        types.put("Map", tf.constructMapType(Map.class, String.class, Object.class));
        return types;
    }

    public static void addType(Class<?> type, Map<String, JavaType> types) {
        types.put(type.getSimpleName(), TypeFactory.defaultInstance().constructType(type));
    }

    /**
     * The type registered under the name; an unregistered fully qualified class name gives that class; anything
     * else gives Object (the result stays plain JSON values).
     */
    public <T> JavaType getType(String resultType) {
        JavaType type = resultType == null ? null : types.get(resultType);
        if (type != null) {
            return type;
        }
        Matcher collection = resultType == null ? null : COLLECTION.matcher(resultType);
        if (collection != null && collection.matches()) {
            JavaType element = types.get(collection.group(2));
            return element == null ? types.get(collection.group(1))
                    : TypeFactory.defaultInstance().constructCollectionType(
                            collection.group(1).equals("Set") ? Set.class : List.class, element);
        }
        if (resultType != null && resultType.contains(".")) {
            try {
                return TypeFactory.defaultInstance().constructType(Class.forName(resultType));
            } catch (ClassNotFoundException e) {
                // falls back to plain JSON values
            }
        }
        return TypeFactory.defaultInstance().constructType(Object.class);
    }
}
