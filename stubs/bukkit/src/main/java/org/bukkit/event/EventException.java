/* Stand-in for Bukkit's org.bukkit.event.EventException: a listener's failure, logged by the
   server without stopping the other listeners. */
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
