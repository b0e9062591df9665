/*
 * Stand-in for the Firebase Realtime Database client (not served): the data at one location as read from the
 * database's JSON file. Values are String, Long, Double, Boolean or a map of children; getValue(Class) maps a
 * node onto the public fields of a class with a no-argument constructor, as the real client does.
 */
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Children keyed 0, 1, 2 and so on stay a map in getValue(), where the real client can return them
 * as a List.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Object getValue() {
        return plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet())
            map.put((String) child.getKey(), plain(child.getValue()));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object node, Class<T> type) {
        if (node == null)
            return null;
        if (type.isPrimitive())
            type = (Class<T>) wrapper(type);
        if (type == Object.class || type.isInstance(node) && !(node instanceof Map))
            return (T) plain(node);
        if (node instanceof Number) {
            Number number = (Number) node;
            if (type == Long.class && node instanceof Long)
                return (T) number;
            if (type == Integer.class && node instanceof Long && number.longValue() == number.intValue())
                return (T) Integer.valueOf(number.intValue());
            if (type == Double.class)
                return (T) Double.valueOf(number.doubleValue());
            if (type == Float.class)
                return (T) Float.valueOf(number.floatValue());
        }
        if (node instanceof Map) {
            if (Map.class.isAssignableFrom(type))
                return (T) plain(node);
            return toBean((Map<String, Object>) node, type);
        }
        throw new DatabaseException("A " + node.getClass().getSimpleName() + " value does not fit "
                + type.getSimpleName());
    }

    private static <T> T toBean(Map<String, Object> node, Class<T> type) {
        T bean;
        try {
            bean = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(type.getName() + " has no constructor without arguments to fill from a node");
        }
        for (Map.Entry<String, Object> child : node.entrySet()) {
            Field field;
            try {
                field = type.getField(child.getKey());
            } catch (NoSuchFieldException e) {
                field = null;
            }
            if (field == null || Modifier.isStatic(field.getModifiers())) {
                Log.w("DataSnapshot", "Skipped " + child.getKey() + ": " + type.getName() + " has no public field of that name");
                continue;
            }
            try {
                field.set(bean, convert(child.getValue(), field.getType()));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Could not set " + child.getKey() + " on " + type.getName());
            }
        }
        return bean;
    }

    private static Class<?> wrapper(Class<?> primitive) {
        if (primitive == long.class) return Long.class;
        if (primitive == int.class) return Integer.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        return Boolean.class;
    }
}
