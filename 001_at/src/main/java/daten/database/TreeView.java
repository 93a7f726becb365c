package daten.database;

import java.util.List;

/** Element eines Baumes mit Kindelementen */
public interface TreeView {
	/**
	 * Returns the direct child elements of this node.
	 */
	List<TreeView> getTreeChildren();
}
