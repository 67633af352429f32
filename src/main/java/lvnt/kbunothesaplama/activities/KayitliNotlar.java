/*
 * Lists the saved course grades in a RecyclerView and lets the user sort them by points or delete
 * them all. The list lives in the static savedGrades. MainActivity.loadGrades fills it from
 * SharedPreferences, and saveGrades writes it back as JSON after each sort, after a delete-all and
 * in onStop. onStart can reload the list, sets up the banner ad from MainActivity.adsEnabled and
 * builds the adapter over the current list. It then either fades in an empty message or makes item
 * taps open NotHesaplari for that grade. The AdView is paused, resumed and destroyed along with
 * the activity.
 */
package lvnt.kbunothesaplama.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lvnt.kbunothesaplama.R;
import app.grades.ui.GradeAdapter;
import lvnt.kbunothesaplama.grades.CourseGrade;

public class KayitliNotlar extends AppCompatActivity
{
    /**
     * Shared with MainActivity.loadGrades, which replaces the whole list object; the adapter built
     * in onStart keeps whichever list object existed at that moment.
     */
    public static List<CourseGrade> savedGrades = new ArrayList<>();
    public GradeAdapter adapter;
    public RecyclerView gradeList;
    public TextView emptyView;
    FirebaseAnalytics analytics;
    AdView adView;
    /**
     * Holds the direction of the next sort. It starts true, so the first sort is ascending, and it
     * flips after every sort.
     */
    private boolean sortAscending = true;
    /**
     * Keeps the delayed fade-in of the empty message from replaying on later onStart calls.
     */
    private boolean emptyViewShown = false;

    @Override
    public void onBackPressed()
    {
        NavUtils.navigateUpFromSameTask(this);
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.kayitli_not, menu);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()){

            case R.id.sil:
                // With nothing listed, the menu item does nothing and no dialog appears.
                if(adapter.getItemCount() != 0)
                {
                    // Show alert dialog
                    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        // The negative button shares this listener but matches no case, so it only
                        // dismisses the dialog.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:

                                // The size is read before clear() because notifyItemRangeRemoved
                                // needs the count of removed rows, which would be 0 afterwards.
                                int size = savedGrades.size();
                                savedGrades.clear();
                                adapter.notifyItemRangeRemoved(0, size);
                                emptyView.setVisibility(View.VISIBLE);
                                showSnackbar(findViewById(R.id.notlar), getResources().getString(R.string.snack_delete_all), Snackbar.LENGTH_SHORT);

                                // Writes the empty list so the deletion survives a restart.
                                saveGrades();
                                break;
                        }
                    };

                    new AlertDialog.Builder(this)
                            .setMessage(R.string.delete_grade_all)
                            .setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.no, dialogClickListener).show();
                }
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.sort:

                if(adapter.getItemCount() != 0)
                {
                    // Alternates direction on each tap: the first tap sorts ascending and sets the
                    // flag to false, so the next tap sorts descending.
                    if(sortAscending)
                    {
                        Collections.sort(savedGrades, new AscendingComparator());
                        showSnackbar(findViewById(R.id.notlar), getResources().getString(R.string.sort_ascending), Snackbar.LENGTH_SHORT);
                        sortAscending = false;
                    }

                    else
                    {
                        Collections.sort(savedGrades, new DescendingComparator());
                        showSnackbar(findViewById(R.id.notlar), getResources().getString(R.string.sort_descending), Snackbar.LENGTH_SHORT);
                        sortAscending = true;
                    }
                }

                // Runs even for an empty list, where it notifies a zero-length range and saves an
                // empty list.
                adapter.notifyItemRangeChanged(0, savedGrades.size());
                saveGrades();

                break;

            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kayitli_not);

        // Unless the caller sets the ok_goster extra to true, the toolbar up arrow is hidden.
        if(!getIntent().getBooleanExtra("ok_goster", false))
            if(getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        analytics = FirebaseAnalytics.getInstance(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reloads from storage unless the caller sets notlari_cek to false, and the default of
        // true means a launch without the extra reads the saved list. This must run before the
        // adapter below is created, since loading swaps in a new list object.
        if(getIntent().getBooleanExtra("notlari_cek", true))
            MainActivity.loadGrades(getSharedPreferences("lvnt.kbunothesaplama", Context.MODE_PRIVATE));

        adView = findViewById(R.id.adView);

        // MobileAds is initialized and an ad is requested only when ads are enabled; the view then
        // becomes visible only if an ad actually loads.
        if(MainActivity.adsEnabled)
        {
            MobileAds.initialize(this);
            adView.loadAd(new AdRequest.Builder().build());

            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError)
                {
                    adView.setVisibility(View.GONE);
                }
            });
        }

        else
            adView.setVisibility(View.GONE);

        emptyView = findViewById(R.id.bos);
        gradeList = findViewById(R.id.notlar);
        gradeList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        gradeList.setLayoutManager(layoutManager);

        adapter = new GradeAdapter(savedGrades, getResources(), emptyView);
        gradeList.setAdapter(adapter);

        // An empty list gets no click listener; instead, the empty message fades in after a 250 ms
        // delay.
        if(adapter.getItemCount() == 0)
        {
           new Handler().postDelayed(this::showEmptyView, 250);
        }

        else
        {
            emptyView.setVisibility(View.GONE);
            // Apply click listener
            Intent intent = new Intent(this, NotHesaplari.class);
            // One intent is built here and reused for every tap, and openGradeDetail overwrites
            // its extras each time.
            adapter.setClickListener((position, v) -> openGradeDetail(intent, position, v));
        }

    }

    private void openGradeDetail(Intent intent, int position, View v)
    {
        // The stored points go as a string under vize, the same key MainActivity uses for a typed
        // grade, together with whether a final score was entered.
        intent.putExtra("vize", String.valueOf(savedGrades.get(position).getPoints()));
        intent.putExtra("final_var_mi", savedGrades.get(position).getFinalEntered());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    private void showEmptyView()
    {
        if(!emptyViewShown)
        {
            Animation fade = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);

            emptyView.setVisibility(View.VISIBLE);
            emptyView.startAnimation(fade);
            emptyViewShown = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on every stop keeps any change made while the screen was visible, even if no
        // other save ran.
        saveGrades();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(adView != null)
        adView.destroy();
    }

    public void saveGrades()
    {
        // Serializes the whole list with Gson under the CourseGrade SerializedName keys. It writes
        // into the same preferences file and notlar key that MainActivity.loadGrades reads.
        // apply() writes in the background without blocking the UI thread.
        String json = new GsonBuilder().create().toJson(savedGrades);

        SharedPreferences.Editor editor = getSharedPreferences("lvnt.kbunothesaplama", MODE_PRIVATE).edit();
        editor.putString("notlar", json);
        editor.apply();
    }

    public void showSnackbar(View view, String text, int duration)
    {
        // Colours the bar with the action bar colour and gives it white action text; the caller
        // passes the view that the bar attaches to.
        Snackbar snack = Snackbar.make(view, text, duration).setAction("Action", null);
        snack.setActionTextColor(Color.WHITE);
        View snackView = snack.getView();
        int actionBarColor = ContextCompat.getColor(this, R.color.actionBarRengi);
        snackView.setBackgroundColor(actionBarColor);
        snack.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The AdView follows the activity lifecycle: it is resumed here, paused in onPause and
        // destroyed in onDestroy.
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(adView != null)
            adView.pause();
    }

    public static class DescendingComparator implements Comparator<CourseGrade>
    {
        @Override
        public int compare(CourseGrade o1, CourseGrade o2)
        {
            // The bytes are widened to int before the subtraction, so the difference cannot
            // overflow. For 75 and 40 this returns 40 - 75 = -35, which places the 75-point grade
            // first.
            return o2.getPoints() - o1.getPoints();
        }
    }

    public static class AscendingComparator implements Comparator<CourseGrade>
    {
        @Override
        public int compare(CourseGrade o1, CourseGrade o2)
        {
            // This is the same subtraction reversed: for 40 and 75 it returns -35, so the 40-point
            // grade sorts first.
            return o1.getPoints() - o2.getPoints();
        }
    }

}
