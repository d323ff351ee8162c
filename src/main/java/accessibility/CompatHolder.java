/*
 * Holds an untyped info object that getInfo returns as it was given. A static DefaultHolderImpl is
 * created once when the class loads.
 */
package accessibility;

public class CompatHolder {

	interface Provider {
	}

	static class BaseHolderImpl implements Provider {

		BaseHolderImpl() {
		}
	}

	static class DefaultHolderImpl extends BaseHolderImpl {

		DefaultHolderImpl() {
		}
	}

	private static final Provider IMPL;
	private final Object info;

	public Object getInfo() {
		return info;
	}

	public CompatHolder(Object info) {
		this.info = info;
	}

	static {
		IMPL = new DefaultHolderImpl();
	}
}
