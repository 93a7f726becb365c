package at.letto.service.rest;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Basis für REST-Clients eines Services: sendet Objekte als JSON und liest die Antwort als JSON */
public class BaseRestClient {

    private final String baseURI;
    private final String user;
    private final String password;

    public BaseRestClient(String baseURI) {
        this(baseURI, "", "");
    }

    public BaseRestClient(String baseURI, String user, String password) {
        this.baseURI = baseURI.replaceAll("/+$", "");
        this.user = user;
        this.password = password;
    }

    /** sendet body per POST an baseURI+path und liefert die Antwort als resultClass, null bei einem Fehler */
    public <T> T post(String path, Object body, Class<T> resultClass) {
        Client client = RestClient.getRestClient(baseURI, user, password);
        try {
            Response response = client.target(baseURI + path).request(MediaType.APPLICATION_JSON)
                    .post(Entity.entity(body, MediaType.APPLICATION_JSON));
            // Any status outside 200 to 299 yields null, the same as an exception, so callers
            // cannot tell an error status from a failed call.
            if (response.getStatus() / 100 != 2) {
                System.out.println("REST-Fehler " + response.getStatus() + " bei " + baseURI + path);
                return null;
            }
            return response.readEntity(resultClass);
        } catch (RuntimeException e) {
            System.out.println("REST-Fehler bei " + baseURI + path + ": " + e.getMessage());
            return null;
        } finally {
            // A new client is built for every call and is closed here after success and after
            // errors.
            client.close();
        }
    }
}
