/*
 * Plug-in entry point: enabling writes the default config before the licence check reads it, then
 * starts the texture pack forcer; disabling stops the forcer if it was created.
 */
package de.scholle.minecrafthelden;

import org.bukkit.plugin.java.JavaPlugin;

import texturepack.TexturePackForcer;

public final class MinecraftHelden extends JavaPlugin {
    private TexturePackForcer texturePackForcer;

    @Override public void onEnable() {
        saveDefaultConfig();
        PremiumLicense.check(this);
        texturePackForcer = new TexturePackForcer(this);
        texturePackForcer.start();
    }

    @Override public void onDisable() { if (texturePackForcer != null) texturePackForcer.stop(); }
}
