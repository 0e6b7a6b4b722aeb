// Stand-in for the ActiveObjects type RawEntity: only the members used.
package net.java.ao;

public interface RawEntity<T> {
    void save();
}
