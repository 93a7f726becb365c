// Stand-in for the source code evaluation server of the CodeCheck plug-in (RestSourcecodeBewertungService,
// http://plugin-sourcecode.example:8204), which cannot be had on this machine: it answers POST /bewerte and
// /testmustercode (BewerteRequestDto in, BewerteResultDto out, as JSON) with the plug-in's own local evaluator
// CodeCheckBewerter. Started by scripts/sourcecode-standin.sh; the host name points to this machine in /etc/hosts.
package at.letto.sourcecode;

import at.letto.plugins.codecheck.CodeCheckBewerter;
import at.letto.plugins.codecheck.dto.BewerteRequestDto;
import at.letto.plugins.codecheck.dto.BewerteResultDto;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class SourcecodeBewertungServer {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8204;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bewerte", ex -> answer(ex, false));
        server.createContext("/testmustercode", ex -> answer(ex, true));
        server.start();
        System.out.println("Sourcecode-Bewertung auf Port " + port);
    }

    private static void answer(HttpExchange ex, boolean mustercode) throws IOException {
        try {
            BewerteRequestDto r = MAPPER.readValue(ex.getRequestBody(), BewerteRequestDto.class);
            BewerteResultDto result = mustercode ? CodeCheckBewerter.testMustercode(r.getSprache(), r.getBewertungConf())
                    : CodeCheckBewerter.bewerte(r.getSprache(), r.getBewertungConf(), r.getAntwort(), r.getBewertung(),
                    r.getFinalScore(), r.getGrade());
            byte[] body = MAPPER.writeValueAsBytes(result);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }
}
