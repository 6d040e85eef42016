/* Stand-in for Polar's top.polar.api.user.event.DetectionAlertEvent: a check of Polar's detected a
   player. */
package top.polar.api.user.event;

import java.util.UUID;

public record DetectionAlertEvent(User user, Check check) {

    public record User(String username, UUID uuid) {
    }

    public record Check(Type type) {
    }

    public record Type(String name) {
    }
}
