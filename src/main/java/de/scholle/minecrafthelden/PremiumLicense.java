package de.scholle.minecrafthelden;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Premium is on only while the licence server accepted the configured key; its answer is the pack key. */
public final class PremiumLicense {
    private static boolean active;
    private static String packKey;
    private PremiumLicense(){}

    public static boolean isActive() { return active; }
    public static String getPackKey() { return packKey; }

    /** Asks the licence server once; with no key no request is sent. */
    public static void check(MinecraftHelden plugin) {
        active = false; packKey = null;
        String key = plugin.getConfig().getString("license.key", "");
        if (key.isBlank()) return;
        String server = plugin.getConfig().getString("license.server", "http://localhost:8090/");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server + "?key=" + URLEncoder.encode(key.trim(), StandardCharsets.UTF_8)).openConnection();
            int code = c.getResponseCode();
            if (code != 200) { plugin.getLogger().warning("Lizenzserver hat den Schl\u00fcssel abgelehnt (HTTP " + code + ") - Premium inaktiv."); return; }
            try (InputStream in = c.getInputStream()) { packKey = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(); }
            active = true;
        } catch (Exception e) {
            plugin.getLogger().warning("Lizenzserver nicht erreichbar - Premium inaktiv: " + e.getMessage());
        }
    }
}
