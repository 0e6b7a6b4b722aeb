// Stand-in for the ActiveObjects type ActiveObjects: only the members used.
package com.atlassian.activeobjects.external;

import net.java.ao.RawEntity;

import java.util.Map;

public interface ActiveObjects {
    <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params);

    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    void delete(RawEntity<?>... entities);
}
