/*
 * Session-scoped bean, reachable as tb, that holds the toolbar state: which tree the selection
 * came from, the selected object and node, and a copy buffer. setSelection records the tree and
 * the object together, and isTestNode looks only at the tree.
 */
package melnoRa.neu;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import lombok.Getter;
import lombok.Setter;

import melnoRa.CopyObject;

import org.primefaces.model.TreeNode;

/** Zustand der Werkzeugleiste der Fragensammlung: Auswahl und Zwischenablage */
@Named("tb")
@SessionScoped
@Getter @Setter
public class Toolbar implements Serializable {
	private static final long serialVersionUID = 1L;
	private SelTree selTree;
	/**
	 * These transient fields are not serialized with the session, so after the session is restored
	 * they are null while selTree keeps its value.
	 */
	private transient Object selObject;
	private transient TreeNode selNode;
	private transient CopyObject copyObject;

	public void setSelection(SelTree selTree, Object selObject) {
		this.selTree = selTree;
		this.selObject = selObject;
	}

	/** ausgewählt ist ein Test (Testbaum) */
	public boolean isTestNode() {
		return selTree == SelTree.Test;
	}
}
