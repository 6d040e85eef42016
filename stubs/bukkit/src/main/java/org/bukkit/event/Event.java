/* Stand-in for Bukkit's org.bukkit.event.Event, written from the project's calls: the base of every
   event; each concrete event keeps its listeners in its own static HandlerList. */
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    /** An async event is fired off the server's main thread (chat, as on a real server). */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public abstract HandlerList getHandlers();
}
