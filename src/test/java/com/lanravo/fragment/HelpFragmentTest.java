/*
 * Robolectric tests of the Help screen hosted in HomeActivity: resetting tutorials, the game
 * tutorial image, FAQ categories, contact-us behind email verification, support tickets with
 * replies, and reopening screens after a rebuild while a request was held. The home field is
 * shared by all helpers. openHelp starts home once through host.startHome, then reopens Help from
 * the drawer on every call, and turnWithTheHeldAnswered replaces home with the recreated instance.
 * Help rows are found by their label and tapped with touch events sent through the list. Outcomes
 * are read from views, the GeneralAlertDialog fragment and host.server's JSON state.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.TestHost;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
    @Rule
    public TestHost host = new TestHost();

    /**
     * Null until the first openHelp or startHome; swapped for the new instance after each
     * recreate, since the old one is destroyed.
     */
    private HomeActivity home;

    /** Home, then the drawer's Help row. */
    private void openHelp() {
        if (home == null) {
            home = host.startHome();
        }
        home.findViewById(R.id.menu_help).performClick();
        // Waits for the fragment to be both current and resumed so that its views exist before
        // rows are searched.
        TestHost.waitFor(() -> current() instanceof HelpFragment && current().isResumed());
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    /**
     * Matches each row's account_menu_button_text against the string resource. Only attached
     * children are scanned; if nothing matches, an AssertionError naming the label is thrown.
     */
    private View helpRow(int textId) {
        RecyclerView list = home.findViewById(R.id.help_menu_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (home.getString(textId).equals(((TextView) row.findViewById(R.id.account_menu_button_text)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + home.getString(textId));
    }

    private String rowText(int textId, int viewId) {
        TextView view = helpRow(textId).findViewById(viewId);
        // Returns null for a hidden view, so a badge that is not shown never equals an expected
        // count.
        return view.isShown() ? view.getText().toString() : null;
    }

    private void tapRow(int textId) {
        RecyclerView list = home.findViewById(R.id.help_menu_recycler);
        View row = helpRow(textId);
        // Uses the row's centre in list coordinates; a row at x 0, y 120, 400 wide and 80 high is
        // tapped at (200, 160).
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down then up 50 ms apart, dispatched through the RecyclerView's own touch handling
        // rather than the row's click listener; the idle then runs whatever the tap posted.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String alertText() {
        // Finds the alert by GeneralAlertDialog.TAG and reads its skz_error_text. It throws if no
        // alert is shown.
        GeneralAlertDialog alert = (GeneralAlertDialog) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        return ((TextView) alert.getDialog().findViewById(R.id.skz_error_text)).getText().toString();
    }

    private void openContactUs() {
        openHelp();
        tapRow(R.string.skz_help_contact);
        // lana's email is not verified yet: the dialog sends the link (the server stand-in verifies)
        VerifyEmailDialog verify = (VerifyEmailDialog) home.getSupportFragmentManager().findFragmentByTag("dialog");
        verify.getDialog().findViewById(R.id.skz_verify_email_send).performClick();
        // Three spinner entries mean the contact subjects have loaded.
        TestHost.waitFor(() -> current() instanceof ContactUsFragment && ((Spinner) home.findViewById(R.id.skz_contact_us_spinner)).getCount() == 3);
    }

    @Test
    public void resetTutorialClearsTheFlagsAndSaysSo() {
        openHelp();
        SharedPreferences prefs = home.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        String[] flags = {"hasSeenStoreTutorialSKZ", "hasSeenTicketzSKZ", "hasShownTicketzTutorialSKZ", "hasSeenTrophiesSKZ"};
        for (String flag : flags) {
            // commit() writes synchronously, so the flags are stored before the tap.
            prefs.edit().putBoolean(flag, true).commit();
        }
        tapRow(R.string.skz_help_reset_tutorial);
        for (String flag : flags) {
            // Reading with a default of true means that both a removed key and a key stored as
            // false pass.
            assertFalse(flag, prefs.getBoolean(flag, true));
        }
        assertEquals(home.getString(R.string.skz_help_reset_tutorial_successful), alertText());
    }

    @Test
    public void gameTutorialShowsTheImageAndOkClosesIt() {
        // Points the tutorial image at host.server so the image load is answered locally.
        host.server.setSetting("tutorial_image_url", host.server.getBaseUrl() + "/images/tutorial.png");
        openHelp();
        tapRow(R.string.skz_help_game_tutorial);
        GameTutorialFragment tutorial = (GameTutorialFragment) home.getSupportFragmentManager().findFragmentByTag(HelpFragment.IMAGE_GAME_TAG);
        ImageView image = tutorial.getDialog().findViewById(R.id.game_image);
        // Picasso hands decoded images over in batches every 200 ms of the looper clock.
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return image.getDrawable() != null;
        });
        tutorial.getDialog().findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK must remove the tutorial dialog fragment, not just hide it.
        assertFalse(tutorial.isAdded());
    }

    @Test
    public void faqShowsTheChosenCategorysEntries() {
        openHelp();
        tapRow(R.string.skz_help_faq);
        Spinner categories = home.findViewById(R.id.skz_faq_spinner);
        WebView body = home.findViewById(R.id.skz_faq_context_body);
        // Two categories loaded, with the first category's entries rendered into the WebView.
        TestHost.waitFor(() -> categories.getCount() == 2 && shown(body).contains("How do I play?"));
        assertEquals("Payments", categories.getItemAtPosition(1));
        // Position 1 is Payments; selecting it must load that category's entries.
        categories.setSelection(1);
        TestHost.waitFor(() -> shown(body).contains("How do I withdraw?"));
    }

    @Test
    public void helpScreensLeftBeforeTheirListsCameOpenAgainAfterwards() throws Exception {
        // Turning the device rebuilds the activity while each list is still on its way.
        host.server.holdOnce("GET /help/categories");
        openHelp();
        tapRow(R.string.skz_help_faq);
        turnWithTheHeldAnswered();
        openHelp();
        tapRow(R.string.skz_help_faq);
        Spinner categories = home.findViewById(R.id.skz_faq_spinner);
        WebView body = home.findViewById(R.id.skz_faq_context_body);
        TestHost.waitFor(() -> categories.getCount() == 2 && shown(body).contains("How do I play?"));

        // The same pattern for the support info that fills the contact spinner, after passing the
        // verify-email dialog.
        host.server.holdOnce("GET /api/support_info");
        openHelp();
        tapRow(R.string.skz_help_contact);
        VerifyEmailDialog verify = (VerifyEmailDialog) home.getSupportFragmentManager().findFragmentByTag("dialog");
        verify.getDialog().findViewById(R.id.skz_verify_email_send).performClick();
        TestHost.waitFor(() -> current() instanceof ContactUsFragment);
        turnWithTheHeldAnswered();
        openHelp();
        tapRow(R.string.skz_help_contact);
        TestHost.waitFor(() -> current() instanceof ContactUsFragment && ((Spinner) home.findViewById(R.id.skz_contact_us_spinner)).getCount() == 3);

        host.server.openTicket("1", "Payments", "Where is my prize?");
        // The same pattern for a ticket's comments, held while the details screen is open.
        host.server.holdOnce("GET /api/users/*/support_tickets/*/comments");
        openHelp();
        tapRow(R.string.skz_help_support_messages);
        TestHost.waitFor(() -> current() instanceof SupportMessagesFragment && ((RecyclerView) home.findViewById(R.id.skz_messages_holder)).getChildCount() == 1);
        ((RecyclerView) home.findViewById(R.id.skz_messages_holder)).getChildAt(0).performClick();
        TestHost.waitFor(() -> current() instanceof SupportMessageDetailsFragment);
        turnWithTheHeldAnswered();
        openHelp();
        tapRow(R.string.skz_help_support_messages);
        TestHost.waitFor(() -> current() instanceof SupportMessagesFragment && ((RecyclerView) home.findViewById(R.id.skz_messages_holder)).getChildCount() == 1);
        ((RecyclerView) home.findViewById(R.id.skz_messages_holder)).getChildAt(0).performClick();
        TestHost.waitFor(() -> current() instanceof SupportMessageDetailsFragment && ((RecyclerView) home.findViewById(R.id.skz_support_messages_list)).getChildCount() == 1);
    }

    /**
     * Recreates and idles, then takes the new instance from HomeActivity.getHomeActivity() before
     * releasing held replies. This way the stale replies arrive only after the old fragments are
     * gone.
     */
    private void turnWithTheHeldAnswered() throws Exception {
        home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        home = HomeActivity.getHomeActivity();
        host.server.answerHeld();
    }

    private static String shown(WebView view) {
        // The data of the last loadDataWithBaseURL call, or an empty string before any load.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    @Test
    public void contactUsSendsTheTicketAfterTheEmailIsVerified() {
        openContactUs();
        ((EditText) home.findViewById(R.id.ticket_text)).setText("My prize is missing");
        home.findViewById(R.id.skz_contact_us_send_button).performClick();
        TestHost.waitFor(() -> host.server.state().getAsJsonArray("support_tickets").size() == 1);
        JsonObject ticket = host.server.state().getAsJsonArray("support_tickets").get(0).getAsJsonObject();
        // With no subject chosen, the ticket is expected to carry "General question".
        assertEquals("General question", ticket.get("subject").getAsString());
        assertEquals("My prize is missing", ticket.get("message").getAsString());
        // Success is shown in a plain AlertDialog whose message is read from android.R.id.message.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(home.getString(R.string.skz_contact_us_success_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void contactUsRefusesAnEmptyMessage() {
        openContactUs();
        // Sending with an empty text must show the empty-message alert and create no ticket.
        home.findViewById(R.id.skz_contact_us_send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.skz_contact_us_empty_message_error), alertText());
        assertEquals(0, host.server.state().getAsJsonArray("support_tickets").size());
    }

    @Test
    public void supportMessagesShowTheTicketsAndAReplyReachesTheServer() {
        // The ticket exists before home starts, and the reply is added afterwards. The badge "1"
        // on the support row then reflects that reply.
        String id = host.server.openTicket("1", "Payments", "Where is my prize?");
        home = host.startHome();
        host.server.supportReply(id, "It is on its way.");
        openHelp();
        TestHost.waitFor(() -> "1".equals(rowText(R.string.skz_help_support_messages, R.id.account_menu_badge_text)));

        tapRow(R.string.skz_help_support_messages);
        TestHost.waitFor(() -> current() instanceof SupportMessagesFragment && ((RecyclerView) home.findViewById(R.id.skz_messages_holder)).getChildCount() == 1);
        View row = ((RecyclerView) home.findViewById(R.id.skz_messages_holder)).getChildAt(0);
        assertEquals("Payments", ((TextView) row.findViewById(R.id.support_message_subject)).getText().toString());
        String created = host.server.state().getAsJsonArray("support_tickets").get(0).getAsJsonObject().get("created_at").getAsString();
        // The row date is the ticket's ISO created_at, formatted as a medium date with a short
        // time in the default locale.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date.from(Instant.parse(created))), ((TextView) row.findViewById(R.id.support_message_date)).getText().toString());

        row.performClick();
        // Two comments: the ticket's own message, then the reply.
        TestHost.waitFor(() -> current() instanceof SupportMessageDetailsFragment && ((RecyclerView) home.findViewById(R.id.skz_support_messages_list)).getChildCount() == 2);
        RecyclerView comments = home.findViewById(R.id.skz_support_messages_list);
        assertEquals(id, ((TextView) home.findViewById(R.id.skz_message_details_ticket_id)).getText().toString());
        assertEquals("It is on its way.", ((TextView) comments.getChildAt(1).findViewById(R.id.support_message_text)).getText().toString());

        View reply = home.findViewById(R.id.skz_reply_content);
        // The first tap only reveals the reply box; the second sends it, growing the server thread
        // to three.
        home.findViewById(R.id.support_message_reply_button).performClick();
        assertEquals(View.VISIBLE, reply.getVisibility());
        ((EditText) reply).setText("Thanks!");
        home.findViewById(R.id.support_message_reply_button).performClick();
        TestHost.waitFor(() -> host.server.state().getAsJsonObject("comments").getAsJsonArray(id).size() == 3);
        JsonArray thread = host.server.state().getAsJsonObject("comments").getAsJsonArray(id);
        assertEquals("Thanks!", thread.get(2).getAsJsonObject().get("message").getAsString());
        TestHost.waitFor(() -> home.getString(R.string.skz_contact_us_success_message).equals(alertText()));
    }
}
