/*
 * Checks the lookup order for a property: a value from the file under LETTO_BASE beats the map
 * passed to the constructor, which beats the built-in default. It also checks that a value written
 * with setPropertyString reaches the file, so that a fresh instance reads it.
 */
package at.letto.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeTToPropertiesTest {

    @TempDir
    Path base;

    @AfterEach
    void zurueck() {
        // LETTO_BASE is a JVM-wide system property; clearing it keeps later tests away from this
        // temporary directory.
        System.clearProperty("LETTO_BASE");
    }

    @Test
    void dateiVorDatenbankVorStandardwert() throws Exception {
        System.setProperty("LETTO_BASE", base.toString());
        Files.writeString(base.resolve(LeTToProperties.FILENAME), "school = datei\nlocal=no\n");
        LeTToProperties p = new LeTToProperties(Map.of("school", "db", "servername", "srv"));
        assertEquals("datei", p.propertyString("school"));
        assertEquals("srv", p.propertyString("servername"));
        assertEquals(base.toString().replace('\\', '/') + "/tmp/", p.propertyString("TempPath"));
        assertEquals(false, p.propertyBoolean("local"));
        assertNull(p.propertyString("lizenz"));

        p.setPropertyString("maximaPath", "/opt/maxima");
        LeTToProperties neu = new LeTToProperties(null);
        assertEquals("/opt/maxima", neu.propertyString("maximaPath"));
        assertEquals("datei", neu.propertyString("school"));
    }
}
