/* Stand-in for Grim's ac.grim.grimac.api.plugin.BasicGrimPlugin: describes the plugin that
   registers listeners on Grim's event bus. */
package ac.grim.grimac.api.plugin;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

public class BasicGrimPlugin {

    private final Logger logger;

    /** Only the logger is kept: a failing listener is logged there. */
    public BasicGrimPlugin(Logger logger, File dataFolder, String version, String description, List<String> authors) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }
}
