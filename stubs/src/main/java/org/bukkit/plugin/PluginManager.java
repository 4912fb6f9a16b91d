package org.bukkit.plugin;

// Stand-in for the Bukkit API: enables and disables plug-ins and calls their event handlers.
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.put(listener, plugin); }
    public void enablePlugin(JavaPlugin plugin) { plugin.setEnabled(true); }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        listeners.values().removeIf(p -> p == plugin);
    }

    /**
     * A handler's exception escapes this stub wrapped and ends the loop, unlike Bukkit, which logs
     * it and goes on.
     */
    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Listener l : List.copyOf(listeners.keySet()))
            for (Method m : l.getClass().getMethods())
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) m.invoke(l, event);
    }
}
