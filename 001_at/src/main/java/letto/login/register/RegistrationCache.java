package letto.login.register;

import lombok.Data;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * <p>
 *  Datenbank ohne Datenbank
 *  Nimmt alle Registrierungen auf, die noch nicht bestätigt worden sind
 * </p>
 * 
 */
@Data
public class RegistrationCache {
    
    private static final SecureRandom RANDOM = new SecureRandom();

    private ConcurrentHashMap<String, UserRegistration> registrationMap = new ConcurrentHashMap();

    /**
     * Returns 32 lowercase hex characters from 16 random bytes (byte -1 gives "ff"); %02x keeps
     * leading zeros, so every key has the same length.
     */
    private static String newKey() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * 
     * <p>
     * Es wird eine Registrierung durchgeführt
     * es wird ein zufälliger Key in einer Hashmap gespeichert, dem die 
     * Registrierdaten zugeordnet sind
     * </p>
     *
     * @return Key der Registrierung, gültig für eine Stunde
     */
    public String addUserRegistration( String mailAdress, String vorname, String nachname, String kursKey, String pwd ) {
        Calendar c = Calendar.getInstance();
        c.setTime( new Date() );
        c.add( Calendar.HOUR, 1 );
        UserRegistration u = new UserRegistration( c.getTime(), mailAdress, vorname, nachname, kursKey, pwd );
        // The loop below draws new keys until putIfAbsent finds a free one, so a pending
        // registration is never overwritten.
        String key = newKey();
        while ( registrationMap.putIfAbsent( key, u ) != null ) key = newKey();
        return key;
    }

    /*
     * <p>
     * Es werden alle Einträge aus der Datenbank entfernt, die nicht mehr gültig sind
     * </p>
     */
    public void clearCache() {
        // before() is strict, so an entry expiring at exactly this instant survives this pass.
        // Removing during iteration over a ConcurrentHashMap key set throws no
        // ConcurrentModificationException.
        Date d = new Date();
        for ( String s : registrationMap.keySet() ) 
            if (registrationMap.get(s).getGueltigBis().before(d)) registrationMap.remove(s);
        }
    
}
