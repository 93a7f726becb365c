package letto.config.application;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/**
 * Datenbank-Anpassungen der Beurteilungen für die Datenbankversionen 13 bis 15.
 * InitDB legt keine Beurteilungen an und ConfigHandler legt sie bereits in der aktuellen Form an,
 * daher ist hier nichts umzustellen.
 */
public class UpdateBewertung {

	/**
	 * Makes no changes, as the class comment states; the same holds for doUpdate14 and doUpdate15.
	 */
	public static void doUpdate(EntityManager em, UserTransaction utx) {
	}

	public static void doUpdate14(EntityManager em, UserTransaction utx) {
	}

	public static void doUpdate15(EntityManager em, UserTransaction utx) {
	}
}
