/* Stand-in for Grim's ac.grim.grimac.api.event.events.FlagEvent: a player failed a check. */
package ac.grim.grimac.api.event.events;

import ac.grim.grimac.api.AbstractCheck;
import ac.grim.grimac.api.GrimUser;

public class FlagEvent {

    private final GrimUser user;
    private final AbstractCheck check;
    private final String verbose;

    public FlagEvent(GrimUser user, AbstractCheck check, String verbose) {
        this.user = user;
        this.check = check;
        this.verbose = verbose;
    }

    public GrimUser getUser() {
        return user;
    }

    public AbstractCheck getCheck() {
        return check;
    }

    public String getVerbose() {
        return verbose;
    }
}
