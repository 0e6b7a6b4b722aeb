// Stand-in for atlassian-event's EventPublisher: calls the @EventListener methods whose parameter accepts the event.
package stubs.host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/** Synchronous: publish returns once every listener has been called; a listener's exception is logged. */
public class HostEvents implements EventPublisher {
    private static final Logger logger = Logger.getLogger(HostEvents.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        logger.error("Listener " + method + " failed", ex.getCause() == null ? ex : ex.getCause());
                    }
                }
            }
        }
    }

    public void register(Object listener) {
        // A null listener is accepted here and only fails at the next publish, whereas
        // atlassian-event's publisher rejects a null listener when it is registered.
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
