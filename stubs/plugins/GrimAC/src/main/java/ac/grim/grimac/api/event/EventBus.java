/* Stand-in for Grim's event bus: a plugin registers an object's @GrimEventHandler methods, and
   unregisters them again; a posted event reaches each method whose parameter it fits. */
package ac.grim.grimac.api.event;

import ac.grim.grimac.api.plugin.BasicGrimPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class EventBus {

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public void registerAnnotatedListeners(BasicGrimPlugin plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(GrimEventHandler.class) && method.getParameterCount() == 1) {
                registrations.add(new Registration(plugin, listener, method));
            }
        }
    }

    public void unregisterListeners(BasicGrimPlugin plugin, Object listener) {
        registrations.removeIf(r -> r.plugin() == plugin && r.listener() == listener);
    }

    /** How many listener methods are registered, of all plugins. */
    public int size() {
        return registrations.size();
    }

    public void post(Object event) {
        for (Registration r : registrations) {
            if (!r.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                r.plugin().getLogger().log(Level.SEVERE, "Grim event listener failed", e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    private record Registration(BasicGrimPlugin plugin, Object listener, Method method) {
    }
}
