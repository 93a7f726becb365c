/*
 * Clipboard entry of the question tree: the copied object, the tree node it came from, and whether
 * it was cut rather than copied. All fields are final; the type of the copied object is not
 * checked here.
 */
package melnoRa;

import java.io.Serializable;

import org.primefaces.model.TreeNode;

/** Inhalt der Zwischenablage des Fragenbaums: Kategorie oder Fragen, mit Herkunftsknoten und Ausschneiden-Flag */
public class CopyObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private final TreeNode from;
	private final Object copyObject;
	private final boolean cut;

	public CopyObject(TreeNode from, Object copyObject, boolean cut) {
		this.from = from;
		this.copyObject = copyObject;
		this.cut = cut;
	}

	public TreeNode getFrom() { return from; }

	public Object getCopyObject() { return copyObject; }

	public boolean isCut() { return cut; }
}
