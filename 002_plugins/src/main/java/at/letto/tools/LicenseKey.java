package at.letto.tools;

import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * Lizenzschlüssel einer Schule.
 * Der Schlüssel liegt im verschlüsselten Format des Lizenzservers vor, das hier nicht gelesen werden kann. Jeder
 * Schlüssel gilt daher als nicht geprüft und abgelaufen, ohne IP-Adressen, Schüler und Schlüssel für
 * Beispielsammlungen.
 */
@Getter
public class LicenseKey {

    /** Schlüssel so, wie er übergeben wurde */
    private final String key;
    private boolean ok = false;
    private final int idLicense = 0;
    @Setter private int idSchule = 0;
    /**
     * idServer and restkey can be set from outside but not read.
     */
    @Getter(lombok.AccessLevel.NONE) @Setter private int idServer = 0;
    @Getter(lombok.AccessLevel.NONE) @Setter private String restkey = "";
    private final String schule = "";
    private final String ip1 = "", ip2 = "", ip3 = "", ip4 = "";
    private final int schuelerAnz = 0;
    /**
     * new Date(0) is the start of the epoch, so licenceEnd always lies in the past.
     */
    private final Date licenceEnd = new Date(0);
    private final boolean automaticBill = false;
    private final boolean encodePossible = false;

    public LicenseKey(Object key) {
        // A null key is stored as an empty string, any other object as its toString().
        this.key = key == null ? "" : key.toString();
    }

    /** markiert den Schlüssel als geprüft, der Schlüssel selbst bleibt unverändert */
    public void setOk() {
        ok = true;
    }

    /** Schlüssel zum Entschlüsseln der Beispielsammlung, null wenn die Lizenz keinen enthält */
    public String getKeyForBeispielsammlung(String beispielsammlung) {
        // Always null, so this key unlocks no collection.
        return null;
    }
}
