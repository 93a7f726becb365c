// Stand-in for the licence server client (licence server not available here): result of a licence check.
package at.letto.lettolicense.dto;

public enum LicenseState {
    OK, updated, old, abgelaufen, ungueltig, undefiniert, connectionerror, fehlerhafter_Restkey, new_demolicense_generated,
    schule_nicht_vorhanden, ungueltiges_Lizenzpacket, wrongApplicationName, zu_viele_Schueler
}
