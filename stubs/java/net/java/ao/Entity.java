// Stand-in for the ActiveObjects type Entity: only the members used.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
