/*
 * Robolectric tests for three helpers: the key-event bridge turns each message into exactly one
 * handled report, VpnUiHelper gives sRGB and marks a view for autofill, and WorkerPool picks its
 * lock by mode.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ColorSpace;
import android.view.View;

import app.workers.WorkerPool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AutofillView;
import host.KeyEventResult;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void keyEventReplyReportsHandledAndFalseWhenUnreadable() throws Exception {
        List<Boolean> reports = new ArrayList<>();
        // Messages go only to the outer bridge, which is built around a second bridge holding the
        // list's callback.
        MethodChannelBridge bridge = new MethodChannelBridge(new MethodChannelBridge((KeyEventResult) reports::add));
        bridge.onMessage(new JSONObject("{\"handled\": true}"));
        // A null message, like one with no handled key, still yields exactly one report, false.
        bridge.onMessage(null);
        bridge.onMessage(new JSONObject("{}"));
        assertEquals(List.of(true, false, false), reports);
    }

    @Test
    public void uiHelperGivesSrgbAndMarksTheHostViewForAutofill() {
        // Android numbers its named color spaces by enum ordinal, so this checks the returned
        // space is sRGB itself.
        assertEquals(ColorSpace.Named.SRGB.ordinal(), VpnUiHelper.getSrgbColorSpace().getId());
        AutofillView view = new AutofillView(RuntimeEnvironment.getApplication());
        VpnUiHelper.markImportantForAutofill(view);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.getImportantForAutofill());
    }

    @Test
    public void workerPoolModeOneMakesALockAndOtherModesKeepAModeOnePool() {
        assertFalse(new WorkerPool(1).lock instanceof WorkerPool);
        // Mode 1 gives a lock that is no WorkerPool; mode 7 gives a WorkerPool as lock, whose own
        // lock is not one.
        Object lock = new WorkerPool(7).lock;
        assertTrue(lock instanceof WorkerPool);
        assertFalse(((WorkerPool) lock).lock instanceof WorkerPool);
    }
}
