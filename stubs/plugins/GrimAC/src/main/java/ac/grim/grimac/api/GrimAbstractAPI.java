/* Stand-in for Grim's ac.grim.grimac.api.GrimAbstractAPI: the service other plugins look up. */
package ac.grim.grimac.api;

import ac.grim.grimac.api.event.EventBus;

public interface GrimAbstractAPI {

    EventBus getEventBus();
}
