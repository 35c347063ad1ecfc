/*
 * Replacement for Firebase's value handling (a local stand-in, not the maker's SDK): turns the
 * app's values (maps, numbers, objects) into stored trees and back, and maps stored trees onto
 * the app's classes by public setters and public fields (members marked @Exclude are skipped).
 * Stored numbers: integers are Long, others Double; numbers compare by value.
 */
package com.google.firebase;

import com.google.firebase.database.Exclude;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseStubValues {

    /** Realtime Database key order: integer keys first by value, then the rest as text. */
    public static final java.util.Comparator<String> KEY_ORDER = new java.util.Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIndex(a);
            Integer ib = asIndex(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private FirebaseStubValues() {
    }

    private static Integer asIndex(String key) {
        if (key.isEmpty() || key.length() > 10 || (key.length() > 1 && key.charAt(0) == '0')) {
            return null;
        }
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return null;
            }
        }
        long value = Long.parseLong(key);
        return value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /** org.json values -> plain Java: objects to maps, arrays to lists, numbers to Long/Double. */
    public static Object fromJson(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return json;
    }

    /**
     * An app value -> a stored tree. Database trees keep maps in key order, drop nulls and empty
     * maps and store lists as maps keyed "0", "1", ...; Firestore trees keep nulls and lists.
     */
    public static Object toTree(Object value, boolean database) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Firebase's own mapper refuses Character values and asks for strings, and it stores an
        // enum by its constant name. This stub turns both into text with toString, so an enum that
        // overrides toString is stored differently here.
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> map = database ? new TreeMap<String, Object>(KEY_ORDER) : new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue(), database);
                if (child != null || !database) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return database && map.isEmpty() ? null : map;
        }
        // Firebase refuses to serialize arrays and asks for lists instead. This stub accepts
        // arrays and treats them like any other collection.
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            if (database) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < items.size(); i++) {
                    map.put(String.valueOf(i), items.get(i));
                }
                return toTree(map, true);
            }
            List<Object> list = new ArrayList<>();
            for (Object item : items) {
                list.add(toTree(item, false));
            }
            return list;
        }
        return toTree(beanToMap(value), database);
    }

    /** An object's public getters and public fields, by property name. */
    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Method method : bean.getClass().getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                    || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Exclude.class)) {
                continue;
            }
            String name = method.getName();
            String property = null;
            if (name.startsWith("get") && name.length() > 3) {
                property = decapitalize(name.substring(3));
            } else if (name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                property = decapitalize(name.substring(2));
            }
            if (property != null) {
                try {
                    Object value = method.invoke(bean);
                    // A getter that returns null adds no key here. A Firestore tree built from an
                    // object therefore lacks that field, whereas Firestore itself writes a
                    // null-valued property as a null field.
                    if (value != null) {
                        map.put(property, value);
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("Cannot read " + name + " of " + bean.getClass().getName(), e);
                }
            }
        }
        for (Field field : bean.getClass().getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                    || field.isAnnotationPresent(Exclude.class) || map.containsKey(field.getName())) {
                continue;
            }
            try {
                Object value = field.get(bean);
                if (value != null) {
                    map.put(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot read " + field.getName(), e);
            }
        }
        return map;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** A deep copy for the app: maps as HashMap, lists as ArrayList. */
    public static Object copyOut(Object tree) {
        if (tree instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) tree).entrySet()) {
                map.put(entry.getKey(), copyOut(entry.getValue()));
            }
            return map;
        }
        if (tree instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) tree) {
                list.add(copyOut(item));
            }
            return list;
        }
        return tree;
    }

    /** A deep copy keeping the stored map types (for snapshots taken at one moment). */
    public static Object copyTree(Object tree) {
        if (tree instanceof Map) {
            Map<String, Object> source = (Map<String, Object>) tree;
            Map<String, Object> map = source instanceof TreeMap
                    ? new TreeMap<String, Object>(KEY_ORDER) : new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                map.put(entry.getKey(), copyTree(entry.getValue()));
            }
            return map;
        }
        if (tree instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) tree) {
                list.add(copyTree(item));
            }
            return list;
        }
        return tree;
    }

    /** Equality of stored values, numbers by value (Integer 2 equals Long 2). */
    public static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    private static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /** Order of stored values: null, booleans, numbers, strings, then anything else. */
    public static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return 4;
    }

    /** A stored tree (or a copy of one) -> an instance of the requested class. */
    public static <T> T convert(Object value, Class<T> type) {
        return (T) convert(value, (Type) type);
    }

    private static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value == null) {
            return null;
        }
        if (raw == Object.class) {
            return copyOut(value);
        }
        if (raw == String.class) {
            if (value instanceof String) {
                return value;
            }
            throw mismatch(value, raw);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            throw mismatch(value, raw);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(value instanceof Number)) {
                throw mismatch(value, raw);
            }
            Number number = (Number) value;
            if (raw == Long.class || raw == long.class) {
                return number.longValue();
            }
            if (raw == Integer.class || raw == int.class) {
                // intValue cuts a Long outside the int range without any error. Firebase's mapper
                // throws for a number outside the 32-bit range instead.
                return number.intValue();
            }
            if (raw == Double.class || raw == double.class) {
                return number.doubleValue();
            }
            if (raw == Float.class || raw == float.class) {
                return number.floatValue();
            }
            if (raw == Short.class || raw == short.class) {
                return number.shortValue();
            }
            throw mismatch(value, raw);
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, value.toString());
        }
        Type[] arguments = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) {
                throw mismatch(value, raw);
            }
            Map<String, Object> map = raw.isInterface() ? new HashMap<String, Object>() : (Map<String, Object>) newInstance(raw);
            Type valueType = arguments.length == 2 ? arguments[1] : Object.class;
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue(), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> items = value instanceof Map ? ((Map<String, Object>) value).values() : (Collection<Object>) value;
            Collection<Object> list = raw.isInterface() ? new ArrayList<Object>() : (Collection<Object>) newInstance(raw);
            Type itemType = arguments.length == 1 ? arguments[0] : Object.class;
            for (Object item : items) {
                list.add(convert(item, itemType));
            }
            return list;
        }
        if (!(value instanceof Map)) {
            throw mismatch(value, raw);
        }
        Object bean = newInstance(raw);
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            setProperty(bean, entry.getKey(), entry.getValue());
        }
        return bean;
    }

    private static void setProperty(Object bean, String property, Object value) {
        for (Method method : bean.getClass().getMethods()) {
            String name = method.getName();
            if (name.length() > 3 && name.startsWith("set") && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers()) && !method.isAnnotationPresent(Exclude.class)
                    && decapitalize(name.substring(3)).equals(property)) {
                Type parameter = method.getGenericParameterTypes()[0];
                if (value == null && method.getParameterTypes()[0].isPrimitive()) {
                    return;
                }
                try {
                    method.invoke(bean, convert(value, parameter));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot set " + property + " on " + bean.getClass().getName(), e);
                }
                return;
            }
        }
        for (Field field : bean.getClass().getFields()) {
            if (field.getName().equals(property) && !Modifier.isStatic(field.getModifiers())
                    && !field.isAnnotationPresent(Exclude.class)) {
                if (value == null && field.getType().isPrimitive()) {
                    return;
                }
                try {
                    field.set(bean, convert(value, field.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Cannot set " + property + " on " + bean.getClass().getName(), e);
                }
                return;
            }
        }
        // no setter or public field: the value is ignored, as stored keys often outnumber fields
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a constructor without arguments", e);
        }
    }

    private static IllegalArgumentException mismatch(Object value, Class<?> type) {
        return new IllegalArgumentException("Failed to convert a value of type "
                + value.getClass().getName() + " to " + type.getName());
    }
}
