// Stand-in of the system's input injection (InputManagerService), which Robolectric does not give for
// InputManagerGlobal.injectInputEvent, the call Instrumentation.sendPointerSync makes on API 35.
// Built for the tests only: a test class takes it with @Config(shadows = ShadowInputInjection.class).
package host.input;

import android.app.Activity;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * The caller waits while the main thread dispatches the event to this app's windows, as
 * Robolectric dispatches injected events, provided an activity of this app is resumed. Otherwise
 * the front window is another app's, and the system refuses the injection with a
 * SecurityException.
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class ShadowInputInjection extends ShadowInputManagerGlobal {

	@Implementation
	protected boolean injectInputEvent(final InputEvent event, int mode, int targetUid) {
		FutureTask<Boolean> dispatch = new FutureTask<>(() -> {
			WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
			for (String name : windows.getViewRootNames()) {
				View content = windows.getRootView(name).findViewById(android.R.id.content);
				if (content != null && content.getContext() instanceof Activity
						&& ((Activity) content.getContext()).isResumed()) {
					return ShadowUiAutomation.injectInputEvent(event);
				}
			}
			return null;
		});
		new Handler(Looper.getMainLooper()).post(dispatch);
		try {
			if (dispatch.get() == null) {
				throw new SecurityException("Injecting to another application requires INJECT_EVENTS permission");
			}
			return dispatch.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}
	}
}
