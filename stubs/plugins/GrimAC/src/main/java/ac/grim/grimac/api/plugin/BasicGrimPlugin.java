/* Stand-in for Grim's ac.grim.grimac.api.plugin.BasicGrimPlugin: describes the plugin that
   registers listeners on Grim's event bus. */
package ac.grim.grimac.api.plugin;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

public class BasicGrimPlugin {

    private final Logger logger;
    private final File dataFolder;
    private final String version;
    private final String description;
    private final List<String> authors;

    public BasicGrimPlugin(Logger logger, File dataFolder, String version, String description, List<String> authors) {
        this.logger = logger;
        this.dataFolder = dataFolder;
        this.version = version;
        this.description = description;
        this.authors = authors;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return authors;
    }
}
