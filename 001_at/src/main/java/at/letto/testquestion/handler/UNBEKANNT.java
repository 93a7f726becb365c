/*
 * Backs a test view. initTestTree builds a navigation tree whose entries all link to the given
 * test, only for admins or teachers, and keeps its root in testRoot. setPluginDef creates a
 * question plugin from a definition string by reflection. copyDialog holds whether the copy dialog
 * is shown and is read and set through its getter and setter.
 */
package at.letto.testquestion.handler;

import at.letto.plugins.service.QuestionPluginService;

import daten.database.Activity;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.User;

import java.lang.reflect.Constructor;

import javax.enterprise.inject.spi.CDI;

import letto.components.TreeLink;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class UNBEKANNT {

    private DefaultTreeNode testRoot=null;
    // Testbaum bei diesem Test wird dieser Knoten ausgewählt
    private TreeNode selectedTestNode;

    /**
     * Baum setzen
     * @param u
     * @param t
     */
    public void initTestTree(User u, Test t) {
        // Reset first, so users without admin or teacher rights end with no tree.
        testRoot = null;
        if(u.getIsAdmin() || u.getIsTeacher()) {
            // Empty root whose six children are the menu entries, in display order.
            TreeLink testTree = new TreeLink("",null,null);
            testTree.addChild(new TreeLink("Zum Test",t));
            testTree.addChild(new TreeLink("Testeinstellungen",t));
            testTree.addChild(new TreeLink("Fragen bearbeiten",t));
            testTree.addChild(new TreeLink("Teststatistik",t));
            testTree.addChild(new TreeLink("Ergebnisse",t));
            testTree.addChild(new TreeLink("Test Beenden",t));
            testRoot = TreeLink.setRoot(testTree,true);
        }
    }

    /**
     * ActivityCopy Anzeigen
     */
    private boolean copyDialog = false;

    public void copyActivity(Activity a, boolean copy) {
    }

    public int showUnits() {
        return 0;
    }

    // *********************************************************************

    public void reloadPluginImage() {

    }

    public void setPluginDef(String piDef) {
        // The expected form is class name, name and optional parameters separated by ";#;", e.g.
        // "a.b.P;#;N;#;x=1"; a missing third part leaves params empty.
        String parameters[] = piDef.split(";#;");
        try {
            String className = parameters[0];
            String name = parameters[1];
            String params = "";
            try {
                params = parameters[2];
            } catch (Exception e) {
            }
            // The class is loaded without initialising it; asSubclass rejects classes that are not
            // a QuestionPluginService, and the plugin needs a constructor taking two strings. Any
            // failure, including a missing name part, is caught and ignored.
            Class<? extends QuestionPluginService> c = Class.forName(className, false, UNBEKANNT.class.getClassLoader())
                    .asSubclass(QuestionPluginService.class);
            Constructor<? extends QuestionPluginService> constructor = c.getConstructor(String.class, String.class);
            QuestionPluginService pi = constructor.newInstance(name, params);
            CDI.current().getBeanManager();
        } catch (Exception e) {

        }
    }

    public void showFeedbackInDialog(TestDetail detail) {
    }

    public boolean isCopyDialog() {
        return copyDialog;
    }

    public void setCopyDialog(boolean copyDialog) {
        this.copyDialog = copyDialog;
    }
}
