package letto.components;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/** Eintrag im Navigationsbaum: Name, verknüpftes Objekt, Eltern- und Kindeinträge */
public class TreeLink implements Serializable, Comparable<TreeLink> {
	private static final long serialVersionUID = 1L;
	private String name;
	private Object o;
	private TreeLink parent;
	/**
	 * Final and returned directly by getChildren, so callers change the tree through this list.
	 */
	private final List<TreeLink> children = new ArrayList<>();

	public TreeLink(String name, Object o) {
		this.name = name;
		this.o = o;
	}

	/** neuer Eintrag mit dem Objekt o, der unter parent eingehängt wird */
	public TreeLink(String name, TreeLink parent, Object o) {
		this(name, o);
		// A null parent leaves this as a root entry.
		if (parent != null) parent.addChild(this);
	}

	public TreeLink addChild(TreeLink child) {
		children.add(child);
		// Does not remove the child from an earlier parent's list.
		child.parent = this;
		return child;
	}

	/** sucht einen Eintrag über den Pfad der Namen, getrennt und abgeschlossen durch ";" (z.B. "a;b;") */
	public TreeLink find(String path) {
		TreeLink akt = this;
		// Empty segments are skipped, so "a;;b;" works and an empty path returns this entry. Among
		// children with the same name, the first one wins.
		for (String n : path.split(";")) {
			if (n.isEmpty()) continue;
			TreeLink next = null;
			for (TreeLink c : akt.children) if (n.equals(c.name)) { next = c; break; }
			if (next == null) return null;
			akt = next;
		}
		return akt;
	}

	/** baut den PrimeFaces-Baum mit den TreeLinks als Daten der Knoten */
	public static DefaultTreeNode setRoot(TreeLink root, boolean expanded) {
		// The root node itself gets no expanded flag; only its descendants do.
		DefaultTreeNode node = new DefaultTreeNode(root, null);
		add(node, root, expanded);
		return node;
	}

	private static void add(TreeNode node, TreeLink l, boolean expanded) {
		for (TreeLink c : l.children) {
			TreeNode n = new DefaultTreeNode(c, node);
			n.setExpanded(expanded);
			add(n, c, expanded);
		}
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public Object getO() { return o; }

	public void setO(Object o) { this.o = o; }

	public Object getObject() { return o; }

	public TreeLink getParent() { return parent; }

	/**
	 * Changes only the back reference; no children list is updated.
	 */
	public void setParent(TreeLink parent) { this.parent = parent; }

	public List<TreeLink> getChildren() { return children; }

	@Override
	public int compareTo(TreeLink t) { return String.valueOf(name).compareTo(String.valueOf(t.name)); }

	@Override
	public String toString() { return name; }
}
