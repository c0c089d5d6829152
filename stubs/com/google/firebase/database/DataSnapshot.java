// Stand-in for Firebase Realtime Database: in-memory tree, for running the app here.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    public boolean exists() {
        return value != null;
    }

    /** A copy of the value: String, Boolean, Long, Double or a Map or List of these, or null. */
    public Object getValue() {
        return lists(Store.normalize(value));
    }

    /** As Firebase reads them: a node whose keys are 0..n-1 (how arrays are stored) comes back as a List. */
    @SuppressWarnings("unchecked")
    private static Object lists(Object o) {
        if (!(o instanceof Map)) return o;
        Map<String, Object> m = (Map<String, Object>) o;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < m.size() && m.containsKey(String.valueOf(i)); i++) list.add(lists(m.get(String.valueOf(i))));
        if (list.size() == m.size()) return list;
        for (Map.Entry<String, Object> e : m.entrySet()) e.setValue(lists(e.getValue()));
        return m;
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> t) {
        return convert(((ParameterizedType) t.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
    }

    /** Maps become objects field by field (public fields named as the keys). */
    @SuppressWarnings("unchecked")
    private <T> T convert(Type type) {
        if (value == null) return null;
        if (type instanceof Class && ((Class<?>) type).isInstance(value)) return (T) getValue();
        try {
            return Store.GSON.fromJson(Store.GSON.toJsonTree(getValue()), type);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value to " + type + ": " + e.getMessage(), e);
        }
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }
}
