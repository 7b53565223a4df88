// Part of the Cloud Firestore stand-in (not served): turns what the app writes into Firestore's stored types (whole
// numbers -> Long, decimals -> Double, Date -> Timestamp, maps -> HashMap, lists -> ArrayList), reads field paths,
// and maps a document onto the app's classes as Firestore's mapper does: properties named by public getters or
// public fields, filled through setters or fields, Long/Double narrowed to int/long/double/float, failing with a
// RuntimeException when a value does not fit.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CustomClassMapper {
    private static final Map<Class<?>, Map<String, Object>> SETTERS = new ConcurrentHashMap<>();

    private CustomClassMapper() {
    }

    // ---- writing ----

    static Map<String, Object> toStoredMap(Object data) {
        if (!(data instanceof Map))
            throw new IllegalArgumentException("Invalid data. This store takes a Map<String, Object>, got " + data.getClass().getName());
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) toStored(data);
        return map;
    }

    static Object toStored(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long || o instanceof Double || o instanceof Timestamp)
            return o;
        if (o instanceof Integer) return ((Integer) o).longValue();
        if (o instanceof Float) return ((Float) o).doubleValue();
        if (o instanceof Number)
            throw new IllegalArgumentException("Numbers of type " + o.getClass().getSimpleName() + " are not supported, please use an int, long, float or double");
        if (o instanceof Character) throw new IllegalArgumentException("Characters are not supported, please use Strings");
        if (o instanceof Date) return new Timestamp((Date) o);
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                if (!(entry.getKey() instanceof String))
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                map.put((String) entry.getKey(), toStored(entry.getValue()));
            }
            return map;
        }
        if (o instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) o) list.add(toStored(item));
            return list;
        }
        if (o instanceof Collection) throw new IllegalArgumentException("Serializing Collections is not supported, please use Lists instead");
        if (o.getClass().isArray()) throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        // GeoPoint, Blob, DocumentReference, FieldValue and custom objects all end here with
        // IllegalArgumentException, unlike Firestore, which stores each of them.
        throw new IllegalArgumentException("Unsupported value of type " + o.getClass().getName());
    }

    /** Deep copy of stored data (maps and lists are new, the rest is immutable). */
    @SuppressWarnings("unchecked")
    static <T> T copy(T stored) {
        if (stored instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) stored).entrySet()) map.put(e.getKey(), copy(e.getValue()));
            return (T) map;
        }
        if (stored instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) stored) list.add(copy(item));
            return (T) list;
        }
        return stored;
    }

    /** set(..., merge()): maps merge key by key, an empty map or any other value replaces. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> incoming) {
        for (Map.Entry<String, Object> e : incoming.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map && !((Map<?, ?>) e.getValue()).isEmpty())
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            else
                target.put(e.getKey(), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    static void putPath(Map<String, Object> data, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.");
        Map<String, Object> map = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        map.put(parts[parts.length - 1], value);
    }

    // ---- reading ----

    static Object atPath(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    static boolean hasPath(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) return false;
            value = ((Map<?, ?>) value).get(part);
        }
        return true;
    }

    /** Firestore's order: null, booleans, numbers (by value), timestamps, strings, lists, maps. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof List) {
            List<?> la = (List<?>) a, lb = (List<?>) b;
            for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                int c = compare(la.get(i), lb.get(i));
                if (c != 0) return c;
            }
            return Integer.compare(la.size(), lb.size());
        }
        // Maps are ordered by their toString text, unlike Firestore, which compares map keys and
        // values in turn.
        return a == null || a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return 1;
        if (o instanceof Number) return 2;
        if (o instanceof Timestamp) return 3;
        if (o instanceof String) return 4;
        if (o instanceof List) return 5;
        return 6;
    }

    // ---- toObject ----

    static <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        return valueType.cast(convert(data, valueType, ""));
    }

    private static RuntimeException error(String path, String reason) {
        return new RuntimeException("Could not deserialize object. " + reason + (path.isEmpty() ? "" : " (found in field '" + path + "')"));
    }

    private static Object convert(Object o, Type type, String path) {
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (o == null) return null;
            if (List.class.isAssignableFrom(raw)) {
                if (!(o instanceof List)) throw error(path, "Expected a List, but got a " + o.getClass());
                ArrayList<Object> list = new ArrayList<>();
                List<?> in = (List<?>) o;
                for (int i = 0; i < in.size(); i++) list.add(convert(in.get(i), args[0], path + "[" + i + "]"));
                return list;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!args[0].equals(String.class)) throw error(path, "Only Maps with string keys are supported, but found Map with key type " + args[0]);
                if (!(o instanceof Map)) throw error(path, "Expected a Map while deserializing, but got a " + o.getClass());
                HashMap<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                    map.put((String) e.getKey(), convert(e.getValue(), args[1], path.isEmpty() ? (String) e.getKey() : path + "." + e.getKey()));
                return map;
            }
            throw error(path, "Class " + raw.getName() + " has generic type parameters");
        }
        if (!(type instanceof Class)) throw error(path, "Generic types like " + type + " are not supported");
        Class<?> c = (Class<?>) type;
        if (o == null) return null;
        if (c.isPrimitive() || Number.class.isAssignableFrom(c) || Boolean.class == c || Character.class == c)
            return primitive(o, c, path);
        if (c == String.class) {
            if (o instanceof String) return o;
            throw error(path, "Failed to convert value of type " + o.getClass().getName() + " to String");
        }
        if (c == Date.class || c == Timestamp.class) {
            Timestamp t = o instanceof Date ? new Timestamp((Date) o) : o instanceof Timestamp ? (Timestamp) o : null;
            if (t == null) throw error(path, "Failed to convert value of type " + o.getClass().getName() + " to " + c.getSimpleName());
            return c == Date.class ? t.toDate() : t;
        }
        if (c.isArray()) throw error(path, "Converting to Arrays is not supported, please use Lists instead");
        if (c.getTypeParameters().length > 0) throw error(path, "Class " + c.getName() + " has generic type parameters, please use GenericTypeIndicator instead");
        if (c == Object.class) return o;
        if (c.isEnum()) {
            if (!(o instanceof String)) throw error(path, "Expected a String while deserializing to enum " + c + " but got a " + o.getClass());
            for (Object constant : c.getEnumConstants()) if (((Enum<?>) constant).name().equals(o)) return constant;
            throw error(path, "Could not find enum value of " + c.getName() + " for value \"" + o + "\"");
        }
        if (!(o instanceof Map)) throw error(path, "Can't convert object of type " + o.getClass().getName() + " to type " + c.getName());
        return bean((Map<?, ?>) o, c, path);
    }

    private static Object primitive(Object o, Class<?> c, String path) {
        if (c == int.class || c == Integer.class) {
            if (o instanceof Long || o instanceof Double || o instanceof Integer) {
                double v = ((Number) o).doubleValue();
                if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return ((Number) o).intValue();
                throw error(path, "Numeric value out of 32-bit integer range: " + v + ". Did you mean to use a long or double instead of an int?");
            }
            throw error(path, "Failed to convert a value of type " + o.getClass().getName() + " to int");
        }
        if (c == long.class || c == Long.class) {
            if (o instanceof Long || o instanceof Integer) return ((Number) o).longValue();
            if (o instanceof Double) {
                double v = (Double) o;
                if (v >= Long.MIN_VALUE && v <= Long.MAX_VALUE) return (long) v;
                throw error(path, "Numeric value out of 64-bit long range: " + v + ". Did you mean to use a double instead of a long?");
            }
            throw error(path, "Failed to convert a value of type " + o.getClass().getName() + " to long");
        }
        if (c == double.class || c == Double.class || c == float.class || c == Float.class) {
            if (!(o instanceof Long || o instanceof Double || o instanceof Integer))
                throw error(path, "Failed to convert a value of type " + o.getClass().getName() + " to double");
            double v = ((Number) o).doubleValue();
            return c == float.class || c == Float.class ? (Object) (float) v : (Object) v;
        }
        if (c == boolean.class || c == Boolean.class) {
            if (o instanceof Boolean) return o;
            throw error(path, "Failed to convert value of type " + o.getClass().getName() + " to boolean");
        }
        throw error(path, "Deserializing values to " + c.getSimpleName() + " is not supported");
    }

    private static Object bean(Map<?, ?> data, Class<?> c, String path) {
        Object instance;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw error(path, "Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Map<String, Object> setters = setters(c);
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String name = (String) e.getKey();
            String fieldPath = path.isEmpty() ? name : path + "." + name;
            Object target = setters.get(name);
            try {
                if (target instanceof Method) {
                    Method m = (Method) target;
                    m.invoke(instance, convert(e.getValue(), m.getGenericParameterTypes()[0], fieldPath));
                } else if (target instanceof Field) {
                    Field f = (Field) target;
                    f.set(instance, convert(e.getValue(), f.getGenericType(), fieldPath));
                } else {
                    Log.w("Firestore", "No setter/field for " + name + " found on class " + c.getName());
                }
            } catch (ReflectiveOperationException | IllegalArgumentException ex) {
                throw new RuntimeException(ex);
            }
        }
        return instance;
    }

    /** Property name -> setter (nearest class first) or field, for the properties named by public getters or fields. */
    private static Map<String, Object> setters(Class<?> c) {
        Map<String, Object> cached = SETTERS.get(c);
        if (cached != null) return cached;
        List<String> properties = new ArrayList<>();
        for (Method m : c.getMethods()) {
            String n = m.getName();
            boolean getter = (n.startsWith("get") && n.length() > 3 || n.startsWith("is") && n.length() > 2)
                    && m.getParameterTypes().length == 0 && m.getReturnType() != void.class
                    && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class && !m.isBridge() && !m.isSynthetic();
            if (getter) properties.add(propertyName(n));
        }
        for (Field f : c.getFields())
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) properties.add(f.getName());
        Map<String, Object> result = new HashMap<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && m.getReturnType() == void.class
                        && !Modifier.isStatic(m.getModifiers()) && !m.isBridge() && !m.isSynthetic()) {
                    String name = propertyName(m.getName());
                    if (properties.contains(name) && !(result.get(name) instanceof Method)) {
                        m.setAccessible(true);
                        result.put(name, m);
                    }
                }
            }
            for (Field f : k.getDeclaredFields()) {
                if (properties.contains(f.getName()) && !result.containsKey(f.getName()) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    result.put(f.getName(), f);
                }
            }
        }
        SETTERS.put(c, result);
        return result;
    }

    /** getFooBar / setFooBar / isFooBar -> fooBar; a leading run of capitals is lower-cased (getURL -> url). */
    private static String propertyName(String methodName) {
        String rest = methodName.substring(methodName.startsWith("is") ? 2 : 3);
        char[] chars = rest.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }
}
