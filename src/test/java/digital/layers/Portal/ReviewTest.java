/*
 * Tests for the store-review dialog opened by the LayersCore plugin's requestStoreReview call. The
 * star rating picks either a feedback form or the store buttons, and a stored preference throttles
 * repeat requests. request() calls the plugin and returns ShadowDialog's latest dialog, so a null
 * or the same old dialog means no new one was shown. Taps and text changes go through
 * onDialogThread, so they run on the plugin thread before any assertion.
 */
package digital.layers.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import education.layers.app.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    AppHarness app = new AppHarness();

    Dialog request() {
        app.call("LayersCore", "requestStoreReview", "{}");
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog lives on the plugin thread that showed it, where Android delivers its taps. */
    void onDialogThread(Runnable action) {
        // The action is queued on the bridge's executor, and idle() follows so assertions see its
        // effects.
        app.bridge().execute(action);
        app.idle();
    }

    void tap(Dialog dialog, int id) {
        onDialogThread(() -> dialog.findViewById(id).performClick());
    }

    @Test
    public void lowRatingsAskForFeedbackAndBlankFeedbackIsIgnored() {
        Dialog dialog = request();
        assertTrue(dialog.isShowing());

        // Confirming with no star chosen turns the star prompt the danger colour.
        tap(dialog, R.id.reviewConfirm);
        TextView prompt = dialog.findViewById(R.id.reviewSelectStars);
        assertEquals(dialog.getContext().getColor(R.color.danger), prompt.getCurrentTextColor());

        tap(dialog, R.id.reviewStar2);
        tap(dialog, R.id.reviewConfirm);
        TextView feedback = dialog.findViewById(R.id.reviewFeedbackInput);
        // Whitespace-only feedback is not sent, so the dialog stays showing.
        onDialogThread(() -> feedback.setText("   "));
        tap(dialog, R.id.reviewFeedbackSend);
        assertTrue(dialog.isShowing());

        onDialogThread(() -> feedback.setText("Falta o boletim"));
        tap(dialog, R.id.reviewFeedbackSend);
        assertFalse(dialog.isShowing());
        // Sent feedback is logged under the LogEvents tag with the event name and the text.
        assertTrue(ShadowLog.getLogsForTag("LogEvents").stream().anyMatch(l -> l.msg.contains("Review With Feedback") && l.msg.contains("Falta o boletim")));

        // After reset there is no latest dialog, so null shows that a request straight after a
        // review shows nothing.
        ShadowDialog.reset();
        assertNull(request());
    }

    @Test
    public void highRatingsGoToTheStoreOnceAndForAll() {
        Dialog dialog = request();
        // Five stars lead to the store buttons, and "later" just closes the dialog.
        tap(dialog, R.id.reviewStar5);
        tap(dialog, R.id.reviewConfirm);
        tap(dialog, R.id.reviewStoreLater);
        assertFalse(dialog.isShowing());

        // Once this preference is set, request() shows the dialog again within the same test.
        PreferencesManager.getInstance().setPreference("throttle-review-manager", 1f);
        dialog = request();
        tap(dialog, R.id.reviewStar4);
        tap(dialog, R.id.reviewConfirm);
        tap(dialog, R.id.reviewStore);
        // The store intent is started on the main activity asynchronously, so the test polls for
        // it.
        AppHarness.await(() -> shadowOf(app.main.get()).peekNextStartedActivity() != null);
        Intent store = shadowOf(app.main.get()).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=digital.example.edu.sampleschool"));
        app.idle();
        // Only one store intent is started.
        assertNull(shadowOf(app.main.get()).getNextStartedActivity());

        PreferencesManager.getInstance().setPreference("throttle-review-manager", 1f);
        // After going to the store, even with the preference set again, the latest dialog is still
        // the earlier one, so no new dialog was created.
        assertSame(dialog, request());
    }

    @Test
    public void aPortalNeedsTheFeatureToAskForAReview() {
        PortalActivity portal = app.openPortal(PortalTest.PORTAL + "}").get();
        // A portal without the feature is refused.
        String js = AppHarness.send(portal, "{\"layers\":true,\"type\":\"request\",\"id\":\"1\",\"method\":\"requestStoreReview\"}");
        assertTrue(js, js.contains("\"success\":false") && js.contains("Review can only be called by an app with permissions"));
    }
}
