/*
 * Robolectric tests that start the app the way the launcher does and drive it only through views,
 * menus, dialogs, snackbars and the shared preferences file holding its data. The helpers chain
 * together: startApp or drawerItem opens a screen, and follow builds whichever activity the
 * previous one started. idle advances the paused main looper, so posted or delayed work runs
 * before anything is read. Saved courses are seeded as a JSON string under the key notlar, and the
 * feedback job posts to a FeedbackServer that the class starts once and shares across its tests.
 */
package lvnt.kbunothesaplama;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;

import feedback.FeedbackServer;
import lvnt.kbunothesaplama.activities.GeriBildirim;
import lvnt.kbunothesaplama.activities.Hakkinda;
import lvnt.kbunothesaplama.activities.KayitliNotlar;
import lvnt.kbunothesaplama.activities.MainActivity;
import lvnt.kbunothesaplama.activities.NotHesaplari;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of shared/jobs.md, each started from the launcher as a user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    /**
     * One server for the whole class, so server.messages() accumulates across tests; only
     * feedbackIsPostedToServer posts to it here, which is why its counts start at zero.
     */
    static FeedbackServer server;

    @BeforeClass
    public static void startFeedbackServer() throws Exception
    {
        // Port 443, the HTTPS port; feedbackIsPostedToServer expects the app's post to arrive
        // here.
        server = FeedbackServer.start(443);
    }

    @AfterClass
    public static void stopFeedbackServer()
    {
        // Frees the port after the last test, since RulesTest.feedbackAnswersAndFailures starts
        // its own server on 443 and would clash with one left running.
        server.stop();
    }

    /**
     * Needed because savedGrades is static and would otherwise carry rows from one test into the
     * next, changing what savedList shows.
     */
    @Before
    public void newProcess()
    {
        // A new app process starts with an empty list.
        KayitliNotlar.savedGrades = new ArrayList<>();
    }

    // ---- helpers -------------------------------------------------------------------------

    static SharedPreferences prefs()
    {
        // The file and mode that the keys notlar and reklam_goster are seeded and checked in; with
        // a different name every stored-data check would read an empty file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lvnt.kbunothesaplama", Context.MODE_PRIVATE);
    }

    /** Starts the launcher activity that the manifest names. */
    static MainActivity startApp() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity the manifest marks as MAIN/LAUNCHER; the
        // cast below throws ClassCastException if that is not MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start, postCreate and resume and makes the window visible, so views
        // are laid out and clickable as after a real launch.
        return (MainActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    /** Opens the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws Exception
    {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed once, and a later call sees only screens started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        // The activity is built with the started intent itself, so extras such as vize reach it;
        // the unchecked cast fails only where the caller assigns the result.
        return (T) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    static void idle(long millis)
    {
        // The main looper is paused under Robolectric, so posted and delayed tasks run only when
        // this advances its clock; idle(0) runs just what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends Activity> T drawerItem(MainActivity main, int item) throws Exception
    {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        // 300 ms of looper time lets anything the item's handler posts or delays run before the
        // started screen is read.
        idle(300);
        return follow(main);
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog()
    {
        // Gives null when no dialog has been shown; the cast assumes an androidx AlertDialog and
        // throws ClassCastException for any other dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which)
    {
        // getButton returns null until the dialog is shown; idle(0) afterwards runs what the click
        // posts, such as the dialog's dismissal.
        dialog.getButton(which).performClick();
        idle(0);
    }

    static String snackbarText(Activity activity)
    {
        // The looper runs first because Snackbar.show() goes through the main looper; null means
        // no snackbar is in this activity's views.
        idle(0);
        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return snack == null ? null : snack.getText().toString();
    }

    static NotHesaplari calculate(MainActivity main, String midterm) throws Exception
    {
        ((EditText) main.findViewById(R.id.editText)).setText(midterm);
        // Clicks with the typed text; follow then fails with "no screen started" when the app
        // starts nothing, as it does for an empty field.
        main.findViewById(R.id.button).performClick();
        return follow(main);
    }

    static String stored()
    {
        // The empty-string default keeps the contains and matches checks from failing with
        // NullPointerException when nothing is stored.
        return prefs().getString("notlar", "");
    }

    /** Stores the list as a JSON string, starts the app and opens the saved list from the drawer. */
    static KayitliNotlar savedList(String json) throws Exception
    {
        // commit() writes synchronously, so the JSON is in place before the new MainActivity and
        // the list screen read it.
        prefs().edit().putString("notlar", json).commit();
        // A fresh MainActivity each time, so the list is opened from a new start rather than from
        // an earlier screen.
        KayitliNotlar list = drawerItem(startApp(), R.id.kayitli_notlar);
        idle(300);
        return list;
    }

    static View row(KayitliNotlar list, int position)
    {
        idle(0);
        // findViewHolderForAdapterPosition gives null for a position not laid out, so an absent
        // row fails here with NullPointerException; idle(0) first lets pending layout run.
        return ((RecyclerView) list.findViewById(R.id.notlar)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's popup menu and picks the item with the given id. */
    static void rowMenu(KayitliNotlar list, int position, int item)
    {
        // uc_nokta is the row's own button that opens its popup menu.
        row(list, position).findViewById(R.id.uc_nokta).performClick();
        idle(0);
        // Robolectric records the last PopupWindow shown; a popup menu lists its entries in a
        // ListView whose adapter items are the MenuItems.
        ListView menuList = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Every entry with a matching id is clicked; when none matches nothing happens, and only
        // the caller's later checks fail.
        for (int i = 0; i < menuList.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) menuList.getAdapter().getItem(i)).getItemId() == item)
                menuList.performItemClick(null, i, 0);
        idle(0);
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void startShowsMainScreen() throws Exception
    {
        MainActivity main = startApp();

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertNotNull(main.getSupportActionBar());
        NavigationView nav = main.findViewById(R.id.nav_view);
        // All four drawer entries must be visible from the first start.
        for (int item : new int[]{R.id.about, R.id.feedback, R.id.market, R.id.kayitli_notlar})
            assertTrue(nav.getMenu().findItem(item).isVisible());
        EditText midterm = main.findViewById(R.id.editText);
        assertEquals(View.VISIBLE, midterm.getVisibility());
        assertNotNull(main.findViewById(R.id.imageView));

        // A midterm typed above 100 becomes 100.
        midterm.setText("150");
        // setText alone changes the text, so the cap is applied as the text changes, not on a
        // button press.
        assertEquals("100", midterm.getText().toString());

        // Back with the drawer open closes the drawer and keeps the screen.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // Closing is animated: computeScroll steps the drawer's scroller and idle(16) advances
        // about one frame, for at most 100 frames.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++)
        {
            drawer.computeScroll();
            idle(16);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The screen not finishing shows that back was taken by the drawer.
        assertFalse(main.isFinishing());
    }

    @Test
    public void calculateOpensRequiredFinals() throws Exception
    {
        MainActivity main = startApp();
        EditText midterm = main.findViewById(R.id.editText);

        // With the field empty the button starts nothing.
        main.findViewById(R.id.button).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        midterm.setText("70");
        main.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotHesaplari.class.getName(), intent.getComponent().getClassName());
        // The midterm travels as the String extra vize, not as a number.
        assertEquals("70", intent.getStringExtra("vize"));

        // The intent read above was removed from the queue, so the one read next comes from the
        // Done action alone.
        midterm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("70", shadowOf(main).getNextStartedActivity().getStringExtra("vize"));
    }

    @Test
    public void requiredFinalsShowEachLetter() throws Exception
    {
        MainActivity main = startApp();
        NotHesaplari screen = calculate(main, "70");

        // For a midterm of 70 the expected values fit a 40/60 midterm/final weighting truncated to
        // whole numbers: B1 needs (70 − 0.4·70)/0.6 = 70, C needs (60 − 28)/0.6 = 53.3, giving 53,
        // and A1 would need 103, so it shows "-".
        assertEquals("70 " + screen.getString(R.string.final_exp), text(screen, R.id.aciklama));
        assertEquals("-", text(screen, R.id.a1));
        assertEquals("86", text(screen, R.id.a2));
        assertEquals("70", text(screen, R.id.b1));
        assertEquals("61", text(screen, R.id.b2));
        assertEquals("53", text(screen, R.id.c));

        shadowOf(screen).clickMenuItem(R.id.harf_yuzdeleri);
        AlertDialog letters = latestDialog();
        assertEquals(screen.getString(R.string.harf_y_not), ((TextView) letters.findViewById(android.R.id.message)).getText().toString());
        // The positive button dismisses the letters dialog.
        press(letters, DialogInterface.BUTTON_POSITIVE);
        assertFalse(letters.isShowing());

        // tkr_hesapla only finishes this screen, returning to the MainActivity under it; the
        // parent check reads the parent declared in the manifest.
        screen.findViewById(R.id.tkr_hesapla).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(screen));

        // The same main is reused; follow consumed its earlier intent, so this follows the new
        // one.
        NotHesaplari again = calculate(main, "70");
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void saveGradeStoresItAndOpensList() throws Exception
    {
        NotHesaplari screen = calculate(startApp(), "70");

        screen.findViewById(R.id.n_kaydet).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Kimya");
        // Cancel writes nothing, so the key is still absent and the null default comes back.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(prefs().getString("notlar", null));

        screen.findViewById(R.id.n_kaydet).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Fizik");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        String stored = stored();
        // puan is stored as an int and min_not as a double (53.0); stored is passed as the message
        // so a failure prints the JSON.
        assertTrue(stored, stored.contains("\"ders\":\"Fizik\"") && stored.contains("\"puan\":70") && stored.contains("\"min_not\":53.0"));
        assertFalse(stored.contains("Kimya"));
        assertTrue(screen.isFinishing());
        // Saving finishes the result screen and starts the saved-list screen, which follow opens.
        KayitliNotlar list = follow(screen);
        assertEquals("Fizik", ((TextView) row(list, 0).findViewById(R.id.ders)).getText().toString());

        // Done in the dialog's field saves the same way.
        NotHesaplari other = calculate(startApp(), "40");
        other.findViewById(R.id.n_kaydet).performClick();
        EditText name = latestDialog().findViewById(R.id.editText);
        name.setText("Tarih");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(stored().contains("\"ders\":\"Tarih\""));
        assertTrue(other.isFinishing());
    }

    @Test
    public void savedListShowsRowsAndSurvivesRestart() throws Exception
    {
        // Fizik has no final (final_girildi false, f_puan 0) and Kimya has a final of 80, so the
        // two rows cover both row layouts.
        KayitliNotlar list = savedList("[{\"ders\":\"Fizik\",\"puan\":70,\"min_not\":53,\"f_puan\":0,\"final_girildi\":false},"
                + "{\"ders\":\"Kimya\",\"puan\":70,\"min_not\":53,\"f_puan\":80,\"final_girildi\":true}]");

        View first = row(list, 0);
        assertEquals("Fizik", ((TextView) first.findViewById(R.id.ders)).getText().toString());
        assertEquals("Vize: 70", ((TextView) first.findViewById(R.id.vize)).getText().toString());
        TextView min = first.findViewById(R.id.min_deger);
        assertEquals("Min. Final: 53.0", min.getText().toString());
        // A row without a final shows its minimum final in green.
        assertEquals(Color.parseColor("#00b126"), min.getCurrentTextColor());
        // INVISIBLE rather than GONE: the final's text keeps its space when no final is entered.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.final_not).getVisibility());
        View second = row(list, 1);
        assertEquals("Final: 80", ((TextView) second.findViewById(R.id.final_not)).getText().toString());
        // 76.0 fits 0.4·70 + 0.6·80; it is at least 70 and below 80, hence B1.
        assertEquals("Sonuç: 76.0 - B1", ((TextView) second.findViewById(R.id.min_deger)).getText().toString());
        // bos is the empty-list label, hidden while rows exist.
        assertEquals(View.GONE, list.findViewById(R.id.bos).getVisibility());

        // Emptied and restarted: the empty label shows.
        KayitliNotlar.savedGrades = new ArrayList<>();
        // savedGrades was cleared just above, as a new process would have it, so this screen is
        // filled from the stored empty array alone.
        KayitliNotlar empty = savedList("[]");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.bos).getVisibility());
    }

    @Test
    public void tappingRowOpensItsRequiredFinals() throws Exception
    {
        KayitliNotlar list = savedList("[{\"ders\":\"Kimya\",\"puan\":60,\"min_not\":50,\"f_puan\":40,\"final_girildi\":true}]");

        row(list, 0).performClick();
        NotHesaplari screen = follow(list);
        // This row has a final of 40 entered and opens the screen with the makeup_exp caption
        // rather than final_exp, so the row's data reaches the screen.
        assertEquals("60 " + screen.getString(R.string.makeup_exp), text(screen, R.id.aciklama));
    }

    @Test
    public void sortAlternatesByMidterm() throws Exception
    {
        // Rows without f_puan or final_girildi load too. Midterms 80, 40 and 60 give the ascending
        // order A, C, B.
        KayitliNotlar list = savedList("[{\"ders\":\"B\",\"puan\":80,\"min_not\":50},{\"ders\":\"A\",\"puan\":40,\"min_not\":73},{\"ders\":\"C\",\"puan\":60,\"min_not\":50}]");

        shadowOf(list).clickMenuItem(R.id.sort);
        assertEquals(list.getString(R.string.sort_ascending), snackbarText(list));
        // The stored JSON is matched for order, so the sort is saved and not only shown.
        assertTrue(stored().matches(".*\"A\".*\"C\".*\"B\".*"));
        assertEquals("A", ((TextView) row(list, 0).findViewById(R.id.ders)).getText().toString());

        // A second press reverses the order to B, C, A and says so in the snackbar.
        shadowOf(list).clickMenuItem(R.id.sort);
        assertEquals(list.getString(R.string.sort_descending), snackbarText(list));
        assertTrue(stored().matches(".*\"B\".*\"C\".*\"A\".*"));
    }

    @Test
    public void deleteAllAsksThenEmptiesList() throws Exception
    {
        KayitliNotlar list = savedList("[{\"ders\":\"Fizik\",\"puan\":70,\"min_not\":53}]");

        shadowOf(list).clickMenuItem(R.id.sil);
        // Negative leaves the list as it was.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.adapter.getItemCount());

        shadowOf(list).clickMenuItem(R.id.sil);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.adapter.getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.bos).getVisibility());
        assertEquals(list.getString(R.string.snack_delete_all), snackbarText(list));
        // Deleting all stores an empty JSON array rather than removing the key.
        assertEquals("[]", prefs().getString("notlar", null));
    }

    @Test
    public void renameCourseFromRowMenu() throws Exception
    {
        KayitliNotlar list = savedList("[{\"ders\":\"Fizik\",\"puan\":70,\"min_not\":53}]");

        rowMenu(list, 0, R.id.edit_lecture_grade);
        AlertDialog dialog = latestDialog();
        EditText name = dialog.findViewById(R.id.editText);
        // The rename dialog opens with the current name filled in.
        assertEquals("Fizik", name.getText().toString());
        name.setText("Fizik 2");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Fizik 2", ((TextView) row(list, 0).findViewById(R.id.ders)).getText().toString());
        assertTrue(stored().contains("\"Fizik 2\""));

        rowMenu(list, 0, R.id.edit_lecture_grade);
        name = latestDialog().findViewById(R.id.editText);
        name.setText("Fizik 3");
        // Done in the field renames just as the positive button does.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(stored().contains("\"Fizik 3\""));
    }

    @Test
    public void enterFinalShowsResult() throws Exception
    {
        KayitliNotlar list = savedList("[{\"ders\":\"Fizik\",\"puan\":70,\"min_not\":53}]");

        rowMenu(list, 0, R.id.edit_final_grade);
        AlertDialog dialog = latestDialog();
        EditText grade = dialog.findViewById(R.id.editText);
        grade.setText("150");
        // The final field caps at 100, like the midterm field.
        assertEquals("100", grade.getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        TextView result = row(list, 0).findViewById(R.id.min_deger);
        // 88.0 fits 0.4·70 + 0.6·100; once a final is entered, the text turns from green to grey.
        assertEquals("Sonuç: 88.0 - A2", result.getText().toString());
        assertEquals(Color.parseColor("#FFBDBDBD"), result.getCurrentTextColor());
        // This check relies on f_puan being written directly before final_girildi in the JSON.
        assertTrue(stored().contains("\"f_puan\":100,\"final_girildi\":true"));

        rowMenu(list, 0, R.id.edit_final_grade);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("");
        // Confirming an empty final clears it: the row goes back to its minimum final and
        // final_girildi is stored false.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Min. Final: 53.0", ((TextView) row(list, 0).findViewById(R.id.min_deger)).getText().toString());
        assertTrue(stored().contains("\"final_girildi\":false"));
    }

    @Test
    public void deleteRowThenUndo() throws Exception
    {
        KayitliNotlar list = savedList("[{\"ders\":\"A\",\"puan\":70,\"min_not\":53},{\"ders\":\"B\",\"puan\":60,\"min_not\":50}]");

        rowMenu(list, 0, R.id.delete);
        // The deletion is saved at once, before the undo is offered.
        assertEquals(1, list.adapter.getItemCount());
        assertFalse(stored().contains("\"A\""));
        assertEquals(list.getString(R.string.snack_delete), snackbarText(list));

        // snackbar_action is the snackbar's action button, here the undo.
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(0);
        assertEquals("A", ((TextView) row(list, 0).findViewById(R.id.ders)).getText().toString());
        // Undo puts A back at its old position, first, in the stored order as well.
        assertTrue(stored().matches(".*\"A\".*\"B\".*"));
    }

    @Test
    public void resetClearsFieldAndCodeTogglesAds() throws Exception
    {
        MainActivity main = startApp();
        EditText midterm = main.findViewById(R.id.editText);

        midterm.setText("55");
        // A value like 55 is simply cleared and opens no dialog.
        main.findViewById(R.id.sifirla).performClick();
        assertEquals("", midterm.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // Each code goes into the dialog that reset opens when the field holds 001. The cases
        // share one stored value and run in order, so "xyz" is checked right after "dsbl-ads" has
        // stored false.
        String[][] cases = {{"dsbl-ads", "false"}, {"xyz", "false"}, {"enbl-ads", "true"}};
        for (String[] code : cases)
        {
            midterm.setText("001");
            main.findViewById(R.id.sifirla).performClick();
            assertEquals("", midterm.getText().toString());
            AlertDialog dialog = latestDialog();
            ((EditText) dialog.findViewById(R.id.editText)).setText(code[0]);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            // code[0] is the failure message, naming the case that failed.
            assertEquals(code[0], Boolean.parseBoolean(code[1]), prefs().getBoolean("reklam_goster", true));
        }
        // Only the last snackbar, from enbl-ads, is read.
        assertEquals("Reklamlar aktifleştirildi", snackbarText(main));
    }

    @Test
    public void adBannerFollowsAdsSetting() throws Exception
    {
        MainActivity main = startApp();
        // Ads are on by default, so the result screen shows its banner.
        assertEquals(View.VISIBLE, calculate(main, "70").findViewById(R.id.adView).getVisibility());

        ((EditText) main.findViewById(R.id.editText)).setText("001");
        main.findViewById(R.id.sifirla).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("dsbl-ads");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // After dsbl-ads, the banner is hidden on both the result screen and the saved-list
        // screen.
        assertEquals(View.GONE, calculate(main, "70").findViewById(R.id.adView).getVisibility());
        KayitliNotlar list = drawerItem(main, R.id.kayitli_notlar);
        assertEquals(View.GONE, list.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aboutShowsVersionAndSite() throws Exception
    {
        Hakkinda about = drawerItem(startApp(), R.id.about);
        assertEquals("Version: 2.0", text(about, R.id.version));

        about.findViewById(R.id.site).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // Tapping site only starts an ACTION_VIEW intent; the test checks the intent and nothing
        // is loaded.
        assertEquals("http://developer.example/", site.getDataString());

        about.onBackPressed();
        assertTrue(about.isFinishing());
        // Back finishes the about screen, whose declared parent is MainActivity.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(about));
    }

    @Test
    public void feedbackIsPostedToServer() throws Exception
    {
        GeriBildirim feedback = drawerItem(startApp(), R.id.feedback);
        EditText name = feedback.findViewById(R.id.isim);
        EditText mail = feedback.findViewById(R.id.eposta);
        EditText message = feedback.findViewById(R.id.mesaj);
        View send = feedback.findViewById(R.id.gonder);

        name.setText("Ayşe");
        message.setText("Çok güzel");
        send.performClick();
        // With the mail still empty, a toast asks for all fields and nothing is sent.
        assertEquals("Boş alan bırakmayınız!", ShadowToast.getTextOfLatestToast());
        mail.setText("ayse@");
        send.performClick();
        assertEquals("Lütfen geçerli bir e-posta adresi giriniz!", ShadowToast.getTextOfLatestToast());
        // Neither invalid attempt reached the server.
        assertEquals(0, server.messages().size());

        mail.setText("ayse@example.com");
        send.performClick();
        // While the post is in flight, send is disabled and yuklenme is shown.
        assertFalse(send.isEnabled());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.yuklenme).getVisibility());
        // The answer comes from a real HTTP round trip off the main thread, so awaitDialog polls
        // in real time.
        AlertDialog answer = awaitDialog();

        // The server keeps each posted message as a map keyed by the form's field names.
        assertEquals("Ayşe", server.messages().get(0).get("isim"));
        assertEquals("Çok güzel", server.messages().get(0).get("mesaj"));
        assertEquals("Teşekkürler Ayşe, mesajınız alındı.", ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        // Concatenating the three fields checks that all of them were cleared.
        assertEquals("", name.getText().toString() + mail.getText() + message.getText());
        assertTrue(send.isEnabled());
        assertEquals(View.GONE, feedback.findViewById(R.id.yuklenme).getVisibility());

        // Back before the answer arrives: the closed screen shows no dialog.
        name.setText("Ali");
        mail.setText("ali@example.com");
        message.setText("Selam");
        send.performClick();
        // Back right after sending, while the answer is still pending.
        feedback.onBackPressed();
        // Waits up to 200 polls of 50 ms for send to be enabled again, which is how the first send
        // showed that its answer was handled.
        for (int i = 0; i < 200 && !send.isEnabled(); i++)
        {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(2, server.messages().size());
        // The latest dialog is still the first answer, so the closed screen showed none for the
        // second.
        assertEquals(answer, ShadowDialog.getLatestDialog());
    }

    /** Waits, bounded, for the dialog that an HTTP answer brings. */
    static AlertDialog awaitDialog() throws InterruptedException
    {
        // Real sleeps let the request thread run, and idle(0) runs the callback it posts to the
        // main looper; after 200 polls, about 10 s, latestDialog() is returned even if still null.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++)
        {
            Thread.sleep(50);
            idle(0);
        }
        return latestDialog();
    }

    @Test
    public void rateOpensStoreOrSaysWhy() throws Exception
    {
        MainActivity main = startApp();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.market, 0);
        idle(300);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market scheme with the app's package id opens its store page.
        assertEquals("market://details?id=lvnt.kbunothesaplama", store.getDataString());

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, as on a device without the store; the app must answer with the
        // playstore_error snackbar.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.market, 0);
        idle(300);
        assertEquals(main.getString(R.string.playstore_error), snackbarText(main));
    }

    @Test
    public void logoOpensUbys() throws Exception
    {
        MainActivity main = startApp();
        main.findViewById(R.id.imageView).performClick();
        Intent ubys = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ubys.getAction());
        // The logo is a link: clicking imageView starts an ACTION_VIEW intent for this address.
        assertEquals("http://ubys.karabuk.edu.tr/", ubys.getDataString());
    }
}
