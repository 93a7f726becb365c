package at.letto.service.rest;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.HttpHeaders;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Erzeugung von JAX-RS-Clients */
public class RestClient {

    /**
     * Client für Aufrufe des Services unter uri, sind user und password nicht leer, wird jede Anfrage mit
     * HTTP-Basic-Authentifizierung gesendet
     */
    public static Client getRestClient(String uri, String user, String password) {
        Client client = ClientBuilder.newClient();
        // Authentication is only added when both user and password are non-empty, so the
        // one-argument BaseRestClient constructor sends no Authorization header.
        if (user != null && !user.isEmpty() && password != null && !password.isEmpty()) {
            // e.g. user "a" and password "b" give "Basic YTpi".
            String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            client.register((javax.ws.rs.client.ClientRequestFilter) ctx -> ctx.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, auth));
        }
        return client;
    }
}
