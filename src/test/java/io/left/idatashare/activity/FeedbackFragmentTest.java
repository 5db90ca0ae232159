/*
 * Walks the feedback path. Choosing feedback from the drawer first shows a terms dialog, which
 * only a ticked box closes. The form then rejects an empty name without sending anything. A
 * complete form puts exactly one Feedback into the backend store and shows a thanks dialog whose
 * OK returns to the dashboard. A second visit must open the form directly, with no new dialog, so
 * the terms are asked for only once.
 */
package io.left.idatashare.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStore;
import io.left.idatashare.R;
import io.left.idatashare.app.fragment.ModeSelectActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackFragmentTest extends NavigationHost {

    @Test
    public void termsOnceThenFeedbackReachesBackendAndOkReturnsToDashboard() throws Exception {
        signIn("Ann");
        NavigationActivity nav = open();

        // The page is still the dashboard because the terms dialog stands between the drawer pick
        // and the form.
        assertTrue(select(nav, R.id.drawer_feedback) instanceof ModeSelectActivity);
        Dialog terms = ShadowDialog.getLatestDialog();
        screenshot(terms.getWindow().getDecorView(), "feedback-terms");
        terms.findViewById(R.id.tvNext).performClick();
        // Without the box ticked, Next leaves the dialog open and only shows a toast.
        assertTrue(terms.isShowing());
        assertEquals("Please agree with terms.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) terms.findViewById(R.id.check_i_agree)).setChecked(true);
        terms.findViewById(R.id.tvNext).performClick();
        idle(500);
        assertFalse(terms.isShowing());
        assertTrue(page(nav) instanceof FeedbackFragment);
        assertEquals(nav.getString(R.string.feedback), title(nav));

        EditText name = nav.findViewById(R.id.et_your_name);
        ((EditText) nav.findViewById(R.id.et_your_number)).setText("01712345678");
        ((EditText) nav.findViewById(R.id.et_your_feedback)).setText("Works well");
        nav.findViewById(R.id.btn_submit).performClick();
        idle(500);
        // The empty name field is marked by switching its background to the red drawable, and
        // because no ProgressDialog appears, no request was sent.
        assertEquals(R.drawable.bd_edt_red_radius, shadowOf(name.getBackground()).getCreatedFromResId());
        assertEquals("Name field required", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        name.setText("Ann");
        nav.findViewById(R.id.btn_submit).performClick();
        // The answer comes from the backend over the network, so a bounded wait with real sleeps
        // is used instead of a fixed idle; the terms dialog is excluded because it is also an
        // AlertDialog.
        waitFor("the feedback answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != terms);
        assertEquals(1, server.store.feedback.size());
        BackendStore.Feedback sent = server.store.feedback.get(0);
        assertEquals("Ann", sent.name);
        assertEquals("01712345678", sent.phoneNumber);
        assertEquals("Works well", sent.text);

        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        screenshot(nav.getWindow().getDecorView(), "feedback-page");
        screenshot(thanks.getWindow().getDecorView(), "feedback-sent");
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(page(nav) instanceof ModeSelectActivity);
        assertEquals(nav.getString(R.string.dashboard), title(nav));

        assertTrue(select(nav, R.id.drawer_feedback) instanceof FeedbackFragment);
        // The latest dialog is still the thanks dialog, which proves no terms dialog was shown on
        // this second visit.
        assertEquals(thanks, ShadowDialog.getLatestDialog());
    }
}
