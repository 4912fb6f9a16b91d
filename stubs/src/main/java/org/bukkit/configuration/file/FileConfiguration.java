/*
 * Unlike Bukkit's FileConfiguration, this stub keeps no defaults section and always splits paths
 * on a dot.
 */
package org.bukkit.configuration.file;

// Stand-in for the Bukkit API: a YAML config read and written by dotted paths into nested sections.
import java.util.LinkedHashMap;
import java.util.Map;

public class FileConfiguration {
    private final Map<String, Object> root;

    public FileConfiguration(Map<String, Object> root) { this.root = root == null ? new LinkedHashMap<>() : root; }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> m ? m.get(key) : null;
        return node;
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public String getString(String path, String def) { Object v = get(path); return v == null ? def : v.toString(); }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) node = (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        node.put(keys[keys.length - 1], value);
    }
}
