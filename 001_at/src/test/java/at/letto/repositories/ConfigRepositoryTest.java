/*
 * Checks which configuration value wins for one key that is stored globally, for school s and for
 * user u. getGlobalConfObject returns the school's value for s and falls back to the global value
 * for another school or for no school. get returns u's own value, and v, who has none, gets the
 * school's value.
 */
package at.letto.repositories;

import static at.letto.repositories.TestDb.*;
import static org.junit.jupiter.api.Assertions.*;

import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;

import letto.config.service.ConfigServiceDatabase;

import org.junit.jupiter.api.Test;

class ConfigRepositoryTest {

    static GlobalConfig config(String key, String text, Schule s) {
        GlobalConfig g = new GlobalConfig();
        g.setName(key);
        g.setText(text);
        g.setSchule(s);
        return g;
    }

    @Test
    void benutzerVorSchuleVorGlobalemWert() throws Exception {
        Schule s = schule(), andere = schule();
        User u = user(s, name("u"), true), v = user(s, name("v"), true);
        // A unique key keeps entries left by other runs out of the lookup.
        String key = name("k");
        ConfigUser cu = new ConfigUser(key, "benutzer");
        cu.setUser(u);
        persist(config(key, "global", null), config(key, "schule", s), cu);
        ConfigServiceDatabase conf = new ConfigServiceDatabase(em(), utx());
        assertEquals("schule", conf.getGlobalConfObject(key, s.getId()));
        assertEquals("global", conf.getGlobalConfObject(key, andere.getId()));
        assertEquals("global", conf.getGlobalConfObject(key, null));
        assertEquals("benutzer", conf.get(key, u.getId()));
        assertEquals("schule", conf.get(key, v.getId()));
    }
}
