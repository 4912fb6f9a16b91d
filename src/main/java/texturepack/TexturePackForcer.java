/*
 * Picks one texture pack at startup, serves it from a built-in HTTP server and pushes it to
 * players. start() reads port and host from config and chooses the pack through selectActivePack.
 * That choice is the premium pack decrypted from the jar when the license is active, else a
 * configured custom zip, else the bundled default copied into the data folder. It then starts the
 * server and, when force-on-join is set, sends the pack to online players and registers for join
 * events. The activePack field is shared by the join handler and the HTTP handler, and the server
 * answers only requests whose last path segment equals that file's name.
 */
package texturepack;

import com.sun.net.httpserver.HttpServer;

import de.scholle.minecrafthelden.MinecraftHelden;
import de.scholle.minecrafthelden.PremiumLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class TexturePackForcer implements Listener {
    private static final String PREMIUM_PACK_FILE = "premium-texturepack.zip";
    /**
     * The encrypted form shipped inside the jar; it is decrypted at startup into PREMIUM_PACK_FILE
     * in the data folder.
     */
    private static final String PREMIUM_PACK_RESOURCE = "premium-texturepack.enc";

    private final MinecraftHelden plugin;
    /**
     * Stays null until startHttpServer succeeds, which is why stop() checks it.
     */
    private HttpServer server;
    private int port;
    private String host;
    /**
     * Set in start and possibly replaced in sendPackTo; its file name is both the download URL
     * path and the only name the HTTP handler will serve.
     */
    private File activePack;

    public TexturePackForcer(MinecraftHelden plugin) { this.plugin = plugin; }

    public void start() {
        this.port = plugin.getConfig().getInt("texturepack.port", 8080);
        this.host = plugin.getConfig().getString("texturepack.host", "localhost");
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();

        // Any failure here, including no usable pack or a busy port, is logged and disables the
        // whole plugin.
        try {
            activePack = selectActivePack();
            if (activePack == null || !activePack.exists()) {
                throw new IllegalStateException("Kein aktives Texturepack verf\u00fcgbar");
            }
            // Writing the chosen name back into the loaded config makes later getDefaultPackName
            // and getCustomPack calls resolve to this same file name.
            plugin.getConfig().set("texturepack.default-pack", activePack.getName());
            // The server must be running before packs are sent, since clients fetch the URL right
            // after setResourcePack.
            startHttpServer();
            if (plugin.getConfig().getBoolean("texturepack.force-on-join", true)) {
                Bukkit.getOnlinePlayers().forEach(this::sendPackTo);
                Bukkit.getPluginManager().registerEvents(this, plugin);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("TexturePackForce konnte nicht gestartet werden: " + e.getMessage());
            Bukkit.getPluginManager().disablePlugin(plugin);
        }
    }

    public void stop() { if (server != null) server.stop(0); }

    /**
     * Preference order is premium, then custom, then basic, each fallback logged. Premium is used
     * only when the license is active and decryption yields an existing file. The asset check only
     * logs and never rejects the pack.
     */
    private File selectActivePack() throws IOException {
        if (PremiumLicense.isActive()) {
            File premium = loadPremiumPack();
            if (premium != null && premium.exists()) {
                checkPremiumAssets(premium);
                plugin.getLogger().info("Premium aktiv (dauerhaft) - Texturepack-Austausch wird ausgef\u00fchrt.");
                plugin.getLogger().info("Aktives Texturepack beim Start: " + premium.getName());
                return premium;
            }
            plugin.getLogger().warning("Premium Texturepack nicht verf\u00fcgbar \u2013 fallback auf Basic");
        }
        if (plugin.getConfig().getBoolean("texturepack.changedefaultpack")) {
            File custom = getCustomPack();
            if (custom.exists()) {
                plugin.getLogger().info("Aktives Texturepack beim Start: " + custom.getName());
                return custom;
            }
            plugin.getLogger().warning("Custom Texturepack nicht gefunden \u2013 fallback auf Basic");
        }
        File basic = installDefaultPack();
        plugin.getLogger().info("Aktives Texturepack beim Start: " + basic.getName());
        return basic;
    }

    /**
     * Copies the bundled texturepack.zip under the configured default-pack name, overwriting any
     * file of that name; a missing resource throws, which makes start disable the plugin.
     */
    private File installDefaultPack() throws IOException {
        File packFile = new File(plugin.getDataFolder(), getDefaultPackName());
        copyResource("texturepack.zip", packFile, true);
        return packFile;
    }

    /**
     * Returns null instead of throwing on a missing key, missing resource or decryption failure,
     * so selectActivePack can fall back. The trimmed Base64 key must decode to 16, 24 or 32 bytes
     * or cipher init throws into the catch below.
     */
    private File loadPremiumPack() {
        String key = PremiumLicense.getPackKey();
        if (key == null || key.isEmpty()) {
            plugin.getLogger().warning("Kein Pack-Schluessel vom Lizenzserver erhalten - Premium-Texturepack nicht verf\u00fcgbar.");
            return null;
        }
        File target = new File(plugin.getDataFolder(), PREMIUM_PACK_FILE);
        try (var in = plugin.getResource(PREMIUM_PACK_RESOURCE)) {
            if (in == null) { plugin.getLogger().warning("premium-texturepack.enc fehlt in der JAR."); return null; }
            byte[] enc = in.readAllBytes();
            byte[] dec = decrypt(enc, Base64.getDecoder().decode(key.trim()));
            // Overwrites the previously decrypted file on every start.
            Files.write(target.toPath(), dec);
            return target;
        } catch (Exception e) {
            plugin.getLogger().warning("Premium-Texturepack konnte nicht entschl\u00fcsselt werden: " + e.getMessage());
            return null;
        }
    }

    // Layout: 12-byte GCM nonce followed by ciphertext and tag
    private static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        // For input shorter than 12 bytes the body copy below throws IllegalArgumentException,
        // which loadPremiumPack catches and turns into null.
        byte[] iv = Arrays.copyOfRange(data, 0, 12);
        byte[] body = Arrays.copyOfRange(data, 12, data.length);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, doFinal throws if the key is wrong or the data was altered, so no
        // output file is written in that case.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c.doFinal(body);
    }

    /**
     * Only reports missing entries; the pack is used either way.
     */
    private void checkPremiumAssets(File pack) {
        final List<String> required = List.of(
                "pack.mcmeta",
                "assets/minecraft/items/spectral_arrow.json", "assets/minecraft/items/leather.json",
                "assets/minecraft/models/item/spectral_arrow.json", "assets/minecraft/models/item/leather.json",
                "assets/minecraft/models/item/backpack.json", "assets/minecraft/models/item/grabling_hook.json",
                "assets/minecraft/textures/item/backpack.png", "assets/minecraft/textures/item/hook_standby.png"
        );
        try (ZipFile zf = new ZipFile(pack)) {
            Set<String> names = new HashSet<>();
            var en = zf.entries();
            while (en.hasMoreElements()) names.add(en.nextElement().getName());
            List<String> missing = new ArrayList<>();
            for (String r : required) if (!names.contains(r)) missing.add(r);
            if (missing.isEmpty()) {
                plugin.getLogger().info("Premium-Pack-Check OK: alle ben\u00f6tigten Hook/Backpack Assets vorhanden.");
            } else {
                plugin.getLogger().warning("Premium-Pack-Check FEHLT: " + String.join(", ", missing));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Premium-Pack-Check fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * A blank or missing setting falls back to texturepack.zip; otherwise surrounding whitespace
     * is removed.
     */
    private String getDefaultPackName() {
        String configured = plugin.getConfig().getString("texturepack.default-pack", "texturepack.zip");
        if (configured == null || configured.isBlank()) return "texturepack.zip";
        return configured.trim();
    }

    /**
     * With required false, a missing resource is skipped silently and the target is left
     * untouched.
     */
    private void copyResource(String resourceName, File target, boolean required) throws IOException {
        try (InputStream res = plugin.getResource(resourceName)) {
            if (res == null) { if (required) throw new IllegalStateException(resourceName + " fehlt im Resource-Folder"); return; }
            Files.copy(res, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private File getCustomPack() {
        // Reads the same key as getDefaultPackName but defaults to custom.zip and does not trim
        // the value.
        String name = plugin.getConfig().getString("texturepack.default-pack", "custom.zip");
        return new File(plugin.getDataFolder(), name);
    }

    @EventHandler public void onJoin(PlayerJoinEvent e) { sendPackTo(e.getPlayer()); }

    private void sendPackTo(Player p) {
        try {
            File pack = activePack;
            // Reselects, and for the basic pack reinstalls, when the file was deleted after start.
            if (pack == null || !pack.exists()) { pack = selectActivePack(); activePack = pack; }
            // The hash is recomputed on every send so it always matches the file's current
            // contents, letting the client verify its download.
            byte[] sha1 = computeSha1(pack);
            String url = "http://" + host + ":" + port + "/" + pack.getName();
            p.setResourcePack(url, sha1, "Texturepack wird geladen\u2026");
            plugin.getLogger().info("Texturepack gesetzt f\u00fcr " + p.getName() + ": " + pack.getName());
        }
        catch (Exception e) { plugin.getLogger().warning("Texturepack konnte nicht gesetzt werden: " + e.getMessage()); }
    }

    private void startHttpServer() throws IOException {
        // Binds on all interfaces at the configured port; host is only used to build URLs, and a
        // backlog of 0 leaves the system default.
        try { server = HttpServer.create(new InetSocketAddress(port), 0); }
        catch (BindException e) { plugin.getLogger().severe("Port " + port + " ist bereits belegt"); throw e; }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the last segment counts, so "/x/y/texturepack.zip" is treated as
            // "texturepack.zip".
            String requested = Paths.get(path).getFileName().toString();
            File pack = activePack;
            if (pack == null || !pack.getName().equals(requested)) { exchange.sendResponseHeaders(404, -1); return; }
            // The file is looked up in the data folder by the requested name, which matches
            // activePack since every selected pack lives there.
            File packFile = new File(plugin.getDataFolder(), requested);
            if (!packFile.exists()) { exchange.sendResponseHeaders(404, -1); return; }
            // The length is known up front so the response carries a fixed Content-Length; the 404
            // replies use -1 to send no body.
            exchange.sendResponseHeaders(200, packFile.length());
            try (OutputStream out = exchange.getResponseBody(); FileInputStream in = new FileInputStream(packFile)) {
                in.transferTo(out);
            }
        });
        server.start();
    }

    /**
     * Reads in 8 KB chunks so the pack is never held in memory whole.
     */
    private static byte[] computeSha1(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) != -1) md.update(buffer, 0, read);
        }
        return md.digest();
    }
}
