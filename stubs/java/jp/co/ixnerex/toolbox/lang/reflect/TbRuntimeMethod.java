/*
 * Stand-in for a class of the bundled third-party DRM library's toolbox, which is not in the
 * tree: written from its caller view.View_setOnSystemUiVisibilityChangeListener.
 */
package jp.co.ixnerex.toolbox.lang.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A public method of an object looked up by name at run time, for APIs that only some Android
 * versions have. When the method is not there, apply does nothing and returns null.
 */
public class TbRuntimeMethod<T> {

	private final Object target;

	private final Method method;

	public TbRuntimeMethod(Object target, String name, Class<?>... parameterTypes) {
		this.target = target;
		Method m;
		try {
			m = target.getClass().getMethod(name, parameterTypes);
		}
		catch (NoSuchMethodException e) {
			m = null;
		}
		this.method = m;
	}

	/**
	 * Exceptions thrown by the method itself are rethrown unchecked.
	 */
	@SuppressWarnings("unchecked")
	public T apply(Object... args) {
		if (method == null) {
			return null;
		}
		try {
			return (T) method.invoke(target, args);
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		}
	}
}
