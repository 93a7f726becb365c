package at.letto.math.restclient;

/** MatheService reached over REST at the given base address. */
public class RestMatheService implements MatheService {

    private final String uri;

    /**
     * uri is the base address of the math server, stored as given.
     */
    public RestMatheService(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "RestMatheService " + uri;
    }
}
