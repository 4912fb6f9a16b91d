package org.bukkit;

// Stand-in for the Bukkit API: the server's state (online players, name ban list, plugin manager).
import java.util.ArrayList;
import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static final BanList NAME_BANS = new BanList();
    private static final Collection<Player> ONLINE = new ArrayList<>();
    private static final PluginManager PLUGINS = new PluginManager();
    private Bukkit() {}

    public static BanList getBanList(BanList.Type type) { return NAME_BANS; }
    public static Collection<Player> getOnlinePlayers() { return ONLINE; }
    public static PluginManager getPluginManager() { return PLUGINS; }
}
