/*
 * Application-wide holder of one RegistrationCache shared by all sessions. Its timer calls
 * clearCache every hour, the first run one hour after start. addUserRegistration returns the key
 * Register later uses for lookup.
 */
package letto.login.register;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;

import lombok.Data;

@Named("regcache")
@ApplicationScoped
@Data
public class RegisterCache implements Serializable {
	
	private RegistrationCache cache = new RegistrationCache();
	
	@PostConstruct
	public void init() {
		Timer t=new Timer();
		// jede Stunde den Cache säubern
		long delay=3600000;
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				cache.clearCache();
				
			}
		}, delay, delay);
	}
	
	public String addUserRegistration(String mailAdress, String vorname, String nachname, String kursKey,String pwd) {
		return cache.addUserRegistration(mailAdress, vorname, nachname, kursKey, pwd);
	}
	
}
