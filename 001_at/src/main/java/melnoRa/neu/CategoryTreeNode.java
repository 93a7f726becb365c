/*
 * Node of the category tree shown with PrimeFaces. It is its own data object, its children are the
 * categories list, and its fields carry the category id, name, question counts, competence text
 * and the user's change, delete and insert rights. Lombok generates the getters and setters that
 * are not written out here.
 */
package melnoRa.neu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.model.TreeNode;

/** Knoten des Kategorienbaums mit Fragenanzahl und den Rechten des angemeldeten Benutzers */
@Getter @Setter
public class CategoryTreeNode implements TreeNode, Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name = "";
	private Integer idParent;
	private boolean globalCategory;
	private boolean privateCategory;
	private int quesionsInCategory;
	private int sumQuestions;
	private String kompetenz = "";
	private boolean q_change;
	private boolean q_delete;
	private boolean q_insert;
	private Integer idSchule;
	/**
	 * getChildren returns this list itself, so adding to it adds a child; the child's parent is
	 * not set by that.
	 */
	private ArrayList<TreeNode> categories = new ArrayList<>();
	private CategoryTreeNode parent;
	private String type = "default";
	private boolean expanded;
	private boolean selected;
	private boolean selectable = true;
	private boolean partialSelected;
	private String rowKey;

	public CategoryTreeNode() { }

	/**
	 * The raw ArrayList is stored unchecked as the children list, without copying.
	 */
	@SuppressWarnings("unchecked")
	public CategoryTreeNode(int id, String name, Integer idParent, boolean globalCategory, boolean privateCategory,
			int quesionsInCategory, int sumQuestions, String kompetenz, boolean q_change, boolean q_delete, boolean q_insert,
			Integer idSchule, ArrayList categories, CategoryTreeNode parent) {
		this.id = id;
		this.name = name;
		this.idParent = idParent;
		this.globalCategory = globalCategory;
		this.privateCategory = privateCategory;
		this.quesionsInCategory = quesionsInCategory;
		this.sumQuestions = sumQuestions;
		this.kompetenz = kompetenz;
		this.q_change = q_change;
		this.q_delete = q_delete;
		this.q_insert = q_insert;
		this.idSchule = idSchule;
		this.categories = categories;
		this.parent = parent;
	}

	/**
	 * The Integer overload maps null to 0, because id is a primitive int.
	 */
	public void setId(Integer id) { this.id = id == null ? 0 : id; }

	/**
	 * The node is its own data, so a selected tree node yields the CategoryTreeNode itself.
	 */
	@Override public Object getData() { return this; }
	@Override public List<TreeNode> getChildren() { return categories; }
	@Override public int getChildCount() { return categories.size(); }
	/**
	 * A node is a leaf when it has no child categories.
	 */
	@Override public boolean isLeaf() { return categories.isEmpty(); }
	@Override public CategoryTreeNode getParent() { return parent; }
	/**
	 * Any parent that is not a CategoryTreeNode throws ClassCastException.
	 */
	@Override public void setParent(TreeNode parent) { this.parent = (CategoryTreeNode) parent; }
	public void setParent(CategoryTreeNode parent) { this.parent = parent; }
	@Override public void clearParent() { parent = null; }

	@Override
	public String toString() { return name; }
}
