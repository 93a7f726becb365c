package at.letto.tools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

/** fügt eine jar-Datei zur Laufzeit dem ClassLoader der Anwendung hinzu */
public class ClassPathHacker {

    /** ruft addURL des ClassLoaders auf, der diese Klasse geladen hat, IOException wenn das nicht möglich ist */
    public static void addFile(File file) throws IOException {
        ClassLoader loader = ClassPathHacker.class.getClassLoader();
        URL url = file.toURI().toURL();
        // Walks up the class hierarchy because addURL may be declared in a superclass of the
        // loader's own class.
        for (Class<?> c = loader.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // A missing method only moves the search to the superclass, while any other
                // reflection failure ends it with an IOException.
                Method m = c.getDeclaredMethod("addURL", URL.class);
                m.setAccessible(true);
                m.invoke(loader, url);
                return;
            } catch (NoSuchMethodException e) {
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("Datei " + file + " kann nicht zum ClassLoader hinzugefügt werden", e);
            }
        }
        // Reached when no class in the loader's hierarchy declares addURL(URL).
        throw new IOException("Der ClassLoader " + loader.getClass().getName() + " erlaubt kein Hinzufügen von Dateien");
    }
}
