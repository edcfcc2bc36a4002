/*
 * Registers a system UI visibility listener on a View through reflection and a dynamic proxy, so
 * callers never name the platform listener type directly. The constructor looks up View's nested
 * OnSystemUiVisibilityChangeListener interface once, and only on Honeycomb or later. setListener
 * wraps the caller's listener in a proxy of that interface and invokes the View's setter
 * reflectively through TbRuntimeMethod. Where the lookup yields null, setListener does nothing.
 */
package jp.co.ixnerex.toolbox.view;

import android.os.Build;
import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.co.ixnerex.toolbox.lang.reflect.TbRuntimeMethod;

/**
 * {@link View#setOnSystemUiVisibilityChangeListener}に対する補助クラスです.
 */
public class View_setOnSystemUiVisibilityChangeListener {
	private final Class<?> listenerClass;
	
	public View_setOnSystemUiVisibilityChangeListener() {
		this.listenerClass = findListenerClass();
	}
	
	private static Class<?> findListenerClass() {
		// The interface is found by simple name among View's nested classes, so this code never
		// refers to it at compile time.
		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			for (Class<?> c : View.class.getDeclaredClasses()) {
				String name = c.getSimpleName();
				if ("OnSystemUiVisibilityChangeListener".equals(name)) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * リスナーを設定します.
	 * @param view システムUIの表示状態を監視するVIEW
	 * @param listener リスナー
	 */
	public void setListener(View view, View_OnSystemUiVisibilityChangeListener listener) {
		if (null != listenerClass && null != view) {
			Object proxyListener = null;
			// A null listener passes null to the setter rather than a proxy.
			if (null != listener) {
				proxyListener = Proxy.newProxyInstance(
						listenerClass.getClassLoader(),
						new Class[] { listenerClass },
						new ListenerHandler(listener));
			}
			TbRuntimeMethod<Void> m = new TbRuntimeMethod<Void>(view, "setOnSystemUiVisibilityChangeListener", listenerClass);
			m.apply(proxyListener);
		}
	}
	
	/**
	 * 動的プロクシ実装クラスです.
	 */
	private final static class ListenerHandler implements InvocationHandler {
		final View_OnSystemUiVisibilityChangeListener listener;
		
		ListenerHandler(View_OnSystemUiVisibilityChangeListener listener) {
			this.listener = listener;
		}
		
		@Override
		public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
			String methodName = method.getName();
			if ("onSystemUiVisibilityChange".equals(methodName)) {
				Class<?>[] paramTypes = method.getParameterTypes();
				if (0 < paramTypes.length) {
					Class<?> paramType = paramTypes[0];
					if (int.class.equals(paramType)) {
						// The int argument arrives boxed and is unboxed by the cast. Calls to any
						// other method are ignored and return null.
						listener.onSystemUiVisibilityChange((Integer)args[0]);
					}
				}
			}
			
			return null;
		}
	}
}
