/*
 * Builds a small TreeLink tree and checks two things: lookup by a path of names, each ended by ;,
 * and the PrimeFaces DefaultTreeNode copy made by setRoot.
 */
package letto.components;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.primefaces.model.DefaultTreeNode;

class TreeLinkTest {

	/** Pfade wie in Navigation.getPath: Namen getrennt und abgeschlossen durch ";" */
	@Test
	void findFollowsNamePathAndSetRootMirrorsTree() {
		TreeLink root = new TreeLink("", null, null);
		TreeLink sj = root.addChild(new TreeLink("Schuljahre", null));
		// Passing sj to the constructor links jahr under sj without addChild, as the getParent
		// check shows.
		TreeLink jahr = new TreeLink("2024/25", sj, "SJ");
		TreeLink fach = jahr.addChild(new TreeLink("4AHET", null)).addChild(new TreeLink("MATH", "LK"));
		assertSame(fach, root.find("Schuljahre;2024/25;4AHET;MATH;"));
		assertSame(jahr, fach.getParent().getParent());
		// An unknown name anywhere in the path gives null.
		assertNull(root.find("Schuljahre;2024/25;4BHET;"));
		assertSame(root, root.find(""));
		DefaultTreeNode n = TreeLink.setRoot(root, true);
		assertSame(root, n.getData());
		var sjNode = n.getChildren().get(0);
		assertSame(sj, sjNode.getData());
		assertTrue(sjNode.isExpanded());
		assertSame(fach, sjNode.getChildren().get(0).getChildren().get(0).getChildren().get(0).getData());
	}
}
