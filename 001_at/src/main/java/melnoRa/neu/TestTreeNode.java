package melnoRa.neu;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.LehrerKlasse;

import org.primefaces.model.DefaultTreeNode;

/** Knoten des Testbaums: eine LehrerKlasse oder eine Activity (Ordner, Test, ...) */
public class TestTreeNode extends DefaultTreeNode {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by reloadChildren or the setter, so callers can load a node's children once and
	 * skip later reloads.
	 */
	private boolean childrenFetched;

	public TestTreeNode(Activities data) {
		super(data);
	}

	public Activity getActivity() {
		return getData() instanceof Activity ? (Activity) getData() : null;
	}

	public LehrerKlasse getLehrerKlasse() {
		return getData() instanceof LehrerKlasse ? (LehrerKlasse) getData() : null;
	}

	/** Ordner, in den Activities eingefügt werden können */
	public boolean isFolder() {
		Activity a = getActivity();
		return a != null && a.isFolder();
	}

	/** lädt die Kindknoten (eine Ebene) aus den Activities des Knotens neu */
	public void reloadChildren() {
		// Clearing first makes a reload replace the children instead of appending a second copy.
		getChildren().clear();
		if (getData() instanceof Activities)
			for (Activity a : ((Activities) getData()).getActivities()) getChildren().add(new TestTreeNode(a));
		childrenFetched = true;
	}

	@Override
	public boolean isLeaf() {
		// For Activities data, being a leaf depends on the data, not on loaded children, so a node
		// with activities shows as expandable before its children are fetched.
		if (getData() instanceof Activities) return ((Activities) getData()).getActivities().isEmpty();
		return super.isLeaf();
	}

	public boolean isChildrenFetched() { return childrenFetched; }

	public void setChildrenFetched(boolean childrenFetched) { this.childrenFetched = childrenFetched; }
}
