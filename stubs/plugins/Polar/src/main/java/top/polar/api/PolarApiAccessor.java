/* Stand-in for Polar's API entry, top.polar.api.PolarApiAccessor: access() holds the API while Polar
   is enabled; the API's event repository hands each event Polar fires to the listeners registered
   for its class. */
package top.polar.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class PolarApiAccessor {

    private static final AtomicReference<PolarApi> API = new AtomicReference<>();

    private PolarApiAccessor() {
    }

    /** The holder of the API; empty while Polar is not enabled. */
    public static AtomicReference<PolarApi> access() {
        return API;
    }

    public static class PolarApi {

        private final Events events = new Events();

        public Events events() {
            return events;
        }
    }

    public static class Events {

        private final EventRepository repository = new EventRepository();

        public EventRepository repository() {
            return repository;
        }
    }

    public static class EventRepository {

        private final List<Registration<?>> registrations = new CopyOnWriteArrayList<>();

        public <T> void registerListener(Class<T> eventClass, Listener<T> listener) {
            registrations.add(new Registration<>(eventClass, listener));
        }

        /** Hands the event to each listener registered for its class. */
        public void fire(Object event) {
            for (Registration<?> registration : registrations) registration.offer(event);
        }
    }

    /** Receives the events of the class it was registered for. */
    public interface Listener<T> {

        void handle(T event);
    }

    /** Kept apart from the listener so that the repository never calls its equals or hashCode. */
    private static final class Registration<T> {

        private final Class<T> eventClass;
        private final Listener<T> listener;

        Registration(Class<T> eventClass, Listener<T> listener) {
            this.eventClass = eventClass;
            this.listener = listener;
        }

        void offer(Object event) {
            if (eventClass.isInstance(event)) listener.handle(eventClass.cast(event));
        }
    }
}
