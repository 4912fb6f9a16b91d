package org.bukkit;

// Stand-in for the Bukkit API: the server's ban list, kept in memory.
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BanList {
    public enum Type { NAME }
    private final Set<String> banned = new HashSet<>();

    public void addBan(String target, String reason, Date expires, String source) { banned.add(target); }
    public boolean isBanned(String target) { return banned.contains(target); }
    public void pardon(String target) { banned.remove(target); }
}
