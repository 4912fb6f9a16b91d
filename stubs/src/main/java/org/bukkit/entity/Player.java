package org.bukkit.entity;

// Stand-in for the Bukkit API: a player keeps and prints the resource pack a client would be sent.
import java.util.HexFormat;

public class Player {
    private final String name;
    public String packUrl;
    public byte[] packHash;

    public Player(String name) { this.name = name; }
    public String getName() { return name; }

    public void setResourcePack(String url, byte[] hash, String prompt) {
        packUrl = url; packHash = hash;
        System.out.println("[Client] " + name + " <- " + url + " SHA-1 " + HexFormat.of().formatHex(hash));
    }
}
