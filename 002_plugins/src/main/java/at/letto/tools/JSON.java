package at.letto.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Umwandlung von Objekten in JSON und zurück
 */
public class JSON {

    /**
     * Unknown properties in the JSON text are ignored, so texts with extra fields still load.
     * Missing fields keep their defaults.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** liefert das Objekt als JSON-String oder null, wenn es nicht umgewandelt werden kann */
    public static String objToJson(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // Only the stack trace reports the failure; the caller just gets null.
            e.printStackTrace();
            return null;
        }
    }

    /** liest ein Objekt der Klasse c aus dem JSON-String, liefert null, wenn das nicht möglich ist */
    public static <T> T jsonToObj(String json, Class<T> c) {
        // A null text gives null instead of an exception from the mapper.
        if (json == null) return null;
        try {
            return mapper.readValue(json, c);
        } catch (JsonProcessingException e) {
            System.out.println("JSON-Text kann nicht als " + c.getSimpleName() + " gelesen werden: " + e.getOriginalMessage());
            return null;
        }
    }
}
