/* Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: a plugin's plugin.yml (name, main,
   version, description, author(s), depend, softdepend, commands, permissions), read with SnakeYAML. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        @SuppressWarnings("unchecked")
        Map<String, Object> yaml = (Map<String, Object>) loaded;
        this.map = yaml;
        for (String key : List.of("name", "main", "version")) {
            if (map.get(key) == null) throw new InvalidDescriptionException(key + " is not defined");
        }
    }

    public String getName() {
        return map.get("name").toString();
    }

    public String getMain() {
        return map.get("main").toString();
    }

    public String getVersion() {
        return map.get("version").toString();
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    public String getDescription() {
        Object description = map.get("description");
        return description == null ? null : description.toString();
    }

    /** "author" first, then the "authors" list. */
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (map.get("author") != null) authors.add(map.get("author").toString());
        authors.addAll(list("authors"));
        return authors;
    }

    public List<String> getDepend() {
        return list("depend");
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    /** Command name to its keys (aliases, description, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return section("commands");
    }

    /** Permission name to its keys (description, default: op, true, false or "not op"). */
    public Map<String, Map<String, Object>> getPermissions() {
        return section("permissions");
    }

    /** A list key; a single value counts as a list of one. */
    List<String> list(String key) {
        Object value = map.get(key);
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> values) {
            for (Object v : values) result.add(String.valueOf(v));
        } else if (value != null) {
            result.add(value.toString());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (map.get(key) instanceof Map<?, ?> entries) {
            entries.forEach((k, v) -> result.put(String.valueOf(k),
                    v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        return result;
    }
}
