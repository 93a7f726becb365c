/*
 * Checks LicenceStudent with a plain user. Buying is expected to yield no key, and loading the
 * licence is expected to drop subscriptions whose end lies in the past.
 */
package letto.login;

import static org.junit.jupiter.api.Assertions.*;

import daten.database.LehrerKlasse;
import daten.database.Subscription;
import daten.database.User;

import java.util.Date;

import org.junit.jupiter.api.Test;

class LicenceStudentTest {

	private static Subscription abo(Date bis) {
		Subscription s = new Subscription();
		s.setBis(bis);
		return s;
	}

	/** Kurskauf wie in Register.buy: ohne Lizenzserver kein Schlüssel; beim Login fallen abgelaufene Abos weg */
	@Test
	void noKeyWithoutLicenceServerAndExpiredSubscriptionsRemoved() {
		User u = new User();
		assertNull(LicenceStudent.payLicence(u, new LehrerKlasse(), 10, 30));
		Subscription alt = abo(new Date(System.currentTimeMillis() - 60_000));
		Subscription aktuell = abo(new Date(System.currentTimeMillis() + 3_600_000));
		// This subscription has no end date and is expected to stay.
		Subscription offen = abo(null);
		u.getSubscription().add(alt);
		u.getSubscription().add(aktuell);
		u.getSubscription().add(offen);
		LicenceStudent.loadLicence(null, u, null);
		// Only the subscription that ended a minute ago is removed; the one ending in an hour
		// stays.
		assertEquals(2, u.getSubscription().size());
		assertFalse(u.getSubscription().contains(alt));
	}
}
