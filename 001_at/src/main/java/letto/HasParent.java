package letto;

/** Objekt mit einem Elternobjekt vom Typ T */
public interface HasParent<T> {
	/**
	 * T is the type of the parent, not necessarily the implementing type.
	 */
	T getParent();
	void setParent(T parent);
}
