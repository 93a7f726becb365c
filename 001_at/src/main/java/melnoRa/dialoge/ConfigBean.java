/*
 * Resolves configuration values for the logged-in user by layering the user's own stored overrides
 * over the school's global entries, and writes changes either as global entries or as per-user
 * rows. init must run first: it loads the user's persisted rows into conf and builds edit, the
 * editable table, from the global editable keys. get reads through conf, then edit, then the
 * global entry, and converts the stored text by its type. The set overloads turn a Java value into
 * text plus type and then save it through JPA transactions or ConfigApplication. The many
 * getter/setter pairs are typed views of single keys built on get and set.
 */
package melnoRa.dialoge;

import at.letto.data.dto.enums.ConfigTyp;
import at.letto.tools.Cmd;

import daten.database.ConfigData;
import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;

import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;

/**
 * Exposed to the page layer under the name "configuser", one instance per session.
 */
@Named("configuser")
@SessionScoped
public class ConfigBean implements Serializable {

   @Inject private ConfigApplication confGlobal;
   @Inject private Login login;

   private static final long serialVersionUID = -1L;

   @PersistenceContext
   private EntityManager em;

   @Resource
   private UserTransaction utx;

   /**
    * Keyed by entry name; holds only ConfigUser rows that belong to the current user and exist in
    * the database.
    */
   LinkedHashMap<String, ConfigUser> conf;    // lokale Konfiguration
   /**
    * Contains only keys whose global entry is editable; the value is the user's row if one exists,
    * otherwise an unsaved copy of the global value.
    */
   LinkedHashMap<String, ConfigUser> edit;    // für Tabelle edit und lokale Konfigurationen

   @PostConstruct
   public void init() {
      conf = new LinkedHashMap<String, ConfigUser>();
      // Clearing the shared second-level cache makes the following query read current rows instead
      // of cached entities.
      em.getEntityManagerFactory().getCache().evictAll();
      List<ConfigUser> res = em.createNamedQuery("ConfigUser.find", ConfigUser.class).setParameter("user", login.getUser()).getResultList();

      for (ConfigUser cfg : res)
         conf.put(cfg.getName(), cfg);

      edit = new LinkedHashMap<String, ConfigUser>();
      // For each global key, a school-specific entry is fetched, and only editable ones enter the
      // table.
      for (String key : confGlobal.getKeys()) {

         GlobalConfig g = confGlobal.get(key,login.getSchule());

         if (g.isEditable()) {
            edit.put(key, editEntry(g));
         }
      }

      // User rows replace the global copies, but only for keys already in edit, so overrides of
      // non-editable keys never appear in the table.
      for (String key : conf.keySet()) {
         if (edit.containsKey(key))
            edit.put(key, conf.get(key));
      }
   }

   /**
    * Returns an empty string when the school has no global entry for the key.
    */
   public String getHelp(String key) {
      GlobalConfig glob = confGlobal.get(key, login.getSchule());
      return (glob != null) ? glob.getHelp() : "";
   }

   public void onEdit(CellEditEvent event) {
      // Each table row's data is the key string itself, so the edited entry is looked up in edit
      // and saved through set with its own text, type and user.
      String key = (String) ((DataTable) event.getComponent()).getRowData();
      ConfigUser c = edit.get(key);

      set(c.getName(), c.getText(), c.getTyp(),c.getUser(),null,null);
   }

   public List<String> getKeys() {
      // Sorting a copy keeps the table alphabetical without reordering edit.
      List<String> l = new ArrayList<>(edit.keySet());
      Collections.sort(l);
      return l;
   }

   /**
    * Only "UTF8" selects UTF-8; "ISO", any other value and an unset key all fall back to
    * ISO-8859-1.
    */
   public Charset getCharset () {
      String enc = (String) get("exportFormat");
      if (enc == null)
         return StandardCharsets.ISO_8859_1;
      switch (enc) {
         case "UTF8":
            return StandardCharsets.UTF_8;
         case "ISO":
            return StandardCharsets.ISO_8859_1;    // ISO-8859-1
         default:
            return StandardCharsets.ISO_8859_1;
      }
   }

   public String getCsvTrennzeichen() {
      return (String) get("csvTrennzeichen");
   }

   public String getCsvKomma() {
      String komma = (String) get("csvKomma");
      // An unset or empty value falls back to a comma.
      return (Cmd.isEmpty(komma)) ? "," : komma;
   }

   /**
    * Reads the global entry of the given school directly and ignores user overrides; returns ""
    * when absent.
    */
   public String get(String key, Schule schule) {
      GlobalConfig x = confGlobal.get(key,schule);
      return (x != null) ? x.getText() : "";
   }

   /**
    * Lookup order is the user's row, then the edit entry, then the global entry for the login
    * school. The text is converted by its type, for example INT "12" gives Integer 12 and INT
    * "abc" gives null because the parse error is swallowed.
    */
   public Object get(String key) {
      ConfigData conf = this.conf.get(key);

      if (conf == null)
         conf = edit.get(key);

      if (conf == null)
         conf = confGlobal.get(key, login.getSchule());

      if (conf == null || conf.getText() == null)
         return null;


      Object ret = null;
      ConfigTyp typ = conf.getTyp();
      // An entry without a type is read as plain text.
      if (typ == null) typ = ConfigTyp.TEXT;

      switch (typ) {
         case DOUBLE:
            try {
               ret = Double.parseDouble(conf.getText());
            } catch (Exception e) {
            }
            break;
         case INT:
            try {
               ret = Integer.parseInt(conf.getText());
            } catch (Exception e) {
            }
            break;
         case IMG:
         case TEXT:
            ret = conf.getText();
            break;
         case BOOLEAN:
            // "0" and "" give false; any other text, such as "1" or "yes", gives true.
            ret = !conf.getText().equals("0") && !conf.getText().isEmpty();
            break;
      }
      return ret;
   }

   /**
    * Defaults the help text and school to null.
    */
   public void set(String key, Object obj, User user) {
      set(key,obj,user,null);
   }

   /**
    * Defaults the school to null.
    */
   public void set(String key, Object obj, User user, String help) {
      set(key,obj,user,help,null);
   }

   public void set(String key, Object obj, User user, String help, Schule schule) {
      // Skips the write when the resolved value already equals obj. Integer 5 does not equal
      // Double 5.0, so changing only the number type still writes.
      if (get(key) != null && get(key).equals(obj))
         return;

      try {
         // Removes the existing row by name in its own transaction: the global row of that school
         // when user is null, otherwise the user's row.
         utx.begin();
         if (user == null)
            em.createQuery("delete from GlobalConfig g where g.name = :name and g.schule = :schule").setParameter("name", key).setParameter("schule",schule).executeUpdate();
         else
            em.createQuery("delete from ConfigUser g where g.name = :name and g.user = :user").setParameter("name", key).setParameter("user",user).executeUpdate();
         utx.commit();
      } catch (Exception e) {System.out.print("");}

      ConfigTyp typ = null;
      String data=null;

      if (obj != null) {
         // Type and text come from the runtime class, for example Boolean true gives BOOLEAN "1"
         // and Double 2.5 gives DOUBLE "2.5"; any other class leaves both null.
         switch(obj.getClass().getSimpleName()) {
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
               data = (Boolean)obj ? "1" : "0";
               break;
         }

      }
      set(key,data,typ,user,help,schule);
   }

   /**
    * A null user writes a global entry. An existing entry only receives non-null text, help and
    * school, and keeps its type. A new entry is created non-editable.
    */
   public void set(String key, String data, ConfigTyp typ, User user, String help, Schule schule) {

      if (user == null) {
         GlobalConfig toSave = confGlobal.get(key,schule);

         if (toSave != null) {
            if (data != null) toSave.setText(data);
            if (help != null) toSave.setHelp(help);
            if (schule != null) toSave.setSchule(schule);
         } else {
            toSave = new GlobalConfig();
            toSave.setText(data);
            toSave.setTyp(typ);
            toSave.setName(key);
            toSave.setEditable(false);
            toSave.setSchule(schule);
            if (help != null)
               toSave.setHelp(help);
         }
         confGlobal.save(toSave);
         return;
      }

      ConfigUser toSave;
      GlobalConfig check = confGlobal.get(key, login.getSchule());

      // Users cannot override a global entry marked non-editable, so an error is shown and nothing
      // is saved. Keys without a global entry can be set freely.
      if (check != null && !check.isEditable()) {
         Msg.err("Dieser Konfigurations-Eintrag darf von ihnen nicht ver\u00e4ndert werden!",key);
         return;
      }

      // Storing the global value again removes the user's row so the user falls back to the global
      // entry, e.g. global "," and user ",".
      if (check != null && conf.get(key) != null && check.getText().equals(data)) {
         deleteLocalConfig(key);
         return;
      }

      // An existing user row only gets new text; its type stays as stored.
      toSave = conf.get(key);

      if (toSave != null) {
         toSave.setText(data);
      } else {
         toSave = new ConfigUser();
         toSave.setText(data);
         toSave.setTyp(typ);
         toSave.setName(key);
         toSave.setUser(user);
      }

      try {
         utx.begin();
         // An id of 0 marks a row never persisted; otherwise merge returns the managed copy, which
         // replaces the reference so both maps hold it.
         if (toSave.getId() == 0)
            em.persist(toSave);
         else
            toSave = em.merge(toSave);
         utx.commit();

         // The maps are updated only after the commit succeeds.
         conf.put(toSave.getName(), toSave);
         edit.put(toSave.getName(), toSave);
      } catch (Exception e) {
         try {
            // Rollback errors are ignored so the original error still reaches the user via Msg.
            utx.rollback();
         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }
         Msg.err(e.getMessage(), e.getStackTrace().toString());
         e.printStackTrace();
      }
   }

   /** Eintrag der editierbaren Liste mit dem globalen Wert */
   private ConfigUser editEntry(GlobalConfig g) {
      ConfigUser confUser = new ConfigUser();
      confUser.setName(g.getName());
      confUser.setText(g.getText());
      confUser.setTyp(g.getTyp());
      // Binding the copy to the login user makes a table edit of it go to the per-user branch of
      // set.
      confUser.setUser(login.getUser());
      return confUser;
   }

   /**
    * Does nothing when the user has no stored row for the key.
    */
   public void deleteLocalConfig(String key) {
      ConfigUser del = conf.get(key);
      if (del == null)
         return;

      try {
         utx.begin();
         // The row in conf may be detached from an earlier transaction, and remove needs the
         // managed instance that merge returns.
         del = em.merge(del);
         em.remove(del);
         utx.commit();
         conf.remove(key);
         GlobalConfig g = confGlobal.get(key, login.getSchule());
         // Restores the table entry to the global value, but only for keys already shown in the
         // table.
         if (g != null && edit.containsKey(key)) edit.put(key, editEntry(g));
         return;
      } catch (Exception ex) {
         try {
            utx.rollback();
         } catch (IllegalStateException | SecurityException | SystemException e) {
         }
         Msg.err(ex.getMessage(), ex.getStackTrace().toString());
         ex.printStackTrace();
      }
   }

   /**
    * Each typed accessor below reads its key through get and falls back to false, "" or 0 when
    * unset. Its setter stores a user override for the login user.
    */
   public boolean isMaximaForSave() {
      Boolean erg = (Boolean) get("maximaForSave");
      return (erg != null) ? erg : false;
   }
   public void setMaximaForSave(boolean val) {
      set("maximaForSave", val,login.getUser());
   }

   public boolean isAllowEmptyQuest() {
      Boolean erg = (Boolean) get("allowEmptyQuest");
      return (erg != null) ? erg : false;
   }
   public void setAllowEmptyQuest(boolean val) {
      set("allowEmptyQuest", val,login.getUser());
   }

   public boolean isShowWarningEmptyQuest() {
      Boolean erg = (Boolean) get("showWarningEmptyQuest");
      return (erg != null) ? erg : false;
   }
   public void setShowWarningEmptyQuest(boolean val) {
      set("showWarningEmptyQuest", val,login.getUser());
   }

   public boolean isEinheitenKorr() {
      Boolean erg = (Boolean) get("einheitenKorr");
      return (erg != null) ? erg : false;
   }

   public void setEinheitenKorr(boolean val) {
      set("einheitenKorr", val,login.getUser());
   }

   public boolean isUse_max_rathsimp() {
      Boolean erg = (Boolean) get("use_max_rathsimp");
      return (erg != null) ? erg : false;
   }

   public void setUse_max_rathsimp(boolean val) {
      set("use_max_rathsimp", val,login.getUser());
   }

   public String getEinheiten() {
      String erg = (String) get("einheiten");
      return (erg != null) ? erg : "";
   }

   public void setEinheiten(String val) {
      set("einheiten", val,login.getUser());
   }

   public int getQuestChangeTestSolved() {
      Integer erg = (Integer) get("questChangeTestSolved");
      return (erg != null) ? erg : 0;
   }

   public void setQuestChangeTestSolved(int val) {
      set("questChangeTestSolved", val,login.getUser());
   }

   public String getDocInitParameter() {
      String erg = (String) get("DocInit");
      return (erg != null) ? erg : "";
   }

   public void setDocInitParameter(String val) {
      set("DocInit", val,login.getUser());
   }

   public String getDocInitTestParameter() {
      String erg = (String) get("DocInitTest");
      return (erg != null) ? erg : "";
   }

   public void setDocInitTestParameter(String val) {
      set("DocInitTest", val,login.getUser());
   }

   public String getDocEndParameter() {
      String erg = (String) get("DocEnd");
      return (erg != null) ? erg : "";
   }

   public void setDocEndParameter(String val) {
      set("DocEnd", val,login.getUser());
   }

   public String getDocInitQuestionParameter() {
      String erg = (String) get("DocInitQuestion");
      return (erg != null) ? erg : "";
   }

   public void setDocInitQuestionParameter(String val) {
      set("DocInitQuestion", val,login.getUser());
   }

   public String getDocStartParameter() {
      String erg = (String) get("DocStart");
      return (erg != null) ? erg : "";
   }

   public void setDocStartParameter(String val) {
      set("DocStart", val,login.getUser());
   }

   public String getDocStartQuestionParameter() {
      String erg = (String) get("DocStartQuestion");
      return (erg != null) ? erg : "";
   }

   public void setDocStartQuestionParameter(String val) {
      set("DocStartQuestion", val,login.getUser());
   }

   public String getDocStartTestParameter() {
      String erg = (String) get("DocStartTest");
      return (erg != null) ? erg : "";
   }

   public void setDocStartTestParameter(String val) {
      set("DocStartTest", val,login.getUser());
   }

   public String getAngezeigteBeurteilungenParameter() {
      String erg = (String) get("angezeigteBeurteilungen");
      return (erg != null) ? erg : "";
   }

   public void setAngezeigteBeurteilungenParameter(String val) {
      set("angezeigteBeurteilungen", val,login.getUser());
   }

   public String getMaximaForSaveParameter() {
      // Uses toString, so a BOOLEAN entry is shown as "true" or "false". The setter stores the
      // string as TEXT, though an existing row keeps its type.
      Object erg = get("maximaForSave");
      return (erg != null) ? erg.toString() : "";
   }

   public void setMaximaForSaveParameter(String val) {
      set("maximaForSave", val,login.getUser());
   }

   public boolean getShowQuestionCountParameter() {
      Boolean erg = (Boolean) get("showQuestionCount");
      return (erg != null) ? erg : false;
   }

   public void setShowQuestionCountParameter(boolean val) {
      set("showQuestionCount", val,login.getUser());
   }

   public String getTexParameter() {
      String erg = (String) get("texParameter");
      return (erg != null) ? erg : "";
   }

   public void setTexParameter(String val) {
      set("texParameter", val,login.getUser());
   }

   public String getMaxReserved() {
      String erg = (String) get("maxReserved");
      return (erg != null) ? erg : "";
   }

   public void setMaxReserved(String val) {
      set("maxReserved", val,login.getUser());
   }


   /**
    * Returns the live map itself, which the table reads and edits.
    */
   public LinkedHashMap<String, ConfigUser> getEdit() {
      return edit;
   }

   public void setEdit(LinkedHashMap<String, ConfigUser> edit) {
      this.edit = edit;
   }

   public String getJavascriptFilesystemPath() {
      String erg = (String) get("javascriptFilesystemPath");
      return (erg != null) ? erg : "";
   }

   /**
    * Passing no user writes a global entry with no school.
    */
   public void setJavascriptFilesystemPath(String val) {
      set("javascriptFilesystemPath", val,null);
   }

   public String getJavascriptWebPath() {
      // Reads from the application properties, not through get, so the value saved by the setter
      // is not what this getter returns.
      String erg = ConfigApplication.leTToProperties.propertyString("javascriptWebPath");
      return (erg != null) ? erg : "";
   }

   public void setJavascriptWebPath(String val) {
      set("javascriptWebPath", val,null);
   }

   public String getImageFilesystemPath() {
      String erg = ConfigApplication.leTToProperties.propertyString("pathImages");
      return (erg != null) ? erg : "";
   }

   public void setImageFilesystemPath(String val) {
      set("pathImages",val,null);
   }

   public String getImageWebPath() {
      String erg = ConfigApplication.leTToProperties.propertyString("webPathImages");
      return (erg != null) ? erg : "";
   }
   public void setImageWebPath(String val) {
      set("webPathImages",val,null);
   }

   /**
    * Falls back to pathImages plus "/photos" and "/" plus the school when that is non-empty, e.g.
    * "/img" and "abc" give "/img/photos/abc", and "/img" with an empty school gives "/img/photos".
    */
   public String getPhotoWebPath() {
      String imgPathPhotos =  ConfigApplication.leTToProperties.propertyString("pathImagesPhotos");
      if (imgPathPhotos == null) {
         String school = ConfigApplication.leTToProperties.propertyString("school");
         if (school.length()>0) school = "/"+school;
         imgPathPhotos = ConfigApplication.leTToProperties.propertyString("pathImages") + "/photos"+school;
      }
      return imgPathPhotos;
   }
}
