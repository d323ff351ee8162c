/*
 * Static bridge that casts the untyped info argument to the platform AccessibilityNodeInfo and
 * applies the setter. An object of any other type raises ClassCastException.
 */
package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

class NodeInfoApi {

	NodeInfoApi() {
	}

	public static void setClassName(Object info, CharSequence name) {
		((AccessibilityNodeInfo) info).setClassName(name);
	}

	public static void setScrollable(Object info, boolean scrollable) {
		((AccessibilityNodeInfo) info).setScrollable(scrollable);
	}
}
