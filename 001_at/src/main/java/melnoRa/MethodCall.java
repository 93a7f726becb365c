/*
 * Stores an object, a method name and arguments so the call can run later, for example after the
 * user answers a prompt. execFunction runs the stored call at most once. invoke finds the public
 * method by name, argument count and argument types through reflection.
 */
package melnoRa;

import java.io.Serializable;
import java.lang.reflect.Method;

/** gemerkter Methodenaufruf, der nach einer Rückfrage (z.B. Speichern der Frage) ausgeführt wird */
public class MethodCall implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Because this field is transient, it is null after deserialization, and execFunction then
	 * does nothing.
	 */
	private transient Object obj;
	private String name;
	private Object[] params;

	public void setFunction(Object obj, String name, Object... params) {
		this.obj = obj;
		this.name = name;
		this.params = params == null ? new Object[0] : params;
	}

	/** führt den gemerkten Aufruf einmal aus */
	public void execFunction() {
		if (obj == null || name == null) return;
		Object o = obj;
		// The target is cleared before invoking, so a second execFunction, even one made from
		// inside the invoked method, does nothing.
		obj = null;
		invoke(o, name, params);
	}

	/** ruft die öffentliche Methode name mit passender Parameterzahl und -typen auf */
	static Object invoke(Object o, String name, Object[] params) {
		// getMethods covers inherited public methods. The first compatible overload in the array's
		// order is called.
		for (Method m : o.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != params.length) continue;
			Class<?>[] t = m.getParameterTypes();
			boolean ok = true;
			for (int i = 0; i < t.length && ok; i++)
				ok = params[i] == null ? !t[i].isPrimitive() : wrap(t[i]).isInstance(params[i]);
			if (!ok) continue;
			try {
				return m.invoke(o, params);
			} catch (ReflectiveOperationException e) {
				// For an InvocationTargetException the method's own exception is wrapped, not the
				// reflection wrapper.
				throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
			}
		}
		throw new RuntimeException("Methode " + name + " nicht gefunden in " + o.getClass().getName());
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) return c;
		if (c == boolean.class) return Boolean.class;
		if (c == int.class) return Integer.class;
		if (c == long.class) return Long.class;
		if (c == double.class) return Double.class;
		if (c == float.class) return Float.class;
		if (c == char.class) return Character.class;
		if (c == byte.class) return Byte.class;
		// Short is returned for the last remaining primitive type, short.
		return Short.class;
	}
}
