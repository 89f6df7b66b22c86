/*
 * Public fields for unhandled-key tracking: weakly keyed views, int-keyed weak view references and
 * a weak reference to the last key event.
 */
package viewcompat;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class UnhandledKeyTracker {
    public WeakHashMap<View, Boolean> trackedViews;
    public SparseArray<WeakReference<View>> capturedKeys;
    public WeakReference<KeyEvent> lastEvent;
}
