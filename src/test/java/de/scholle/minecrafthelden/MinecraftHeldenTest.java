/*
 * Integration tests that load the plug-in through the stub server and check the texture pack it
 * serves over HTTP and sends to online players. Each test starts from an emptied data folder, a
 * port that was free a moment earlier and Alex as the only online player, and tearDown disables
 * whatever plug-in the test enabled. The cases cover the bundled pack, a custom pack and its
 * fallback, a busy port, a refused licence and the private pack decryption.
 */
package de.scholle.minecrafthelden;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Comparator;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import server.LicenseServerStub;
import server.StubServer;
import texturepack.TexturePackForcer;

/** Runs in target/test-run, where the plug-in's data folder is plugins/MinecraftHelden. */
class MinecraftHeldenTest {
    private static final File DATA = new File("plugins/MinecraftHelden");
    private JavaPlugin plugin;
    private int port;
    private final Player alex = new Player("Alex");

    @BeforeEach void setUp() throws IOException {
        // Deletes in reverse walk order so files go before their folders, because File.delete
        // fails on a folder that still has entries.
        if (DATA.exists()) try (var files = Files.walk(DATA.toPath())) { files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        DATA.mkdirs();
        // Binding port 0 lets the operating system pick a free port, and closing it right away
        // leaves that port for the plug-in to bind.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The online list is static and outlives each test, so it is reset to just Alex; Steve
        // from an earlier test would otherwise still get packs.
        Bukkit.getOnlinePlayers().clear();
        Bukkit.getOnlinePlayers().add(alex);
    }

    /**
     * Disabling runs onDisable, which stops the pack forcer and frees the port; setEnabled ignores
     * it if the test already disabled the plug-in.
     */
    @AfterEach void tearDown() { if (plugin != null) Bukkit.getPluginManager().disablePlugin(plugin); }

    /** Writes the config with the free port in place of %d and enables the plug-in as the server does. */
    private JavaPlugin enable(String config) throws Exception {
        // Written before the plug-in loads, so saveDefaultConfig keeps this file and the first
        // getConfig reads it; with port 50123, "port: %d" becomes "port: 50123".
        Files.writeString(new File(DATA, "config.yml").toPath(), config.formatted(port));
        plugin = StubServer.load();
        Bukkit.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    private static HttpResponse<byte[]> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static byte[] sha1(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-1").digest(data); }

    /**
     * The pack shipped as a classpath resource, read fresh on each call to compare against what is
     * copied and served.
     */
    private byte[] bundledPack() throws IOException { try (var in = plugin.getResource("texturepack.zip")) { return in.readAllBytes(); } }

    @Test void servesBasicPackAndSendsItToPlayers() throws Exception {
        enable("texturepack: {port: %d}");
        String url = "http://localhost:" + port + "/texturepack.zip";
        byte[] pack = Files.readAllBytes(new File(DATA, "texturepack.zip").toPath());
        assertArrayEquals(bundledPack(), pack);
        Player steve = StubServer.join("Steve");
        // Alex was online at enable time while Steve arrives through the join event, so both paths
        // must give the same URL and SHA-1.
        for (Player p : new Player[] {alex, steve}) {
            assertEquals(url, p.packUrl);
            assertArrayEquals(sha1(pack), p.packHash);
        }
        assertArrayEquals(pack, get(url).body());
        // Only the pack's own path is served; any other path answers 404.
        assertEquals(404, get("http://localhost:" + port + "/other.zip").statusCode());
        Bukkit.getPluginManager().disablePlugin(plugin);
        // Once disabled nothing listens on the port, so the connection itself fails.
        assertThrows(IOException.class, () -> get(url));
    }

    @Test void customPackWhenPresentElseBasic() throws Exception {
        byte[] custom = "custom pack".getBytes();
        Files.write(new File(DATA, "custom.zip").toPath(), custom);
        // Inline YAML flow map; the test expects changedefaultpack with default-pack to make the
        // forcer serve custom.zip from the data folder.
        String config = "texturepack: {port: %d, changedefaultpack: true, default-pack: custom.zip}";
        enable(config);
        assertEquals("http://localhost:" + port + "/custom.zip", alex.packUrl);
        assertArrayEquals(custom, get(alex.packUrl).body());
        assertArrayEquals(sha1(custom), alex.packHash);

        // A fresh plug-in instance is loaded below, so its config is read again; with custom.zip
        // gone, the same config must fall back to the bundled pack at whatever URL Alex receives.
        Bukkit.getPluginManager().disablePlugin(plugin);
        Files.delete(new File(DATA, "custom.zip").toPath());
        enable(config);
        assertArrayEquals(bundledPack(), get(alex.packUrl).body());
        assertArrayEquals(sha1(bundledPack()), alex.packHash);
    }

    @Test void portInUseDisablesPlugin() throws Exception {
        // Holding the port open makes the forcer's bind fail, and the plug-in is expected to end
        // up disabled.
        try (ServerSocket taken = new ServerSocket(port)) {
            assertFalse(enable("texturepack: {port: %d}").isEnabled());
        }
    }

    @Test void refusedLicenceLeavesPremiumOffAndServesBasicPack() throws Exception {
        HttpServer licence = LicenseServerStub.start(0);
        try {
            // LicenseServerStub answers 403 to every request, so PremiumLicense.check takes the
            // non-200 branch and leaves premium off.
            enable("texturepack: {port: %d}\nlicense: {key: some-key, server: 'http://localhost:" + licence.getAddress().getPort() + "/'}");
            assertFalse(PremiumLicense.isActive());
            assertArrayEquals(bundledPack(), get(alex.packUrl).body());
        } finally { licence.stop(0); }
    }

    @Test void decryptOpensOnlyWithItsKey() throws Exception {
        SecureRandom random = new SecureRandom();
        // The data buffer holds a 12-byte IV, 5 bytes of ciphertext for "pack!" and a 16-byte GCM
        // tag, 33 bytes in all.
        byte[] key = new byte[32], other = new byte[32], data = new byte[12 + 5 + 16], plain = "pack!".getBytes();
        random.nextBytes(key); random.nextBytes(other); random.nextBytes(data);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 random bytes of data serve as the IV, and the 128-bit tag length matches
        // the 16 trailing bytes.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        // Encrypts straight into data from offset 12, overwriting the random tail with ciphertext
        // plus tag, so data holds exactly the IV-prefixed form decrypt reads.
        c.doFinal(plain, 0, plain.length, data, 12);
        // The method is not public and is called with a null receiver, so it must be static.
        Method decrypt = TexturePackForcer.class.getDeclaredMethod("decrypt", byte[].class, byte[].class);
        decrypt.setAccessible(true);
        assertArrayEquals(plain, (byte[]) decrypt.invoke(null, data, key));
        // With the wrong key the GCM tag check fails, and reflection wraps that exception in
        // InvocationTargetException.
        assertThrows(InvocationTargetException.class, () -> decrypt.invoke(null, data, other));
    }
}
