/*
 * Builds the category tree shown to a logged-in user from one native SQL query, drops categories
 * the user may not see, passes change/delete/insert flags down the tree and sums question counts
 * bottom up. The other methods rename, move, insert and delete Category entities through the
 * EntityManager, each wrapping its writes in UserTransaction begin/commit with rollback on
 * failure. getTreeNodes sets the root field that findNode starts from, so it must run first. The
 * row-key helpers renumber PrimeFaces children by position after insertNode or deleteNode changes
 * a parent's child list.
 */
package melnoRa.neu;

import at.letto.ServerConfiguration;
import at.letto.data.dto.enums.UserRights;
import at.letto.data.dto.enums.UserRightsModes;

import daten.database.Category;
import daten.database.MoodleRechte;
import daten.database.Question;
import daten.database.TestFrage;
import daten.database.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import org.primefaces.model.TreeNode;

/** 
 * Service für den Kategoriebaum. Hier ist alles ohne Bean-Handling.
 *
 */
public class TreeService {

    private EntityManager em;
    private UserTransaction utx;
    /**
     * Set only by getTreeNodes and read by findNode; stays null until getTreeNodes has run.
     */
    private CategoryTreeNode root;

    public TreeService(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    /** lädt und/oder erzeugt die Baumstruktur im TreeService
     * @param loginuser User im Baum hinein
     * @return Root Node des Baums*/
    public CategoryTreeNode getTreeNodes(User loginuser) {
        // lädt alle Kategorien und ihre Niveaus - Achtung, gibt Arrays in einem stream zurück und keine instances von irgendwelchen Objekten!
        Query q = em.createNativeQuery("SELECT  c.id, c.name, c.idParent, c.GLOBALCATEGORY, c.PRIVATECATEGORY, count(q.id) as qAnz, k.kompetenz, r.q_change, r.q_delete, r.q_insert, c.idSchool " +
                "FROM category c left join kompetenz k on k.id = c.KOMP_ID " +
                "left join question q on q.idCategory = c.id " +
                "left join moodleRechte r on r.IDKATEG = c.id and r.idUser = " + loginuser.getId() +
                " group by c.id, r.id, k.id order by c.idParent, c.categories_ORDER ");
        // Each row is an Object[] whose columns map by position to the constructor; the summed
        // count starts at 0, the child list empty and the parent null. If any cast in a row
        // throws, that row becomes a default node instead of aborting the whole load.
        List<CategoryTreeNode> erg = (List) q.getResultList().stream().map(x -> {
            Object[] line = (Object[]) x;
            try {
                CategoryTreeNode node = new CategoryTreeNode(
                        (int) line[0],
                        (String) line[1],
                        (Integer) line[2],
                        (boolean) line[3],
                        (boolean) line[4],
                        Math.toIntExact((long) line[5]),
                        0,
                        (String) line[6],
                        line[7] == null ? false : (boolean) line[7],
                        line[8] == null ? false : (boolean) line[8],
                        line[9] == null ? false : (boolean) line[9],
                        (Integer) line[10],
                        new ArrayList(),
                        null
                );
                return node;
            } catch (Exception e) {
                e.printStackTrace();
                return new CategoryTreeNode();
            }
        }).collect(toList());

        // Zusatzmaterial für Rechtebeschreibungen:
        List<String> users = loginuser.isUseAbosUsers() ? loginuser.getAboUsers().stream().map(user -> user.getName()).collect(toList()) :
                em.createQuery("SELECT u.name FROM User u where u.isTeacher = true and u.schule =:schule", String.class).setParameter("schule", loginuser.getSchule()).getResultList();
        // The login user has to be in this list, or level-1 filtering in iterateCategs would drop
        // the user's own category.
        if (!users.contains(loginuser.getName())) {
            users.add(loginuser.getName());
        }


        // A null list means the school allows all categories, so no topic restriction comes from
        // the school.
        List<String> schulCategs = loginuser.getSchule().isUseAllCategories() ?
                null : loginuser.getSchule().getCategories().stream().map(c -> c.getName()).collect(toList());
        if (schulCategs != null) {
            schulCategs.add("LeTTo"); // fügt Fragenpool automatisch ein
        }
        // Trace: user abos [A,B,C] and school [B,C,D,LeTTo] give [B,C] after retainAll and
        // [B,C,LeTTo] after the add; if both sources are null, themen stays null and level 0 keeps
        // every topic.
        List<String> abos = loginuser.isUseAbosCategory() ? loginuser.getAboCategories().stream().map(c -> c.getName()).collect(toList()) : null;
        if (abos == null && schulCategs != null) {
            abos = schulCategs;
        }
        if (abos != null && schulCategs != null) {
            abos.retainAll(schulCategs);
        }
        if (abos != null) {
            abos.add("LeTTo");
        }

        // Kategorien ohne Parent bekommen -1 als Parent-Id:

        erg.stream().filter(c -> c.getIdParent() == null).collect(toList()).forEach(c -> c.setIdParent(-1));
        //build a map where entities are keyed to their parent:
        Map<Integer, List<CategoryTreeNode>> map = erg.stream()
                .collect(groupingBy(CategoryTreeNode::getIdParent, LinkedHashMap::new, toList()));


        //now they may be linked to their children, excepting the root node:
        Map<Integer, CategoryTreeNode> emptyChildren = new HashMap<>();
        Map<Integer, CategoryTreeNode> emptyParents = new HashMap<>();

        // Trace with groups {-1:[R], 5:[A], 7:[C]}, R.id=5, A.id=7: key -1 creates placeholder P
        // and puts R in emptyChildren; key 5 takes R from there and adds A; key 7 takes A and adds
        // C. A real node met later adopts its placeholder's list through emptyParents.
        for (Integer idPar : map.keySet()) {
            if (idPar != null) {
                CategoryTreeNode p = null;
                if (emptyChildren.containsKey(idPar)) {
                    p = emptyChildren.get(idPar);
                    emptyChildren.remove(idPar);
                } else {
                    p = new CategoryTreeNode();
                    p.setId(idPar);
                    p.setCategories(new ArrayList<>());
                    if (idPar == -1) System.out.println(idPar);
                    emptyParents.put(idPar, p);
                }
                // füge alle Nodes zu den Parents hinzu
                CategoryTreeNode p1 = p;
                map.get(idPar).forEach(c -> {
                    p1.getCategories().add(c);
                    if (emptyParents.containsKey(c.getId())) {
                        c.setCategories(emptyParents.get(c.getId()).getCategories());
                        emptyParents.remove(c.getId());
                    } else {
                        emptyChildren.put(c.getId(), c);
                    }
                });

            }
        }
        // Only the first child of the -1 placeholder becomes root; any other top-level categories
        // are not reachable from root.
        root = (CategoryTreeNode) emptyParents.get(-1).getCategories().get(0);

        // Starts at level 0, so the root's direct children are checked as topics against abos.
        iterateCategs(root, 0, loginuser, users, abos);

        return root;
    }

    /**
     * Walks up through the parent links set in iterateCategs. A root "R", child "A" and node "B"
     * give "R/A/B"; if the top name is empty, the leading slash it produces is removed.
     */
    public String getPath(CategoryTreeNode node) {
        StringBuilder sb = new StringBuilder();
        sb.append(node.getName());
        CategoryTreeNode par = node;
        while (par != null) {
            par = par.getParent();
            if (par != null) sb.insert(0, par.getName()+"/");
        }
        return sb.toString().replaceAll("^/","");
    }


    //-----------------------------------------------------------------------------------------------
    // Hilfsklasse, um den Kategoriepfad zu bilden
    private String loadCategoryPath(CategoryTreeNode c) {
        StringBuilder sb = new StringBuilder();
        CategoryTreeNode x = c;
        while (x != null) {
            sb.insert(0,"/" + x.getName());
            x = x.getParent();
        }
        return sb.toString();
    }

    //-----------------------------------------------------------------------------------------------
    // Hilfsklasse, geht rekursiv über alle kategorien und zählt die Fragen zusammen...
    private int iterateCategs(CategoryTreeNode c, int level, final User u, List<String> users, List<String> themen) {
        String path = loadCategoryPath(c);
        // Example: user "u1" and path "/R/X/u1/Y" give "/R/X/u1/Y/", which contains "/u1/". Only
        // the parent's path is tested here, not the child's name.
        boolean userCateg = (path + "/").contains("/" + u.getName() + "/");
        int sumQuestions = c.getQuesionsInCategory();
        // An explicit iterator is needed so children can be removed while looping; the parent link
        // is set before filtering so that later path walks reach the root.
        Iterator<TreeNode> iter = c.getCategories().iterator();
        while (iter.hasNext()) {
            CategoryTreeNode child = (CategoryTreeNode) iter.next();
            child.setParent(c);
            // A private child is kept only when its parent's path passes through a segment named
            // after the login user.
            if ( child.isPrivateCategory() ) {
                if ( child.isPrivateCategory()
                        && !userCateg
                  ) {
                    iter.remove();
                    continue;
                }
            }
            // Ebenen:
            // - 0: Abo-Themen
            // - 1: Benutzer- und globale Kategorien
            // - ab 2: Unterkategorien, erben die Rechte des Parents
            switch (level) {
                case 0:
                    // check: Abo-Themen:
                    if (themen != null && !themen.contains(child.getName())) {
                        iter.remove();
                        continue;
                    }
                    child.setQ_change(child.isQ_change());
                    child.setQ_delete(child.isQ_delete());
                    child.setQ_insert(child.isQ_insert());
                    sumQuestions += iterateCategs(child, level + 1, u, users, themen);
                    break;
                case 1:
                    // A level-1 child stays if it is named after a listed user from an allowed
                    // school; otherwise only a global category survives.
                    if (!users.contains(child.getName()) || !checkSchule(child.getIdSchule(), u)) {
                        if ( !child.isGlobalCategory() ) {
                            iter.remove();
                            continue;
                        }
                    }
                    // The user's own category gets all three rights; any other gets a right if its
                    // own rights row or the parent grants it.
                    boolean isUser = u.getName().equals(child.getName());
                    child.setQ_change(isUser || child.isQ_change() || c.isQ_change());
                    child.setQ_delete(isUser || child.isQ_delete() || c.isQ_delete());
                    child.setQ_insert(isUser || child.isQ_insert() || c.isQ_insert());
                    sumQuestions += iterateCategs(child, level + 1, u, users, themen);
                    break;
                // Below level 1 a flag is only ever switched on, so once a right is true at an
                // ancestor it is true for the whole subtree.
                default:
                    if ( !child.isQ_change() ) child.setQ_change(c.isQ_change());
                    if ( !child.isQ_delete() ) child.setQ_delete(c.isQ_delete());
                    if ( !child.isQ_insert() ) child.setQ_insert(c.isQ_insert());
                    sumQuestions += iterateCategs(child, level + 1, u, users, themen);
            }
        }

        // sortiert die Kategorien der Ebenen 0 und 1 alphabetisch, LeTTo steht immer zuerst:
        if (level < 2) {
            // Orders by name with "LeTTo" placed first, and null nodes treated as smaller.
            Collections.sort(c.getCategories(), new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {
                    if (o1 == null) return -1;
                    if (((CategoryTreeNode) o1).getName().equals("LeTTo")) return -1;
                    if (o2 == null) return 1;
                    if (((CategoryTreeNode) o2).getName().equals("LeTTo")) return 1;
                    return ((CategoryTreeNode) o1).getName().compareTo(((CategoryTreeNode) o2).getName());
                }
            });
        }

        c.setSumQuestions(sumQuestions);
        return sumQuestions;
    }

    /**
     * A null or 0 school id means the category is not bound to any school.
     */
    private boolean checkSchule(Integer idSchule, User u) {
        return idSchule == null || idSchule == 0 || idSchule == u.getSchule().getId();
    }



    //-----------------------------------------------------------------------------------------------

    public CategoryTreeNode findNode(String path, boolean parentIfNotFound) {
        if (path == null || path.isEmpty()) return root;
        String[] ac = path.split("/");
        CategoryTreeNode cat = root;
        for (String name : ac) {
            CategoryTreeNode catChild = findChild(cat, name);
            if (catChild == null) {
                if (parentIfNotFound) return cat;
                    else return null;
            }
            cat = catChild;
        }
        return cat;
    }

    public Category getCategory(CategoryTreeNode node) {
        if ( node == null ) return null;
        return getCategory(node.getId());
  }

    /**
     * getSingleResult throws when no category has this id, so a missing id shows up as an
     * exception rather than null.
     */
    public Category getCategory(int id) {
        return em.createNamedQuery("Category.find", Category.class).setParameter("id", id).getSingleResult();
    }


    private CategoryTreeNode findChild(CategoryTreeNode node, String name) {
        if (node == null) return null;
        // Returns the first child with an equal name; duplicates past the first are never found.
        return (CategoryTreeNode) node.getChildren().stream().filter(n -> ((CategoryTreeNode) n).getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Counts ancestors, so the root gives 0 and its children give 1.
     */
    public int getParentCount(CategoryTreeNode node) {
        int i = 0;
        while ((node = node.getParent()) != null) i++;
        return i;
    }

    // Speichert den neuen Kategorenamen in der Datenbank
    public String saveCategoryName(int idCat, String name) {
        Category cat = getCategory(idCat);
        try {
            cat.setName(name);
            utx.begin();
            cat = em.merge(cat);
            utx.commit();
            return name;
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {

            }
            Msg.err("Kategoriename konnte nicht geändert werden", e.getMessage());
            e.printStackTrace();
            return cat != null ? cat.getName() : "";
        }
    }

    /**
     * idFrom is the old parent, idTo the new parent, idCopy the category that moves, and pos its
     * index in the new parent's list.
     */
    public boolean moveCategory(int idTo, int idFrom, int idCopy, int pos, User u) {

        Category from = getCategory(idFrom);
        Category to = getCategory(idTo);
        Category copy = getCategory(idCopy);

        // testet einfach auf die kopie und stellt sicher, dass der Pfad des neune ziels nicht mit dem pfad des elements beginnt||
        if (to.getPath().startsWith(copy.getPath())) {
            Msg.err("Zirkelbezug!", "Sie können keine Kategorie in einer Kindkategorie einfügen.");
            return false;
        }
        // entfernt die Kategorie aus der alten und der neuen Position

        from.getCategories().remove(copy);
        to.getCategories().remove(copy);
        System.out.println(to.getId());
        System.out.println(to.getCategories().stream().map(c -> c.getName()).collect(joining(",")));
        // A pos outside 0..size-1, e.g. -1, appends at the end.
        if (pos >= 0 && pos < to.getCategories().size()) {
            to.getCategories().add(pos, copy);
        } else {
            to.getCategories().add(copy);
        }
        copy.setParent(to);
        // bei verschieben in die erste ebene der datenbank muss immer eine globale kategorie daraus werden!
        if (to.getParentCount() == 1) {
            copy.setGlobalCategory(true);

            boolean userRights=false;
            for (MoodleRechte r : copy.getRechte()) {
                if ( r.getUser().equals(u) ) {
                    userRights=true;
                    break;
                }
            }
            if ( !userRights ){
                MoodleRechte r = new MoodleRechte(u,true,true,true);
                r.setCategory(copy);
                copy.getRechte().add(r);
            }
        }
        System.out.println(to.getCategories().stream().map(c -> c.getName()).collect(joining(",")));

        // Only the target and the moved category are merged; the old parent's list change is not
        // merged here.
        try {
            utx.begin();
            em.merge(to);
            em.merge(copy);
            utx.commit();
            return true;
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            return false;
        }
    }

    /**
     * On success the result carries the new id and the merged entity; on failure it carries only
     * the error text.
     */
    public InfoTreeService saveCategory(Category c) {
        try {
            utx.begin();
            c = em.merge(c);
            utx.commit();
            InfoTreeService info = new InfoTreeService(c.getId());
            info.setCategory(c);
            return info;
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            return new InfoTreeService("Fehler beim Speichern der Kategorie: " + e.getMessage());
        }
    }

    /**
     * Children are cleared first, depth first. Questions used in a saved test are only detached;
     * all others are merged and removed. It opens no transaction of its own.
     */
    public void delAllQuestions(Category c) {
        for (Category cat : c.getCategories()) {
            delAllQuestions(cat);
        }
        Iterator<Question> i = c.getQuestions().iterator();
        while (i.hasNext()) {
            Question qDel = i.next();
            boolean delFromDB = true;
            // Such questions must not be deleted because they are still used in a saved test.
            if (TestFrage.questionInTest(qDel, em)) { // es dürfen keine Fragen gelöscht werden, die in einem Testuse nach einem gespeicherten Test verwendet werden!
                delFromDB = false;
            }
            qDel.setCategory(null); // setzt zur Sicherheit den Context zurück, so kann die Frage gelöscht werden!
            i.remove();
            if (delFromDB) {
                qDel = em.merge(qDel);
                em.remove(qDel);
            }
        }
        c.getQuestions().clear();
    }

    /**
     * löscht eine Kategorie mit der übergebenen Id, force =true löscht auch alle Unterkategorien und Fragen mit.
     */
    public InfoTreeService deleteCategory(int idCat, boolean force, User u) {
        Category c = getCategory(idCat);
        if ( !u.getIsAdmin() ) {
            String msg = checkInsert(c, force, u, "");
            if ( msg != null && !msg.isEmpty() ) return new InfoTreeService("Sie haben nicht die Berechtigung zum Löschen in dieser Kategorie!");
        }

        //pos zufinden
        Category par = c.getParent();
        // The index is read before deletion because afterwards c is no longer in the list.
        int pos = par.getCategories().indexOf(c);

        try {
            utx.begin();
            // Without force only the category itself is removed; with force its subtree and
            // questions are removed too.
            if (force) {
                recursiveDelete(c);
            } else {
                c = em.merge(c);
                em.remove(c);
            }
            utx.commit();
            return new InfoTreeService(pos);
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            return new InfoTreeService("Fehler beim Löschen der Kategorie: " + e.getMessage());
        }
    }

    // löscht rekursiv; Fragen, die in Tests verwendet werden, werden nur von der Kategorie gelöst
    private void recursiveDelete(Category c) {
        Iterator<Question> iter = c.getQuestions().iterator();
        while (iter.hasNext()) {
            Question q = iter.next();
            if ( em.createQuery("select count(tf) from TestFrage tf join tf.question q where q=:q", Long.class).setParameter("q",q).getSingleResult()>0) {
                q.setCategory(null);
                em.merge(q);
            } else {
                q = em.merge(q);
                em.remove(q);
            }
            iter.remove();
        }
        c.getCategories().forEach(ch -> recursiveDelete(ch));
        c.getCategories().clear();
        c = em.merge(c);
        em.remove(c);
    }

    /**
     * Checks run in order: blank name, missing parent, rights, then duplicate name. The duplicate
     * check uses the name before "/" is replaced, so "a/b" is checked as given and stored as
     * "a-b".
     */
    public InfoTreeService insertCat(int idParent, String categ, boolean global, User u) {
        Category parent = getCategory(idParent);
        // check:
        if (categ != null &&  categ.trim().equals("") ) return new InfoTreeService("Es kann keine namenlose Kategorie eingefügt werden!");
        if (parent == null) return new InfoTreeService("Die Einfügekategorie konnte nicht gefunden werden!");

        String msg = checkInsert(parent, global, u, categ);
        if ( !msg.isEmpty()) return new InfoTreeService(msg);

        if (parent.findSubCategory(categ) != null) {
            return new InfoTreeService("Diese Kategorie besteht bereits und kann damit nicht mehr eingefügt werden!");
        }
        // "/" separates path segments in findNode and the path builders, so it cannot appear
        // inside a name.
        if (categ.contains("/")) {
            categ = categ.replaceAll("\\/", "-");
        }
        Category newCat = addCategory(parent, categ, global);
        // A new global category gets full rights for its creator, since global categories are the
        // ones iterateCategs keeps without a user-name match.
        if (global) {
            MoodleRechte r = new MoodleRechte(u, true, true, true);
            r.setCategory(newCat);
            newCat.getRechte().add(r);
        }
        try {
            utx.begin();
            // The new category is persisted and the parent merged in the same transaction, so the
            // parent's list and the new row commit together.
            em.persist(newCat);
            parent = em.merge(parent);
            utx.commit();
            return new InfoTreeService(newCat.getId());
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            return new InfoTreeService("Datenbankfehler:" + e.getMessage());
        }
    }

    /**
     * Links both sides of the parent/child relation in memory only; persisting is left to the
     * caller.
     */
    private Category addCategory(Category parent, String name, boolean global) {
        Category newCat = new Category();
        newCat.setName(name);
        newCat.setGlobalCategory(global);
        return addCategory(parent, newCat);
    }

    private Category addCategory(Category parent, Category newCat) {
        parent.getCategories().add(newCat);
        newCat.setParent(parent);
        return newCat;
    }

    /**
     * Returns an empty string when insertion is allowed, otherwise a message; the callers test for
     * empty text.
     */
    private String checkInsert(Category selCat, boolean admin, User u, String categName) {
        if (selCat == null) return ServerConfiguration.service.Res("Error.CategoryEmpty");
        // A path that splits into fewer than two segments marks a base category, where only an
        // admin with the admin flag, or a name equal to the user's name, may insert.
        if (selCat.getCategoryPath().split("/").length < 2) { // Basiskategorie
            if ( u.getIsAdmin() && admin ) return "";
            if ( u.getName().equals(categName) ) return "";
            return "Achtung, Einfügen / Ändern in einer Basiskategorie ist nicht möglich!";
        }
        UserRights r = selCat.checkRights(u,null, UserRightsModes.Insert,null);
        if ( !r.isEditable() ) return "Keine Rechte!";
        return "";
    }



    /**
     * Keys are positional: parent "0_1" gives its children "0_1_0", "0_1_1", and so on. Only
     * direct children are renumbered.
     */
    public void setNodeRowKeys(CategoryTreeNode n) {
        Integer i = 0;
        for (TreeNode child : n.getChildren()) {
            child.setRowKey(n.getRowKey() + "_" + i++);
        }
    }

    /**
     * Same numbering applied to the whole subtree, parents before their children, so each child
     * sees its parent's new key.
     */
    public void setNodeRowKeysRekursiv(CategoryTreeNode n) {
        String rowParent = n.getRowKey();
        Integer i = 0;
        for (TreeNode child : n.getChildren()) {
            child.setRowKey(rowParent + "_" + i++);
            setNodeRowKeysRekursiv((CategoryTreeNode) child);
        }
    }


    public void insertNode(CategoryTreeNode parent, CategoryTreeNode newNode) {
        parent.getChildren().add(newNode);
        setNodeRowKeys(parent);
    }

    /**
     * Removing the middle of three children turns the former "_2" into "_1"; grandchildren keep
     * their old keys because setNodeRowKeys does not recurse.
     */
    public void deleteNode(CategoryTreeNode delNode) {
        CategoryTreeNode parent = delNode.getParent();
        parent.getChildren().remove(delNode);
        setNodeRowKeys(parent);
    }


}
