/* Stand-in for Grim's player (ac.grim.grimac.api.GrimUser): the flagged player. */
package ac.grim.grimac.api;

public class GrimUser {

    private final String name;

    public GrimUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
