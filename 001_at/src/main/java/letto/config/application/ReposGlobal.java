/*
 * Builds, once per EntityManager and transaction pair, the four repositories the application
 * reaches through ConfigApplication.repos.
 */
package letto.config.application;

import at.letto.beurteilung.repository.BeurteilungsRepository;
import at.letto.repositories.UserRepository;
import at.letto.testquestion.repository.TestDetailRepository;
import at.letto.testquestion.repository.TestsRepository;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Repositories, die von der ganzen Anwendung über ConfigApplication.repos verwendet werden */
public class ReposGlobal {

	public final BeurteilungsRepository beurteilungsRepository;
	public final TestDetailRepository tdRepository;
	public final TestsRepository testsRepository;
	public final UserRepository userRepository;

	/**
	 * Every repository gets the same em and utx, so they all work in the same persistence context
	 * and transaction.
	 */
	public ReposGlobal(EntityManager em, UserTransaction utx) {
		beurteilungsRepository = new BeurteilungsRepository(em, utx);
		tdRepository = new TestDetailRepository(em, utx);
		testsRepository = new TestsRepository(em, utx);
		userRepository = new UserRepository(em, utx);
	}
}
