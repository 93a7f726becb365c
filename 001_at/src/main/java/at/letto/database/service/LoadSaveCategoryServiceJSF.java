/*
 * Changes the question-category tree through JPA, wrapping each database change in the
 * UserTransaction it is given. Categories form a tree through parent and child lists, and rights
 * are found by building a slash-separated path from a category's ancestors and checking whether
 * the user's name is one of the path segments. Inserting, deleting and moving categories keep both
 * sides of the parent–child link in step before merging. Results come back as CategoryServiceInfo
 * or a boolean.
 */
package at.letto.database.service;

import at.letto.data.dto.category.CategoryDTO;
import at.letto.data.dto.enums.UserRights;
import at.letto.data.dto.enums.UserRightsModes;
import at.letto.user.dto.UserDto;

import daten.database.Category;
import daten.database.MoodleRechte;
import daten.database.Question;
import daten.database.TestFrage;
import daten.database.User;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class LoadSaveCategoryServiceJSF implements LoadSaveCategoryService {
    private EntityManager em;
    private UserTransaction utx;
    private UserService userService;

    public LoadSaveCategoryServiceJSF(EntityManager em, UserTransaction utx, UserService userService) {
        this.em = em;
        this.utx = utx;
        this.userService = userService;
    }


    @Override
    public CategoryServiceInfo loadCategory(int id) {
        return null;
    }

    @Override
    public CategoryServiceInfo loadCategoryQuestions(int id) {
        return null;
    }

    @Override
    public CategoryServiceInfo saveCategory(CategoryDTO dl) {
        return null;
    }

    /**
     * Counts ancestors by walking parent links: a root gives 0 and a direct child of a root gives
     * 1.
     */
    public int getParentCount(Category c) {
        int i=0;
        while ((c = c.getParent()) != null) {
            i++;
        }
        return i;
    }

    @Override
    public List<CategoryDTO> getTreeCategories(int idUser) {
        return null;
    }

    /**
     * Moves the category idCopy from idFrom under idTo. It is taken out of both child lists first,
     * so a move within the same parent does not leave two copies behind. An in-range pos, e.g. 0
     * for the first slot, inserts it at that index; any other pos appends it.
     */
    public boolean moveCategory(int idTo, int idFrom, int idCopy, int pos, User u) {
        Category from = getCategory(idFrom);
        Category to = getCategory(idTo);
        Category copy = getCategory(idCopy);
        from.getCategories().remove(copy);
        to.getCategories().remove(copy);
        if (pos>=0 && pos < to.getCategories().size()) to.getCategories().add(pos,copy);
        else to.getCategories().add(copy);
        copy.setParent(to);
        // When the target has exactly one ancestor, the moved category is marked global, and u
        // gets full MoodleRechte on it unless a rights entry for u is already present.
        if (this.getParentCount(to)==1) {
            copy.setGlobalCategory(true);
            boolean userRights = false;
            for (MoodleRechte r : copy.getRechte()) {
                if (r.getUser().equals(u)) { userRights = true; break; }
            }
            if (!userRights) {
                MoodleRechte r = new MoodleRechte(u, true, true, true);
                r.setCategory(copy);
                copy.getRechte().add(r);
            }
        }
        // Only the target and the moved category are merged; any failure rolls back and returns
        // false.
        try {
            utx.begin();
            em.merge(to);
            em.merge(copy);
            utx.commit();
            return true;
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) { }
            return false;
        }
    }

    /**
     * Uses getSingleResult, so by JPA rules a missing id throws NoResultException rather than
     * returning null.
     */
    private Category getCategory(int id) {
        return em.createNamedQuery("Category.find", Category.class).setParameter("id", id).getSingleResult();
    }

    @Override
    public CategoryServiceInfo saveCategoryName(int idCat, String name){
        CategoryServiceInfo info = new CategoryServiceInfo();
        Category cat = getCategory(idCat);
        try {
            cat.setName(name);
            utx.begin();
            cat = em.merge(cat);
            utx.commit();
            return null;
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) { }
            info.setErrMsg("Kategoriename konnte nicht geändert werden "+e.getMessage());
            e.printStackTrace();
            return info;
        }

    }

    //löscht alle Fragen einer Kategorie rekursiv mit allen Unterkategorien
    public void delAllQuestions(int idCat) {
        // Subcategories are emptied first, depth first. Each question is then detached from this
        // category through the iterator, and it is removed from the database only when no test
        // refers to it.
        Category c = getCategory(idCat);
        for (Category cat : c.getCategories()) delAllQuestions(cat.getId());
        Iterator<Question> i = c.getQuestions().iterator();
        while (i.hasNext()) {
                Question qDel = i.next();
                boolean delFromDB = true;

                if (questionInTest(qDel, em)) delFromDB = false;

                    qDel.setCategory(null);
                    i.remove();

                if (delFromDB) {
                    //Frage wird in keinem Test verwendet
                    qDel = em.merge(qDel);
                    em.remove(qDel);
                }

        }
        c.getQuestions().clear();
    }

    /**
     * True when the named query finds at least one TestFrage for the question's id.
     */
    public static boolean questionInTest(Question q, EntityManager em) {
        List<TestFrage> tf = em.createNamedQuery("TestFrage.findQuestion").setParameter("idQuestion", q.getId()).getResultList();
        if (tf.size()>0) return true;
        return false;
    }


    // Kategorie aus der Datenbank löschen

    public CategoryServiceInfo deleteCategory(int idCat, boolean force, UserDto u) {
        Category c = getCategory(idCat);
            CategoryServiceInfo ret = null;
            if (!u.isAdmin()) {
                ret = checkInsert(c, force, u, "");
                if (!ret.isSuccess()) {
                    ret.setErrMsg("Sie haben nicht die Berechtigung zum Löschen in dieser Kategorie!");
                    return ret;
                }
            }
            Category par = c.getParent();
            int pos = par.getCategories().indexOf(c);
            try {
                utx.begin();
                // With force, all subcategories are removed first by recursiveDelete; without it,
                // only this category is merged and removed.
                if (force) {
                    recursiveDelete(c);
                } else {
                    c = em.merge(c);
                    em.remove(c);
                }
                utx.commit();
                return new CategoryServiceInfo(pos);
            } catch (Exception e) {
                try { utx.rollback(); } catch (Exception e1) { }
                return new CategoryServiceInfo("Fehler beim Löschen der Kategorie: "+e.getMessage());
            }
    }

    /**
     * Removes children before their parent, clearing the child list so the parent no longer refers
     * to removed rows.
     */
    private void recursiveDelete(Category c) {
        c.getCategories().forEach(ch -> recursiveDelete(ch));
        c.getCategories().clear();
        c = em.merge(c);
        em.remove(c);
    }

    public CategoryServiceInfo insertCat(int idParent, String categ, boolean global, UserDto u) {
        Category parent = getCategory(idParent);
        // A name made only of whitespace is rejected.
        if (categ != null && categ.trim().equals("")) {
            return new CategoryServiceInfo("Es kann keine namenlose Kategorie eingefügt werden!");
        }
        if (parent == null) {
            return new CategoryServiceInfo("Die Einfügekategorie konnte nicht gefunden werden!");
        }

        CategoryServiceInfo ret = checkInsert(parent, global, u, categ);
        if (!ret.isSuccess()) return ret;

        // A slash in a name would split into extra segments when getCategoryPath is split in
        // checkRights, so slashes are replaced, e.g. "A/B" becomes "A-B".
        if (categ.contains("/")) categ = categ.replaceAll("\\/","-");

        Category newCat = addCategory(parent, categ, global);
        // The new category is persisted and its parent merged in one transaction; the id is read
        // after the commit and returned as the success result.
        try {
            utx.begin();
            em.persist(newCat);
            parent = em.merge(parent);

            utx.commit();
            return new CategoryServiceInfo(newCat.getId());
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) { }
            return new CategoryServiceInfo("Datenbankfehler:"+e.getMessage());
        }
    }
    /**
     * Links both sides, adding the child to the parent's list and setting its parent.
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

    // Hilfsfunktion für neue Kategorien und zum Löschen

    private CategoryServiceInfo checkInsert(Category selCat, boolean admin, UserDto u, String categName) {

        if (selCat == null) return new CategoryServiceInfo("Error.CategoryEmpty");

        if (!u.isAdmin()) {
            UserRights rights = checkRights(selCat, u, null, null, em);
            if (rights != UserRights.Owner && rights != UserRights.Owner_foreign_Question
                    && !(rights == UserRights.MainCategory && u.getName().equals(categName)))
                return new CategoryServiceInfo("Sie haben nicht die Berechtigung in dieser Kategorie!");
        }

        CategoryServiceInfo categoryServiceInfo = new CategoryServiceInfo();
        categoryServiceInfo.setSuccess(true);
        return categoryServiceInfo;
    }


    /**
     * Lower-cases the category path and splits it on "/". A path with fewer than two segments
     * counts as MainCategory. If any segment equals the lower-cased user name, the result is
     * Owner, or Owner_foreign_Question when q belongs to another user. Otherwise it returns null.
     */
    public UserRights checkRights(Category c, UserDto u, Question q, UserRightsModes mode, EntityManager em) {
        if (u==null) return UserRights.NoRights;

        String path = getCategoryPath(c).toLowerCase();
        String [] p = path.split("/");
        if (p.length<2) return UserRights.MainCategory;

            if (Arrays.asList(p).contains(u.getName().toLowerCase())) {
                // Kategorie gehört dem User, fremde Fragen werden gesondert gekennzeichnet
                    if (q != null && u.getId() != q.getIdUser()) return UserRights.Owner_foreign_Question;
                    return UserRights.Owner;
            }
            return null;
    }

    /**
     * The path is made of the ancestors' names plus the category's own name, e.g. root "" →
     * "Users" → "max" gives "Users/max".
     */
    public String getCategoryPath(Category c) {
        return getParentPath(c) + c.getName();
    }

    /**
     * Builds the path of ancestor names, each followed by "/". An ancestor with an empty name is
     * skipped, and a category without a parent contributes nothing.
     */
    public String getParentPath(Category parent) {
        if (parent == null)
            return "";
        if (parent != null) {
            Category p = parent.getParent();
            if (p == null)
                return "";
            if (p.getName().length() > 0)
                return getParentPath(p) + p.getName() + "/";
            else
                return getParentPath(p);
        }
        return "";
    }


}
