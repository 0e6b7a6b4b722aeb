// Stand-in for ActiveObjects: an in-memory store of the entities the descriptor's ao module lists.
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.java.ao.Entity;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * One map of fields per row (field names upper-cased); an entity is a proxy over a copy of its row that
 * save() writes back. Ids are generated for Entity and given for RawEntity (its @PrimaryKey field).
 */
public class HostActiveObjects implements ActiveObjects {
    private final Set<String> entities;
    private final Map<Class<?>, Map<Object, Map<String, Object>>> tables = new HashMap<>();
    /**
     * One counter numbers every Entity type, so ids are unique across all tables, whereas a
     * database gives each table's ID column its own sequence.
     */
    private int nextId = 1;

    HostActiveObjects(Set<String> entities) {
        this.entities = entities;
    }

    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        Map<String, Object> row = new HashMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            row.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
        }
        String keyField = keyField(type);
        if (Entity.class.isAssignableFrom(type)) {
            row.put(keyField, nextId++);
        }
        // Only @NotNull and a duplicate key are checked; @Unique and @StringLength limits, which
        // the database behind ActiveObjects enforces, are not checked here.
        for (Method m : type.getMethods()) {
            if (m.isAnnotationPresent(NotNull.class) && row.get(field(m)) == null) {
                throw new IllegalArgumentException("No value for the @NotNull field " + field(m) + " of " + type.getSimpleName());
            }
        }
        Object key = row.get(keyField);
        if (table(type).containsKey(key)) {
            throw new IllegalStateException("Duplicate key " + key + " in " + type.getSimpleName());
        }
        store(type, key, row, true);
        return proxy(type, key, new HashMap<>(row));
    }

    public synchronized <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        Map<String, Object> row = table(type).get(key);
        return row == null ? null : proxy(type, key, new HashMap<>(row));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Map.Entry<Object, Map<String, Object>> e : table(type).entrySet()) {
            found.add(proxy(type, e.getKey(), new HashMap<>(e.getValue())));
        }
        return found.toArray((T[]) Array.newInstance(type, 0));
    }

    public synchronized void delete(RawEntity<?>... rows) {
        for (RawEntity<?> row : rows) {
            Class<?> type = row.getClass().getInterfaces()[0];
            table(type).remove(((Row) Proxy.getInvocationHandler(row)).key);
        }
    }

    private Map<Object, Map<String, Object>> table(Class<?> type) {
        if (!entities.contains(type.getName())) {
            throw new IllegalArgumentException(type.getName() + " is not an entity of the ao module");
        }
        return tables.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private synchronized void store(Class<?> type, Object key, Map<String, Object> row, boolean insert) {
        if (insert || table(type).containsKey(key)) {
            table(type).put(key, new HashMap<>(row));
        }
    }

    private static String keyField(Class<?> type) {
        for (Method m : type.getMethods()) {
            if (m.isAnnotationPresent(PrimaryKey.class)) {
                return field(m);
            }
        }
        return "ID";
    }

    private static String field(Method method) {
        return method.getName().replaceFirst("^(get|set|is)", "").toUpperCase(Locale.ROOT);
    }

    private <T> T proxy(Class<T> type, Object key, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Row(type, key, values)));
    }

    private final class Row implements java.lang.reflect.InvocationHandler {
        final Class<?> type;
        final Object key;
        final Map<String, Object> values;

        Row(Class<?> type, Object key, Map<String, Object> values) {
            this.type = type;
            this.key = key;
            this.values = values;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("save")) {
                store(type, key, values, false);
            } else if (name.equals("equals")) {
                return String.valueOf(args[0]).equals(proxy.toString());
            } else if (name.equals("hashCode")) {
                return key.hashCode();
            } else if (name.equals("toString")) {
                return type.getSimpleName() + ":" + key;
            } else if (name.startsWith("set")) {
                values.put(field(method), args[0]);
            } else {
                Object value = values.get(field(method));
                return value == null && method.getReturnType() == int.class ? 0 : value;
            }
            return null;
        }
    }
}
