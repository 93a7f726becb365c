package at.letto.tools;

import at.letto.tools.enums.JS_Library_Status;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Javascript- oder CSS-Bibliothek: name ist der Pfad relativ zum lokalen Javascript-Verzeichnis, serverPath der Pfad
 * relativ zur URL server
 */
@Getter
@EqualsAndHashCode
public class JavascriptLibrary {

    private final String server;
    private final String name;
    private final String serverPath;
    /**
     * local is left out of equals and hashCode, so the same library counts as equal wherever it is
     * loaded from.
     */
    @Setter @EqualsAndHashCode.Exclude
    private JS_Library_Status local = JS_Library_Status.SERVER;

    public JavascriptLibrary(String server, String name, String serverPath) {
        this.server = server;
        this.name = name;
        this.serverPath = serverPath;
    }

    /**
     * Without its own server path, the library has the same relative path locally and on the
     * server.
     */
    public JavascriptLibrary(String server, String name) {
        this(server, name, name);
    }
}
