/*
 * Wraps repository calls for two jobs: bulk deletion of test answers, test attempts and activities
 * for one school year or for all years, and reading and writing typed configuration values.
 * Configuration is resolved in layers: a ConfigUser entry overrides a GlobalConfig entry, and
 * among global entries one bound to a school beats the one without a school. Values are stored as
 * text plus a ConfigTyp; set turns Java objects into that pair and getObject turns it back. The
 * deletion methods call the repository in a fixed order: subquestion answers before answers, and
 * test details before test attempts.
 */
package letto.config.service;

import at.letto.data.dto.enums.ConfigTyp;
import at.letto.repositories.ConfigRepository;
import at.letto.repositories.SchulRepository;
import at.letto.repositories.UserRepository;
import at.letto.service.dto.config.ConfigDtoSimple;
import at.letto.testquestion.service.TestsServiceDatabase;
import at.letto.tools.ENCRYPT;

import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.config.application.ConfigApplication;

public class ConfigServiceDatabase {

    private UserRepository userRepository;
    private ConfigRepository configRepository;
    private SchulRepository schulRepository;
    private TestsServiceDatabase testsServiceDatabase;

    /**
     * All four collaborators get the same EntityManager and UserTransaction, so they share one
     * persistence setup.
     */
    public ConfigServiceDatabase(EntityManager em, UserTransaction utx) {
        userRepository = new UserRepository(em, utx);
        configRepository = new ConfigRepository(em, utx);
        schulRepository = new SchulRepository(em, utx);
        testsServiceDatabase = new TestsServiceDatabase(em,utx);
    }

    /**
     * löscht alle Antworten eines angegebenen Schuljahres und berechnet die Punktanzahl danach neu.
     * Tests deren Antworten gelöscht wurden verbleiben aber weiter in der Datenbank.
     * Die Tests sind aber dann auch nicht mehr überprüfbar.
     * @param idSchuljahr  => ID des Schuljahres
     */
    public List<Integer> removeAllAnswers(int idSchuljahr) {
        // These attempt IDs are also returned, so that removeTestVersuche can delete details and
        // attempts for exactly the same set.
        List<Integer> idVers = configRepository.findIdTestVersuche(idSchuljahr);
        testsServiceDatabase.rescoreVersucheAndDelAnswers(idVers);
        return idVers;
    }

    /**
     * löscht alle Antworten aller Testversuche. Die Testversuche selbst verbleiben.
     * Auch die letztendliche Bewertung (Note) bleibt erhalten.
     * Die Tests sind aber dann nicht mehr überprüfbar.
     */
    public String removeAllAnswers() {
        // Subquestion answers are removed before the answers themselves; the empty string is the
        // success result.
        configRepository.deleteAllTestAnswersSubquestion();
        configRepository.deleteAllTestAnswers();
        return "";
    }

    /**
     * löscht die zum Löschen bestimmten Antworten eines angegebenen Schuljahres
     * @param idSchuljahr  => ID des Schuljahres
     */
    public String removeOldAnswers(int idSchuljahr) {
        List<Integer> idVers = configRepository.findIdTestVersuche(idSchuljahr);
        List<Integer> del = configRepository.findIdTestAnswerForDelete(idVers);
        // anz is only the batch count shown in the progress output; for 120000 IDs it is
        // 120000/50000+1 = 3, matching the three slices from getBatches.
        int anz = del.size()/50000 + 1;
        // An AtomicInteger is used because the lambda cannot change a plain local int.
        AtomicInteger i = new AtomicInteger();
        // Each slice of at most 50000 IDs is deleted subquestions first, then answers, and a line
        // such as "2/3" is printed; an empty ID list runs no batch and prints nothing.
        getBatches(del,50000).forEach(ids -> {
            configRepository.deleteTestAnswerSubquestions(ids);
            configRepository.deleteTestAnswers(ids);
            System.out.println(i.incrementAndGet() + "/" + anz);
        });
        return "";
    }

    /**
     * löscht die zum Löschen bestimmten Antworten aller Schuljahre
     */
    public String removeOldAnswers() {
        // Same batching as the per-year variant, but the candidate IDs come from all school years.
        List<Integer> del = configRepository.findIdTestAnswerForDelete();
        int anz = del.size()/50000 + 1;
        AtomicInteger i = new AtomicInteger();
        getBatches(del,50000).forEach(ids -> {
            configRepository.deleteTestAnswerSubquestions(ids);
            configRepository.deleteTestAnswers(ids);
            System.out.println(i.incrementAndGet() + "/" + anz);
        });
        return "";
    }

    /**
     * Löscht alle Testversuche (inkliusive der Antworten) eines angegebenen Schuljahres
     * @param idSchuljahr  => ID des Schuljahres
     */
    public String removeTestVersuche(int idSchuljahr) {
        // Goes through removeAllAnswers(int), so the attempts are rescored and their answers
        // removed before details and attempts are deleted with the returned IDs.
        List<Integer> idTestversuche = removeAllAnswers(idSchuljahr);
        configRepository.deleteTestDetails(idTestversuche);
        configRepository.deleteTestVersuche(idTestversuche);
        return "";
    }

    /**
     * Löscht alle Testversuche (inkliusive der Antworten)
     */
    public String removeAllTestVersuche() {
        // Answers, then details, then the attempts themselves, in the same order as the per-year
        // variant.
        removeAllAnswers();
        configRepository.deleteAllTestDetails();
        configRepository.deleteAllTestVersuche();
        return "";
    }

    /**
     * Löscht alle Aktivitäten (inkl. UserActivities) eines Schuljahres
     * @param idSchuljahr   =>  ID des Schuljahres
     */
    public String removeActivities(int idSchuljahr) {
        configRepository.deleteActivities(idSchuljahr);
        return "";
    }

    /**
     * Löscht alle Aktivitäten (inkl. UserActivities) aller Schuljahre
     */
    public String removeAllActivities() {
        configRepository.deleteAllActivities();
        return "";
    }

    /**
     * Löscht alle Daten eines Schuljahres
     * @param idSchuljahr   => ID des Schuljhres
     */
    public void deleteSchuljahr(int idSchuljahr) {
        configRepository.removeSchuljahr(idSchuljahr);
    }

    /**
     * Splits the list into consecutive slices of at most batchSize elements; for 7 elements and
     * size 3 this gives [0,3), [3,6) and [6,7). The slices are subList views of the input, so the
     * input must not be structurally changed while they are used; batchSize must be positive and
     * an empty list gives no slices.
     */
    public static <T> List<List<T>> getBatches(List<T> collection, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < collection.size(); i += batchSize) {
            batches.add(collection.subList(i, Math.min(i + batchSize, collection.size())));
        }
        return batches;
    }


    public Map<String, ConfigDtoSimple> loadAllConfigParams( int idSchule) {
        // Entries for the school are grouped by name, so one name may carry both a school entry
        // and a default entry.
        Map<String, List<GlobalConfig>> erg = configRepository.findAllGlobalConfig(idSchule).stream().collect(Collectors.groupingBy(g -> g.getName()));
        // Falls ein Key 2 Einträge besitzt, wird für eine individuelle Schule dieser verwendet, sonst der globale Default-Wert
        Map<String,ConfigDtoSimple> conf = erg.keySet().stream().map(key -> {
            // A single entry is used as is, whether it belongs to the school or is the default;
            // with several entries the first one bound to a school wins.
            if (erg.get(key).size() == 1){
                return erg.get(key).get(0);
            } else {
                return erg.get(key).stream().filter(g->g.getSchule() != null).findFirst().orElse(null);
            }
        }).collect(Collectors.toMap( GlobalConfig::getName, g->new ConfigDtoSimple(g.getId(), g.getName(), g.getText())));
        return conf;
    }

    public Map<String, ConfigDtoSimple> loadAllUserParams(int idUser) {
        // Optional.get throws NoSuchElementException when no user has this ID.
        int idSchule = userRepository.findById(idUser).map(u->u.getSchule().getId()).get();
        Map<String, ConfigDtoSimple> result = loadAllConfigParams(idSchule);
        Map<String, List<ConfigUser>> erg = configRepository.findAllUserConfig(idUser).stream().collect(Collectors.groupingBy(g -> g.getName()));
        // User entries overwrite school or default entries of the same name through putAll; when a
        // name has several user entries, the first one is taken.
        result.putAll ( erg.keySet().stream().map(key->erg.get(key).get(0)).collect(Collectors.toMap( ConfigUser::getName, g->new ConfigDtoSimple(g.getId(), g.getName(), g.getText()))));
        return result;
    }

    public Object getGlobalConfigObject(String key,int idUser) {
        Optional<Schule> s = userRepository.findSchuleByUser(idUser);
        // A user without a school leads to a lookup with a null school ID.
        return getGlobalConfObject(key,s.isPresent() ? s.get().getId(): null);
    }

    public Object getGlobalConfObject(String key, Integer idSchule) {
        GlobalConfig x = getGlobalConfig(key, idSchule);
        // When no "imageLink" entry is stored, it is built from the "image" entry: its base64 text
        // is decoded into a jpg named by the md5 of the text, and the resulting web link is saved
        // as a global entry so later calls find it directly.
        if (x == null && key != null && key.equals("imageLink")) {
            // Testbild suchen
            Object img = getGlobalConfObject("image", idSchule);
            if (img == null) return null;
            // The cast assumes the "image" entry holds text, which getObject returns for TEXT and
            // IMG types.
            String inhalt = (String) img;
            String md5 = ENCRYPT.md5falsch(inhalt);
            // Pfad und Namen des Bildes
            String name = md5 + ".jpg";
            // The first two characters of the file name pick the subfolder, so a name starting
            // with "ab" is stored under pathImages + "ab".
            String subFolder = name.substring(0,2);
            loadAllConfigParams(idSchule);
            // Both paths are joined to the subfolder by plain string concatenation, so they are
            // expected to end with a separator.
            String pathImages =   ConfigApplication.leTToProperties.propertyString("pathImages");
            String webPathImages = ConfigApplication.leTToProperties.propertyString("webPathImages");
            // Bild in Datei speichern
            File path = new File(pathImages, subFolder);
            try {
                // createDirectory creates only the last level and errors are ignored here; a
                // missing folder then surfaces as the IOException from the write below.
                if (!path.exists()) {
                    Files.createDirectory(path.toPath());
                }
            } catch (Exception e) {};
            byte[] b =  inhalt.getBytes();
            // The MIME decoder accepts base64 text that contains line breaks.
            byte[] file = Base64.getMimeDecoder().decode(b);
            String fileName = pathImages + subFolder + "/" + name;
            Path filePath = Paths.get(path.getAbsolutePath(), name);
            try {
                // The file name depends only on the content, so rewriting an existing file writes
                // the same bytes.
                Files.write(filePath, file, StandardOpenOption.CREATE);
            } catch (IOException e) {
                e.printStackTrace();
            }
            //  Link auf das Bild
            String imgWebPath = webPathImages  + subFolder + "/" + name;
            set("imageLink", imgWebPath, null, "Link zum Titelbild", idSchule);
            return imgWebPath;

        }
        if (x == null) return null;
        return getObject(x.getText(), x.getTyp());
    }

    public GlobalConfig getGlobalConfig(String key, Integer idSchule) {
        // The first row the repository returns, or null when nothing matches.
        return configRepository.findGlobalConfigByName(key, idSchule).stream().findFirst().orElse(null);
    }

    public Object get(String key, User user){
        // orElseGet runs the global lookup only when the user has no entry of their own.
        return configRepository.findUserConfig(key,user.getId()).map(x -> getObject(x.getText(),x.getTyp())).orElseGet(()->getGlobalConfObject(key, user.getSchule().getId()));
    }

    public Object get(String key, int idUser){
        // Same lookup by user ID; the school is resolved from the user inside
        // getGlobalConfigObject.
        return configRepository.findUserConfig(key,idUser).map(x -> getObject(x.getText(),x.getTyp())).orElseGet(()->getGlobalConfigObject(key,idUser));
    }

    public void set(String key,Object obj,User user){
        set(key,obj,user,null);
    }

    public void set(String key,Object obj,User user,String help){
        set(key,obj,user,help,null);
    }

    /**
     * Double, Integer, String and Boolean map to a ConfigTyp and text, with booleans stored as "1"
     * or "0". Any other type leaves type and data null: an update of an existing global entry then
     * keeps its text, while a user entry gets null text.
     */
    public void set(String key,Object obj,User user,String help,Integer idSchule){
        ConfigTyp typ = null;
        String data = null;
        if (obj != null) {
            switch (obj.getClass().getSimpleName()) {
                case "Double":
                    typ = ConfigTyp.DOUBLE;
                    data = Double.toString((Double) obj);
                    break;
                case "Integer":
                    typ = ConfigTyp.INT;
                    data = Integer.toString((Integer) obj);
                    break;
                case "String":
                    typ = ConfigTyp.TEXT;
                    data = (String) obj;
                    break;
                case "Boolean":
                    typ = ConfigTyp.BOOLEAN;
                    data = ((Boolean) obj) ? "1" : "0";
                    break;
                default: // nichts
            }
        }
        set(key,data,typ,user,help,idSchule);
    }

    /**
     * Returns an empty string on success, or a message when a user may not change the entry.
     */
    public String set(String key,String data,ConfigTyp typ,User user,String help,Integer idSchule){
        if (user==null){
            GlobalConfig toSave;
            // An unknown school ID yields a null school.
            Schule schule = (idSchule !=null) ? schulRepository.findById(idSchule).orElse(null) : null;
            toSave = getGlobalConfig(key, idSchule);
            // An existing global entry keeps its type and editable flag; its school is replaced
            // only when idSchule is given.
            if (toSave!=null){
                if (data!=null) toSave.setText(data);
                if (help!=null) toSave.setHelp(help);
                if (idSchule!=null) toSave.setSchule(schule);
            } else {
                toSave = new GlobalConfig();
                toSave.setText(data);
                toSave.setTyp(typ);
                toSave.setName(key);
                // New global entries start out not editable, so users cannot override them through
                // set until that flag changes.
                toSave.setEditable(false);
                toSave.setSchule(schule);
                if (help!=null) toSave.setHelp(help);
            }
            configRepository.save(toSave);
            return "";
        } else {
            GlobalConfig check = getGlobalConfig(key, user.getSchule().getId());
            // If no global entry exists, the user may set the value freely.
            if (check!=null && !check.isEditable()) return "Dieser Konfigurations-Eintrag darf von ihnen nicht verändert werden!";
            ConfigUser toSave = configRepository.findUserConfig(key, user.getId()).orElse(null);
            // A user entry equal to the global value is deleted rather than kept, so get falls
            // back to the global entry; if no user entry exists yet, one is still created below.
            if (check!=null && toSave!=null && data!=null && data.equals(check.getText())) {
                // Übereinstimmung mit globalem Wert und aktueller Eintrag --> User-Eintrag wird nicht benötigt ==> löschen
                configRepository.deleteUserConf(toSave.getId());
                return "";
            }
            // Only a new user entry takes the type from this call; an existing one keeps its
            // stored type.
            if (toSave == null) {
                toSave = new ConfigUser();
                toSave.setTyp(typ);
                toSave.setName(key);
                toSave.setUser(user);
            }
            toSave.setText(data);
            configRepository.save(toSave);
            return "";
        }
    }

    /**
     * Falls ein lokaler Wert existiert, wird dieser gelöscht --> ab nun spielt die globale Config eine Rolle.
     * (Nur Löschen der user-Konfig. Globale Einträge werden nicht verändert)
     */
    public void deleteLocalConfig(String key, User u) {
        ConfigUser del = configRepository.findUserConfig(key, u.getId()).orElse(null);
        // Nothing to delete when the user has no entry of their own.
        if (del==null) return;
        configRepository.deleteUserConf(del.getId());
    }

    private Object getObject(String text, ConfigTyp typ) {
        // A missing type is read as text.
        if (typ==null) typ = ConfigTyp.TEXT;
        Object ret = null;
        switch (typ) {
            case DOUBLE:{
                // Text that cannot be parsed yields null instead of an exception.
                try {ret = Double.parseDouble(text);
                } catch (Exception e){}
                break;
            }
            case INT:{
                try { ret = Integer.parseInt(text);
                } catch (Exception e){}
                break;
            }
            case TEXT:
            case IMG:
                ret = text;
                break;
            case BOOLEAN:
                // False for null, "0" or an empty string; any other text, such as "1" or "yes",
                // gives true.
                ret = text != null && !text.equals("0") && !text.isEmpty(); break;
            // Any other type gives null.
            default: break;
        }
        return ret;
    }


}
