// Stand-in for the atlassian-event type EventPublisher: only the members used.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
