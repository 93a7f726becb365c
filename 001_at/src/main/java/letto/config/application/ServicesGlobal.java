/*
 * Creates the five services the application reaches through ConfigApplication.services, all from
 * one EntityManager and transaction.
 */
package letto.config.application;

import at.letto.beurteilung.service.BeurteilungConfigServiceDatabase;
import at.letto.beurteilung.service.BeurteilungService;
import at.letto.testquestion.service.TestDetailServiceDatabase;
import at.letto.testquestion.service.TestsService;
import at.letto.testquestion.service.TestsServiceDatabase;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Services, die von der ganzen Anwendung über ConfigApplication.services verwendet werden */
public class ServicesGlobal {

	public final BeurteilungConfigServiceDatabase beurteilungConfigServiceDatabase;
	public final BeurteilungService beurteilungService;
	public final TestDetailServiceDatabase tdService;
	public final TestsService testsService;
	public final TestsServiceDatabase testsServiceDatabase;

	/**
	 * All services share the given em and utx, so work done through them runs in the same
	 * persistence context and transaction.
	 */
	public ServicesGlobal(EntityManager em, UserTransaction utx) {
		beurteilungConfigServiceDatabase = new BeurteilungConfigServiceDatabase(em, utx);
		beurteilungService = new BeurteilungService(em, utx);
		tdService = new TestDetailServiceDatabase(em, utx);
		testsService = new TestsService(em, utx);
		testsServiceDatabase = new TestsServiceDatabase(em, utx);
	}
}
