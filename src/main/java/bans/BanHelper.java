/*
 * Wraps the server's name-based ban list so callers can check or lift a player ban, treating a
 * null name as not banned.
 */
package bans;

import org.bukkit.BanList;
import org.bukkit.Bukkit;

public final class BanHelper {
    private BanHelper(){}

    public static boolean isBanned(String name) {
        return name != null && Bukkit.getBanList(BanList.Type.NAME).isBanned(name);
    }

    public static void unban(String name) {
        if (name == null) return;
        Bukkit.getBanList(BanList.Type.NAME).pardon(name);
    }
}
