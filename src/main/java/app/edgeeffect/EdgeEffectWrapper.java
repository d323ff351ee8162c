/*
 * Gives callers a typed EdgeEffect API while the effect itself is stored as an Object. Each
 * instance creates its effect through a shared static delegate and forwards every call to it. The
 * delegate set in the static block routes each call to the static EdgeEffectBridge helpers.
 */
package app.edgeeffect;

import android.content.Context;
import android.graphics.Canvas;

// Forwards EdgeEffect calls through a delegate that holds the effect as a plain Object.
public class EdgeEffectWrapper {
    /**
     * One delegate for all wrappers, chosen once when the class loads.
     */
    private static final EdgeEffectDelegate delegate;

    static {
        delegate = new DirectEdgeEffectDelegate();
    }

    /**
     * Created in the constructor and never replaced, so every call acts on the same effect.
     */
    private Object edgeEffect;

    public EdgeEffectWrapper(Context context) {
        edgeEffect = delegate.create(context);
    }

    public boolean draw(Canvas canvas) {
        return delegate.draw(edgeEffect, canvas);
    }

    public void finish() {
        delegate.finish(edgeEffect);
    }

    public boolean isFinished() {
        return delegate.isFinished(edgeEffect);
    }

    public void setSize(int width, int height) {
        delegate.setSize(edgeEffect, width, height);
    }

    /**
     * Operations the wrapper needs, each taking the untyped effect object.
     */
    interface EdgeEffectDelegate {
        boolean draw(Object edgeEffect, Canvas canvas);

        void finish(Object edgeEffect);

        boolean isFinished(Object edgeEffect);

        Object create(Context context);

        void setSize(Object edgeEffect, int width, int height);
    }

    /**
     * Delegate calling EdgeEffect methods directly
     */
    static class DirectEdgeEffectDelegate implements EdgeEffectDelegate {
        @Override
        public boolean draw(Object edgeEffect, Canvas canvas) {
            return EdgeEffectBridge.draw(edgeEffect, canvas);
        }

        @Override
        public void finish(Object edgeEffect) {
            EdgeEffectBridge.finish(edgeEffect);
        }

        @Override
        public boolean isFinished(Object edgeEffect) {
            return EdgeEffectBridge.isFinished(edgeEffect);
        }

        @Override
        public Object create(Context context) {
            return EdgeEffectBridge.create(context);
        }

        @Override
        public void setSize(Object edgeEffect, int width, int height) {
            EdgeEffectBridge.setSize(edgeEffect, width, height);
        }
    }


}
