/*
 * Exercises BanHelper against the stubbed global name ban list: a banned name reports true, an
 * unknown or null name reports false, unban(null) changes nothing, and unban on the name clears
 * the ban.
 */
package bans;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class BanHelperTest {
    @Test void reportsAndClearsNameBans() {
        Bukkit.getBanList(BanList.Type.NAME).addBan("Griefer", "Test", null, "Konsole");
        assertTrue(BanHelper.isBanned("Griefer"));
        assertFalse(BanHelper.isBanned("Alex"));
        assertFalse(BanHelper.isBanned(null));
        BanHelper.unban(null);
        assertTrue(BanHelper.isBanned("Griefer"));
        BanHelper.unban("Griefer");
        assertFalse(BanHelper.isBanned("Griefer"));
    }
}
