/* Stand-in for Grim's ac.grim.grimac.api.AbstractCheck: the failed check, with its violations. */
package ac.grim.grimac.api;

/**
 * A plain class here; in Grim, AbstractCheck is an interface that checks implement.
 */
public class AbstractCheck {

    private final String checkName;
    private final double violations;
    private final boolean experimental;

    public AbstractCheck(String checkName, double violations, boolean experimental) {
        this.checkName = checkName;
        this.violations = violations;
        this.experimental = experimental;
    }

    public String getCheckName() {
        return checkName;
    }

    public double getViolations() {
        return violations;
    }

    public boolean isExperimental() {
        return experimental;
    }
}
