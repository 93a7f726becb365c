/*
 * Reads a VarHash stored as JSON in a fixed local file and converts it with toVarHashDto. The
 * converted result is discarded and an empty line is printed. A read failure is rethrown
 * unchecked.
 */
import at.letto.math.VarHash;
import at.letto.tools.JSON;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PluginSchnittstelle {

    public static void main(String[] args) {
        try {
            String json = new String(Files.readAllBytes(Paths.get("c:/tmp/mvars.json")));
            VarHash varsMaxima = JSON.jsonToObj(json,VarHash.class);
            varsMaxima.toVarHashDto();

            System.out.println();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
