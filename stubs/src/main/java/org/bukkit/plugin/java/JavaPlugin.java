package org.bukkit.plugin.java;

// Stand-in for the Bukkit API: a plug-in's life cycle, data folder, config and jar resources.
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private final String name;
    private boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        try (InputStream in = getResource("plugin.yml")) { name = (String) new Yaml().<Map<String, Object>>load(in).get("name"); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void onEnable() {}
    public void onDisable() {}
    public final boolean isEnabled() { return enabled; }

    /** Called by the plugin manager; runs onEnable or onDisable once per change. */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    public File getDataFolder() { return new File("plugins", name); }
    public Logger getLogger() { return Logger.getLogger(name); }
    public InputStream getResource(String file) { return getClass().getClassLoader().getResourceAsStream(file); }

    public FileConfiguration getConfig() {
        // A missing or unreadable config.yml gives an empty config in this stub; Bukkit's
        // getConfig also sets the jar's config.yml as defaults, which this stub never does.
        if (config == null) {
            try (InputStream in = new FileInputStream(new File(getDataFolder(), "config.yml"))) { config = new FileConfiguration(new Yaml().load(in)); }
            catch (IOException e) { config = new FileConfiguration(null); }
        }
        return config;
    }

    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) { getDataFolder().mkdirs(); Files.copy(in, file.toPath()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
