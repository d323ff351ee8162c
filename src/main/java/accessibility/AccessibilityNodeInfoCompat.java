/*
 * Wraps an untyped node-info object and forwards each setter through one static Impl, which is
 * created once when the class loads. DefaultImpl inherits ApiImpl, whose methods pass the object
 * to NodeInfoApi; that class casts it to the platform AccessibilityNodeInfo. Equality and hashing
 * depend only on the wrapped object, so two wrappers around equal objects compare equal and hash
 * alike.
 */
package accessibility;

public class AccessibilityNodeInfoCompat {

	interface Impl {
		void setClassName(Object info, CharSequence name);

		void setScrollable(Object info, boolean scrollable);
	}

	static abstract class BaseImpl implements Impl {
	}

	static class ApiImpl extends BaseImpl {

		@Override
		public void setClassName(Object info, CharSequence name) {
			NodeInfoApi.setClassName(info, name);
		}

		@Override
		public void setScrollable(Object info, boolean scrollable) {
			NodeInfoApi.setScrollable(info, scrollable);
		}
	}

	static class DefaultImpl extends ApiImpl {

		DefaultImpl() {
		}
	}

	private static final Impl IMPL;
	private final Object info;

	public Object getInfo() {
		return info;
	}

	public AccessibilityNodeInfoCompat(Object info) {
		this.info = info;
	}

	public void setClassName(CharSequence name) {
		IMPL.setClassName(info, name);
	}

	public void setScrollable(boolean scrollable) {
		IMPL.setScrollable(info, scrollable);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;
		if (getClass() != object.getClass())
			return false;
		AccessibilityNodeInfoCompat other = (AccessibilityNodeInfoCompat) object;
		// Handles null: two wrappers that both hold null are equal, which matches hashCode
		// returning 0 for null.
		return info == null ? other.info == null : info.equals(other.info);
	}

	@Override
	public int hashCode() {
		return info == null ? 0 : info.hashCode();
	}

	static {
		IMPL = new DefaultImpl();
	}
}
