package server;

// Stand-in for the Minecraft server: loads the plug-in named in plugin.yml, enables it and reads console lines.
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StubServer {
    private StubServer() {}

    public static JavaPlugin load() throws Exception {
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            String main = (String) new Yaml().<Map<String, Object>>load(in).get("main");
            return (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        }
    }

    public static Player join(String name) throws ReflectiveOperationException {
        Player player = new Player(name);
        Bukkit.getOnlinePlayers().add(player);
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Console: "join NAME" puts a player online; "stop" or the end of input disables the plug-in. */
    public static void main(String[] args) throws Exception {
        JavaPlugin plugin = load();
        Bukkit.getPluginManager().enablePlugin(plugin);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); )
            if (line.startsWith("join ")) join(line.substring(5).trim());
        Bukkit.getPluginManager().disablePlugin(plugin);
    }
}
