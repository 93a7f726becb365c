package at.letto.lettoserver.licenseservice.impl;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.config.LeTToProperties;
import at.letto.lettolicense.dto.LicenseState;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;

import daten.database.Schule;

import java.io.File;
import java.util.Map;

import letto.config.application.ConfigApplication;
import letto.login.LicenceConfig;

import org.junit.jupiter.api.Test;

class BaseLizenzCheckTest {

	/** Lizenzprüfung wie in LicenceConfig.licenseCheck, der Lizenzserver zeigt auf diesen Rechner */
	@Test
	void licenceCheckIsRefused() {
		LeTToProperties alt = ConfigApplication.leTToProperties;
		// setProperty returns the previous value, which is kept in base so that finally can
		// restore it.
		String base = System.setProperty("LETTO_BASE", new File(System.getProperty("java.io.tmpdir"), "letto-licence-test").getPath());
		try {
			ConfigApplication.leTToProperties = new LeTToProperties(Map.of("license_server", "http://127.0.0.1:9"));
			Schule schule = new Schule();
			schule.setName("HTL Test");
			// Both an empty key and a made-up key must be refused, rather than answered with a
			// connection error, OK or updated, and the key must come back unchanged.
			for (String key : new String[]{"", "SCHULE-1234"}) {
				LizenzCheckSchuleDTO r = new BaseLizenzCheck("restkey").lizenzCheckSchule(key, 1, 500, 40);
				assertNotEquals(LicenseState.connectionerror, r.getResult());
				assertNotEquals(LicenseState.OK, r.getResult());
				assertNotEquals(LicenseState.updated, r.getResult());
				assertEquals(key, r.getLicense());
				// checkLicence must not report OK for either server name.
				for (String server : new String[]{"localhost", ""})
					assertNotEquals(LicenseState.OK, LicenceConfig.checkLicence(r.getLicense(), server, "letto", schule, 1, 0, null));
			}
		} finally {
			ConfigApplication.leTToProperties = alt;
			// If LETTO_BASE was unset before the test, it is cleared again; otherwise its old
			// value is put back.
			if (base == null) System.clearProperty("LETTO_BASE"); else System.setProperty("LETTO_BASE", base);
		}
	}
}
