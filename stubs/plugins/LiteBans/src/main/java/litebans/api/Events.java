/* Stand-in for LiteBans' litebans.api.Events: listeners told of each entry added or removed. */
package litebans.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Events {

    private static final Events INSTANCE = new Events();

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static Events get() {
        return INSTANCE;
    }

    public void register(Listener listener) {
        listeners.add(listener);
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public void fireEntryAdded(Entry entry) {
        listeners.forEach(l -> l.entryAdded(entry));
    }

    public void fireEntryRemoved(Entry entry) {
        listeners.forEach(l -> l.entryRemoved(entry));
    }

    public abstract static class Listener {

        public void entryAdded(Entry entry) {
        }

        public void entryRemoved(Entry entry) {
        }
    }
}
