/*
 * Robolectric tests, built on AppTest's helpers, for the rules behind the jobs. They cover which
 * required finals and colours the result screen shows, and what a saved row shows for each letter
 * band or a failing final. They also check how the feedback screen handles a refusing answer and a
 * failed post. Each test starts from the launcher like AppTest, with the static saved list reset
 * first.
 */
package lvnt.kbunothesaplama;

import static lvnt.kbunothesaplama.AppTest.calculate;
import static lvnt.kbunothesaplama.AppTest.idle;
import static lvnt.kbunothesaplama.AppTest.savedList;
import static lvnt.kbunothesaplama.AppTest.startApp;
import static lvnt.kbunothesaplama.AppTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import feedback.FeedbackServer;
import lvnt.kbunothesaplama.activities.GeriBildirim;
import lvnt.kbunothesaplama.activities.KayitliNotlar;
import lvnt.kbunothesaplama.activities.MainActivity;
import lvnt.kbunothesaplama.activities.NotHesaplari;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    @Before
    public void newProcess()
    {
        // Reset as in AppTest, since savedGrades is static.
        KayitliNotlar.savedGrades = new ArrayList<>();
    }

    @Test
    public void requiredFinalShowsFloorOnceAndColours() throws Exception
    {
        MainActivity main = startApp();
        // Leaving the app and coming back runs onStart again; the letters stay the same.
        NotHesaplari screen = Robolectric.buildActivity(NotHesaplari.class, calculate(main, "100").getIntent())
                .setup().pause().stop().restart().start().resume().get();

        // The screen read here is a second NotHesaplari built from the first one's intent and run
        // through pause, stop, restart, start and resume, so onStart has run twice. For 100 the
        // values fit (90 − 40)/0.6 = 83.3, giving 83 for A1, and (70 − 40)/0.6 = 50 for B1.
        assertEquals("83", text(screen, R.id.a1));
        assertEquals("66", text(screen, R.id.a2));
        // B1 is the first letter that needs only the floor; the later ones, reachable too, show "-".
        assertEquals("50", text(screen, R.id.b1));
        assertEquals("-", text(screen, R.id.b2));
        assertEquals("-", text(screen, R.id.c));

        // The ids ending in d are checked with their letters and must take the same green.
        int green = Color.parseColor("#ff35ed1a");
        for (int id : new int[]{R.id.a1, R.id.a1d, R.id.b1, R.id.b1d, R.id.c, R.id.cd})
            assertEquals(green, ((TextView) screen.findViewById(id)).getCurrentTextColor());
        // An unreachable letter is red.
        NotHesaplari low = calculate(main, "70");
        // At 70, A1 would need 103, so a1 and a1d are red.
        for (int id : new int[]{R.id.a1, R.id.a1d})
            assertEquals(Color.parseColor("#fff51117"), ((TextView) low.findViewById(id)).getCurrentTextColor());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void rowResultPerLetterBand() throws Exception
    {
        // Each row is midterm, final and expected text, all stored with min_not 50 and a final
        // entered; the results fit 0.4·midterm + 0.6·final, e.g. 0.4·70 + 0.6·70 = 70.0, giving
        // B1.
        String[][] rows = {
                {"100", "100", "Sonuç: 100.0 - A1"},
                {"80", "80", "Sonuç: 80.0 - A2"},
                {"70", "70", "Sonuç: 70.0 - B1"},
                {"65", "65", "Sonuç: 65.0 - B2"},
                {"60", "60", "Sonuç: 60.0 - C"},
                // A final below 50 fails even with a passing average; the make-up minimum shows.
                {"100", "49", "Min. Bütünleme: 50.0"},
                {"50", "50", "Min. Bütünleme: 66.0"}};
        StringBuilder json = new StringBuilder("[");
        for (String[] row : rows)
            json.append(json.length() > 1 ? "," : "").append("{\"ders\":\"D\",\"puan\":").append(row[0])
                    .append(",\"min_not\":50,\"f_puan\":").append(row[1]).append(",\"final_girildi\":true}");
        KayitliNotlar list = savedList(json.append("]").toString());

        RecyclerView recycler = list.findViewById(R.id.notlar);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        for (int i = 0; i < rows.length; i++)
        {
            // Holders are created and bound by hand for each position, so every row is checked
            // even if the seven rows don't all fit on screen and would not be laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, 0);
            adapter.bindViewHolder(holder, i);
            TextView result = holder.itemView.findViewById(R.id.min_deger);
            assertEquals(rows[i][2], result.getText().toString());
            // Make-up minimums are red, results grey.
            assertEquals(Color.parseColor(rows[i][2].startsWith("Min") ? "#fff51117" : "#FFBDBDBD"), result.getCurrentTextColor());
        }
    }

    @Test
    public void feedbackAnswersAndFailures() throws Exception
    {
        GeriBildirim feedback = AppTest.drawerItem(startApp(), R.id.feedback);
        EditText name = feedback.findViewById(R.id.isim);
        View send = feedback.findViewById(R.id.gonder);
        // A single space is sent as the name and gets through, since the post goes out; the
        // server's durum-false answer then names the missing field.
        name.setText(" ");
        ((EditText) feedback.findViewById(R.id.eposta)).setText("a@b.com");
        ((EditText) feedback.findViewById(R.id.mesaj)).setText("Merhaba");

        // An answer with durum false is shown and keeps what was typed.
        FeedbackServer server = FeedbackServer.start(443);
        // finally stops this server even when an assertion fails, so the port is freed and the
        // later send finds nothing listening.
        try
        {
            send.performClick();
            TextView answer = AppTest.awaitDialog().findViewById(android.R.id.message);
            assertEquals("Eksik alan: isim", answer.getText().toString());
            assertEquals(" ", name.getText().toString());
            assertTrue(send.isEnabled());
        }
        finally
        {
            server.stop();
        }

        // A failed post shows the error and lets the user send again.
        send.performClick();
        // Up to 400 polls of 50 ms, twice AppTest's bound, since a failed connection can take
        // longer to report.
        for (int i = 0; i < 400 && !send.isEnabled(); i++)
        {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(send.isEnabled());
        assertEquals(View.GONE, feedback.findViewById(R.id.yuklenme).getVisibility());
        // Only that some toast appeared is checked, not its text.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
