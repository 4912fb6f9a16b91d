package org.bukkit.event;

// Stand-in for the Bukkit API: marks a listener method that the plugin manager calls.
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {}
