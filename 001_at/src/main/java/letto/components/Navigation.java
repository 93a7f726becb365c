/*
 * Builds the role-specific navigation tree as TreeLink nodes, then converts it into a PrimeFaces
 * DefaultTreeNode for the view. The constructor calls loadTree, which resets root and dispatches
 * on the login's current role to one builder. Each builder adds entries under root and may set
 * selectedLink to the initially selected entry. Later, onNavSelect forwards clicked nodes to main,
 * and the path methods look up nodes in the same root by semicolon-separated label paths, adding
 * missing subject nodes. loadTree must have run before any lookup, since all of them read root.
 */
package letto.components;

import at.letto.tools.Cmd;

import daten.database.Activity;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.database.Subscription;
import daten.database.User;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import letto.login.Login;
import letto.moodle;

import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class Navigation {

    private TreeNode selectedNode;
    /**
     * Entry chosen as the initial selection while the tree is built; it stays null if the chosen
     * builder never sets it.
     */
    private TreeLink selectedLink;
    private DefaultTreeNode rootNode;
    private moodle main;
    private EntityManager em;
    private Login l;
    /**
     * Logical tree rebuilt on every loadTree call; rootNode is derived from it, and getPath and
     * getActivityPath search it.
     */
    private TreeLink root;

    public Navigation(EntityManager em, Login l, moodle main) {
        this.em = em;
        this.l = l;
        this.main = main;
        loadTree(l.getUser());
    }

    private void loadGlobal() {
        selectedLink = root.addChild(new TreeLink("Schultyp",null));
        root.addChild(new TreeLink("Schul-Konfigurationen",null));
        root.addChild(new TreeLink("Konfigurations-Check", null));
        root.addChild(new TreeLink("IP-Konfiguration", null));
        root.addChild(new TreeLink("LTI-Konfiguration",null));
        root.addChild(new TreeLink("Mail-Konfiguration",null));
        root.addChild(new TreeLink("Benutzer", null));
        root.addChild(new TreeLink("ADMIN Globale Konfiguration",null));
        root.addChild(new TreeLink("Update Letto",null));
        root.addChild(new TreeLink("Pluginverwaltung",null));
        root.addChild(new TreeLink("AD-Check",null));
        root.addChild(new TreeLink("Database-Test",null));
        root.addChild(new TreeLink("Database-Dump",null));
        root.addChild(new TreeLink("Mein Profil",null));
    }

    private void loadAdmin() {
        // The licence's automatic billing decides between the organisation/course menu and the
        // school/UNTIS menu, and that also changes which entry starts selected.
        if (l.getLicence().isAutomaticBill()) {
            root.addChild(new TreeLink("Organisation",null));
            selectedLink = root.addChild(new TreeLink("Kursverwaltung",null));
            root.addChild(new TreeLink("LTI-Konfiguration Organisation",null));
            root.addChild(new TreeLink("Studienjahr",null));
            root.addChild(new TreeLink("Benutzer", null));
            root.addChild(new TreeLink("Kategorien",null));
            root.addChild(new TreeLink("Beurteilung", null));
            root.addChild(new TreeLink("Lizenzverwaltung",null));
            root.addChild(new TreeLink("Globale Konfiguration",null));
            root.addChild(new TreeLink("Mein Profil",null));
        } else {
            selectedLink = root.addChild(new TreeLink("Daten-Import UNTIS",null));
            root.addChild(new TreeLink("Import ohne UNTIS",null));
            root.addChild(new TreeLink("Schule",null));
            root.addChild(new TreeLink("LTI-Konfiguration Schule",null));
            root.addChild(new TreeLink("Lehrer",null));
            root.addChild(new TreeLink("Schuljahr",null));
            root.addChild(new TreeLink("Klasse",null));
            root.addChild(new TreeLink("Gegenstände",null));
            root.addChild(new TreeLink("Benutzer", null));
            root.addChild(new TreeLink("Kategorien",null));
            root.addChild(new TreeLink("Beurteilung", null));
            root.addChild(new TreeLink("Dorreza",null));
            root.addChild(new TreeLink("Gegenstand-Dorreza",null));
            root.addChild(new TreeLink("Lizenzverwaltung",null));
            root.addChild(new TreeLink("Globale Konfiguration",null));
            root.addChild(new TreeLink("Mein Profil",null));
        }
    }

    private void loadTeacher(User u) {
        // School years sorted by name descending become the object of the years node; the per-year
        // child nodes are added later only for years that have assigned classes.
        Query q = em.createQuery("SELECT sj FROM Schuljahr sj order by sj.name desc");
        List<Schuljahr> sjL = q.getResultList();
        root.addChild(new TreeLink("Beispielsammlung",null));
        if (!u.isChangeAbosPossible()) root.addChild(new TreeLink("Beispiele editieren", null));
        TreeLink schulJahre = root.addChild(new TreeLink(main.getL().loadText("Schuljahr")+"e", sjL));
        Schuljahr currentSJ = null;
        TreeLink aktSchulJahr = null;
        // If no current school year can be determined, the exception is swallowed: no "Akt." node
        // is added, selectedLink keeps its previous value, and currentSJ and aktSchulJahr stay
        // null.
        try {
            currentSJ = Schuljahr.current(em);
            aktSchulJahr = root.addChild(new TreeLink("Akt. "+main.getL().loadText("Schuljahr"), currentSJ));
            selectedLink = aktSchulJahr;
        } catch (Exception e) {
        }
        // Combines the teacher's own assignments, excluding those with the catalogue disabled,
        // with assignments where this user is listed as a foreign teacher.
        List<LehrerKlasse> l_lk = u.getLehrerKlasses().stream().filter(lk -> !lk.isDisableKatalog()).collect(Collectors.toList());
        List<LehrerKlasse> f_lk = em.createQuery("select lk from LehrerKlasse lk join lk.fremdLehrer fl where fl.user = :user", LehrerKlasse.class).setParameter("user",u).getResultList();
        f_lk.forEach(fl -> {if (l_lk.contains(fl)) l_lk.add(fl);});
        l_lk.addAll(f_lk);
        // Lookup tables keep one node per school-year name and one per "year/class" key. For
        // example, two subjects taught in class 3A of year Y produce one Y node, one "Y/3A" class
        // node and two subject leaves under it.
        Hashtable<String,TreeLink> schuljahre = new Hashtable<String,TreeLink>();
        Hashtable<String,TreeLink> klassen = new Hashtable<String,TreeLink>();

        for (LehrerKlasse lk : l_lk) {
            if (lk.getKlasse() != null) {
                Schuljahr sj = lk.getKlasse().getSchuljahr();
                TreeLink schulj;
                if (!schuljahre.containsKey(sj.getName())) {
                    schulj = schulJahre.addChild(new TreeLink(sj.getName(), sj));
                    schuljahre.put(sj.getName(), schulj);
                } else {
                    schulj = schuljahre.get(sj.getName());
                }
                String kl = lk.getKlasse().getName();
                TreeLink klassenLink;
                if (!klassen.containsKey(sj.getName() + "/" + kl)) {
                    klassenLink = schulj.addChild(new TreeLink(kl, lk.getKlasse()));
                    klassen.put(sj.getName() + "/" + kl, klassenLink);
                } else {
                    klassenLink = klassen.get(sj.getName() + "/" + kl);
                }
                klassenLink.addChild(new TreeLink(lk.getGegenstand().getName(), lk));
                // For the current year (compared by id, not name), each class is mirrored once
                // under the "Akt." node, keyed "current/<class>", without subject children.
                if (currentSJ != null && currentSJ.getId()==sj.getId()) if (!klassen.containsKey("current/" + kl)) {
                    klassen.put("current/" + kl,aktSchulJahr.addChild(new TreeLink(kl, lk.getKlasse())));
                }
            }
        }
        for (String key : schuljahre.keySet()) {
            TreeLink sj = schuljahre.get(key);
            // Sorting a List<TreeLink> with Collections.sort requires TreeLink to be Comparable.
            // It orders the classes of each year and the subject leaves of each class.
            Collections.sort(sj.getChildren());
            for (TreeLink fach : sj.getChildren()) {
                Collections.sort(fach.getChildren());
            }
        }
        if (aktSchulJahr != null) {
            Collections.sort(aktSchulJahr.getChildren());
            for (TreeLink fach : aktSchulJahr.getChildren()) {
                Collections.sort(fach.getChildren());
            }
        }

        TreeLink beispiele = root.addChild(new TreeLink("Beispiele",null));
        // Classes belonging to a school year flagged as always valid are listed under "Beispiele"
        // regardless of the user's assignments.
        List<Klasse> kl = em.createQuery("select k from Klasse k join k.schuljahr sj where sj.immerGueltig = true ", Klasse.class).getResultList();
        for (Klasse k : kl) beispiele.addChild(new TreeLink(k.getName(),k));

        TreeLink profile = root.addChild(new TreeLink("Konfiguration",null));
        profile.addChild(new TreeLink("Profil anzeigen", l.getUser()));
        profile.addChild(new TreeLink("Klassenzuordnung",null));
        // "Themen-Abos" is offered only when subscription changes are not possible for the user,
        // matching the "Beispiele editieren" condition above.
        if (!u.isChangeAbosPossible()) profile.addChild(new TreeLink("Themen-Abos",null));
        profile.addChild(new TreeLink("Benutzer", null));
        profile.addChild(new TreeLink("Beurteilung", null));
        profile.addChild(new TreeLink("Statistik", null));
        if (!main.getL().getLicence().isAutomaticBill()) profile.addChild(new TreeLink("Dorreza", null));
        profile.addChild(new TreeLink("User-Konfiguration",null));
    }

    private void loadStudent(User u) {
        // The years node carries the student's class memberships as its object, and its children
        // are labelled "year  class" with two spaces, the form the student lookups in
        // getActivityPath search for.
        TreeLink schulJahre = root.addChild(new TreeLink(main.getL().loadText("Schuljahr")+"e", u.getSchuelerKlasses()));
        Schuljahr currentSJ = null;
        TreeLink aktSchulJahr = null;
        try {
            currentSJ = Schuljahr.current(em);
            aktSchulJahr = root.addChild(new TreeLink("Akt. "+main.getL().loadText("Schuljahr"), currentSJ));
            selectedLink = aktSchulJahr;
        } catch (Exception e) {}
        List<SchuelerKlasse> l_sk = u.getSchuelerKlasses();
        Date current = new Date();
        for (SchuelerKlasse sk : l_sk) {
            if (sk.getKlasse() != null && !Cmd.isEmpty(sk.getKurskennung())) {
                // TODO Was damit machen?
            }
            if (sk.getKlasse()!=null) {
                try {
                    Schuljahr sj = sk.getKlasse().getSchuljahr();
                    if (sj.fitsDate(current)) {
                        Klasse k = sk.getKlasse();
                    }
                    String Schuljahr = sk.getKlasse().getSchuljahr().getName();
                    String Klasse = sk.getKlasse().getName();
                    // A membership counts as valid only when it has no course code. Only valid
                    // ones are listed under the years node, and invalid ones appear under the
                    // current year with a "(nicht freigeschaltet)" suffix, carrying the membership
                    // instead of the class.
                    boolean valid = Cmd.isEmpty(sk.getKurskennung());
                    if (valid) schulJahre.addChild(new TreeLink(Schuljahr + "  " + Klasse, sk.getKlasse()));
                    // When currentSJ is null, this comparison throws; the stack trace is printed,
                    // and the years-node child added above remains.
                    if (currentSJ.getId() == sj.getId()) {
                        if (aktSchulJahr.getO() instanceof Schuljahr) {
                            long anz = 0;
                            // The count covers class memberships of all users in the current year,
                            // not only this student. When it is exactly 1, the "Akt." node's
                            // object is switched to that class, and later iterations skip the
                            // query because the object is no longer a Schuljahr.
                            anz = em.createQuery("select count(sk) from User u join u.schuelerKlasses sk join sk.klasse k where k.schuljahr = :sj", Long.class).setParameter("sj", (Schuljahr)aktSchulJahr.getO()).getSingleResult();
                            if (anz == 1 && !(aktSchulJahr.getO() instanceof Klasse)) aktSchulJahr.setO(sk.getKlasse());
                        }
                        if (valid) aktSchulJahr.addChild(new TreeLink(Schuljahr + "  " + Klasse, sk.getKlasse()));
                        else       aktSchulJahr.addChild(new TreeLink(Schuljahr + "  " + Klasse + " (nicht freigeschaltet)", sk));
                    }
                } catch (Exception e) {e.printStackTrace();}
            }
        }
        TreeLink beispiele = root.addChild(new TreeLink("Beispiele",null));
        List<Klasse> kl = em.createQuery("select k from Klasse k join k.schuljahr sj where sj.immerGueltig = true ", Klasse.class).getResultList();
        for (Klasse k : kl) beispiele.addChild(new TreeLink(k.getName(),k));

        root.addChild(new TreeLink("Dashboard", l.getUser()));
        root.addChild(new TreeLink("Mein Profil", l.getUser()));
    }

    private void loadExtern(User u) {
        Date d = new Date();
        // Only subscriptions whose start is strictly before now and whose end is strictly after
        // now are shown. A subscription with a missing date or topic throws and is skipped
        // silently.
        for (Subscription s : u.getSubscription()) {
            try {
                if (s.getVon().before(d) && s.getBis().after(d)) {
                    root.addChild(new TreeLink(s.getThema().getGegenstand().getName(), s.getThema()));
                }
            } catch (Exception e) {}
        }
        root.addChild(new TreeLink("Status der Fragesammlungen", null));
    }

    /**
     * Builds for the logged-in user and role from l, not from the argument. Any role other than
     * Global, Admin, Lehrer or Extern gets the student tree.
     */
    public void loadTree(User u) {
        root = new TreeLink(null, null, null);
        if (l.getCurrentRole()==Login.UserModes.Global) {
            loadGlobal();
        } else if (l.getCurrentRole()==Login.UserModes.Admin) {
            loadAdmin();
        } else if (l.getCurrentRole()==Login.UserModes.Lehrer) {
            loadTeacher(l.getUser());
        } else if (l.getCurrentRole()==Login.UserModes.Extern) {
            loadExtern(l.getUser());
        } else  {
            loadStudent(l.getUser());
        }
        // Converts the finished TreeLink tree into the PrimeFaces tree model; the flag's effect is
        // defined in TreeLink.setRoot.
        setRootNode(TreeLink.setRoot(root, true));
    }

    /**
     * The PrimeFaces node's data holds the TreeLink it was created from, and navigation is
     * delegated to main with false as the second argument.
     */
    public void onNavSelect(NodeSelectEvent event) {
        if (event==null) return;
        if (event.getTreeNode() == null) return;
        TreeLink l = (TreeLink)event.getTreeNode().getData();
        main.navigateTo(l, false);
    }

    /**
     * Paths are node labels joined by ';', each followed by ';'. For teachers, a missing subject
     * node is created under the class node, which must already exist because addChild is called on
     * the lookup result.
     */
    public TreeLink getPath(LehrerKlasse lk) {
        TreeLink gegenstLink = null;
        Klasse kl = lk.getKlasse();
        Schuljahr sj = kl.getSchuljahr();
        if (l.isSchueler()) {
            // Student paths start with the literal "Schuljahre;" and use the combined "year
            // class" label, with two spaces as in loadStudent. If nothing matches, null is
            // returned.
            String path = "Schuljahre;" + sj.getName() + "  " + kl.getName() + ";" + lk.getGegenstand().getName() + ";";
            gegenstLink = root.find(path);
        } else {
            String path = main.getL().loadText("Schuljahr")+"e;" + sj.getName() + ";" + kl.getName() + ";" + lk.getGegenstand().getName() + ";";
            gegenstLink = root.find(path);
            if (gegenstLink == null) {
                path = main.getL().loadText("Schuljahr")+"e;" + sj.getName() + ";" + kl.getName() + ";";
                gegenstLink = root.find(path);
                gegenstLink = gegenstLink.addChild(new TreeLink(lk.getGegenstand().getName(), lk));
            }
        }
        return gegenstLink;
    }

    public TreeLink getPath(String path) {
        // Only teachers can resolve free-form paths; every other role gets null.
        if (l.isLehrer()) {
            return root.find(path);
        } else return null;
    }

    /**
     * Builds a fresh chain of links from the activity up through its parent folders. For activity
     * A in folder F, this gives A with parent F, and then F is attached under the matching subject
     * node of the tree. The returned link is the one for the activity itself.
     */
    public TreeLink getActivityPath(Activity act) {
        Activity a = act;
        TreeLink aktLink = new TreeLink(act.getName(), act);
        TreeLink l = aktLink;
        while(a.getParentFolder() != null) {
            a = a.getParentFolder().getActivity();
            TreeLink par = new TreeLink(a.getName(), a);
            l.setParent(par);
            l = par;
        }
        // The teacher-class assignment comes from the topmost activity or, failing that, from its
        // assessment. Without either, the result is null.
        LehrerKlasse lk = a.getLehrerKlasse();
        if (lk==null) {
            if (a.getBeurteilung()==null) return null;
            else lk = a.getBeurteilung().getLehrerKlasse();
        }
        if (lk == null) return null;
        Klasse kl = lk.getKlasse();
        Schuljahr sj  = kl.getSchuljahr();
        TreeLink gegenstLink = null;
        if (this.l.isSchueler()) {
            String path = main.getL().loadText("Schuljahr")+"e;" + sj.getName() + "  " + kl.getName() + ";" + lk.getGegenstand().getName() + ";";
            gegenstLink = root.find(path);
            // A missing subject node is created under the "year  class" node, which must exist for
            // addChild to be called on it.
            if (gegenstLink == null) {
                path = main.getL().loadText("Schuljahr")+"e;" + sj.getName() + "  " + kl.getName() + ";";
                gegenstLink = root.find(path);
                gegenstLink = gegenstLink.addChild(new TreeLink(lk.getGegenstand().getName(), lk));
            }
        } else {
            String path = main.getL().loadText("Schuljahr")+"e;" + sj.getName() + ";" + kl.getName() + ";" + lk.getGegenstand().getName() + ";";
            gegenstLink = root.find(path);
            if (gegenstLink == null) {
                path = main.getL().loadText("Schuljahr")+"e;" + sj.getName() + ";" + kl.getName() + ";";
                gegenstLink = root.find(path);
                gegenstLink = gegenstLink.addChild(new TreeLink(lk.getGegenstand().getName(), lk));
            }
            // For non-students, the subject node's object is set to the assignment even when the
            // node was found with a different object.
            gegenstLink.setO(lk);
        }
        // Attaching the top of the chain links the activity path into the navigation tree, so the
        // activity is reachable from root through its subject node.
        if (gegenstLink != null) {
            l.setParent(gegenstLink);
        }
        return aktLink;
    }

    public DefaultTreeNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(DefaultTreeNode rootNode) {
        this.rootNode = rootNode;
    }

    public TreeNode getSelectedNode() {
        return selectedNode;
    }

    public void setSelectedNode(TreeNode selectedNode) {
        this.selectedNode = selectedNode;
    }

    public TreeLink getSelectedLink() {
        return selectedLink;
    }

    public void setSelectedLink(TreeLink selectedLink) {
        this.selectedLink = selectedLink;
    }
}
