/*
 * Shows, for a midterm score passed in the "vize" intent extra, the lowest final score from 50 to
 * 100 that lifts the weighted average (40% midterm, 60% final) to each of five thresholds, and
 * lets the user save the result under a name. onStart reads the extra, then handles the thresholds
 * from highest to lowest, calling setRequiredFinalGrade and then colorGradeViews for each. Those
 * two calls share the firstGradeShown flag, so only the highest threshold already reached with 50
 * shows "50". Saving from the dialog button or from the keyboard's Enter/Done appends a
 * CourseGrade to the static KayitliNotlar.savedGrades list, writes the whole list as JSON to
 * shared preferences and opens KayitliNotlar. When ads are enabled, onStart loads a banner and
 * tries an interstitial if the banner fails.
 */
package lvnt.kbunothesaplama.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.gson.GsonBuilder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import lvnt.kbunothesaplama.grades.CourseGrade;

import lvnt.kbunothesaplama.R;

public class NotHesaplari extends AppCompatActivity {

    /**
     * Assigned in onStart, so it is null until then; the pause, resume and destroy handlers check
     * for that.
     */
    private AdView adView;
    private InterstitialAd interstitialAd;
    FirebaseAnalytics analytics;

    public TextView gradeA1;
    public TextView gradeA2;
    public TextView gradeB1;
    public TextView gradeB2;
    public TextView gradeC;
    public TextView explanationText;
    public TextView gradeA1Percent;
    public TextView gradeA2Percent;
    public TextView gradeB1Percent;
    public TextView gradeB2Percent;
    public TextView gradeCPercent;

    /**
     * Midterm score parsed in onStart; it feeds the 0.4 weight of every threshold calculation.
     */
    public byte vizeGrade = 0;

    /**
     * Shared by setRequiredFinalGrade and colorGradeViews; it turns true once one view has shown
     * the minimum final of 50.
     */
    public boolean firstGradeShown = false;

    /**
     * Positive-button path of the name dialog; the dialog closes on its own after a button click,
     * so only the save work is done here.
     */
    private void saveGrade(EditText input, DialogInterface dialogInterface, int i) {
        String name = input.getText().toString();
        // Stores the final needed for the lowest threshold; shown values are 50 to 100 and fit in
        // a byte, and "-" is stored as 50.
        byte finalGrade = (!gradeC.getText().equals("-")) ? Byte.parseByte(gradeC.getText().toString()) : 50;
        KayitliNotlar.savedGrades.add(new CourseGrade(name, vizeGrade, finalGrade));
        hideKeyboard(input);
        // Persists before finish so the new entry is on disk when KayitliNotlar reads the list.
        saveGradesToPrefs();
        startActivity(new Intent(this, KayitliNotlar.class).putExtra("ok_goster", true));
        finish();
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    private void cancelDialog(EditText input, DialogInterface dialogInterface, int i) {
        hideKeyboard(input);
    }

    /**
     * Same save as saveGrade for the keyboard's Enter or Done; it returns true to consume the
     * event and false to let other keys pass.
     */
    private boolean handleEditorAction(EditText input, Dialog dialog, TextView v, int actionId, KeyEvent event) {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            // A hardware Enter comes as key down and then key up; only the down saves.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            String name = input.getText().toString();
            byte finalGrade = (!gradeC.getText().equals("-")) ? Byte.parseByte(gradeC.getText().toString()) : 50;
            KayitliNotlar.savedGrades.add(new CourseGrade(name, vizeGrade, finalGrade));
            hideKeyboard(input);
            // Unlike a button click, an editor action does not close the dialog, so it is
            // dismissed here.
            dialog.dismiss();
            saveGradesToPrefs();
            startActivity(new Intent(this, KayitliNotlar.class).putExtra("ok_goster", true));
            finish();
            return true;
        }
        return false;
    }

    /**
     * Reads grade1's current text, so it must run after setRequiredFinalGrade has filled that
     * view.
     */
    public void colorGradeViews(TextView grade1, TextView grade2) {
        // "-" is red while no letter has shown the minimum of 50, so it is unreachable; after that
        // "-" means the minimum too, and it is green like any required score.
        String color = (grade1.getText().equals("-") && !firstGradeShown) ? "#fff51117" : "#ff35ed1a";
        grade1.setTextColor(Color.parseColor(color));
        grade2.setTextColor(Color.parseColor(color));
    }

    public void hideKeyboard(EditText editText) {
        // Clearing the input type keeps the field from reopening the soft keyboard before it is
        // hidden.
        editText.setInputType(InputType.TYPE_NULL);
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void saveGradesToPrefs() {
        // Serializes the entire static list each time, replacing the earlier value under "notlar".
        String json = new GsonBuilder().create().toJson(KayitliNotlar.savedGrades);
        SharedPreferences pref = getSharedPreferences("lvnt.kbunothesaplama", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("notlar", json);
        // apply writes asynchronously, so the activity can finish right after without waiting.
        editor.apply();
    }

    /**
     * Finds the smallest whole final i in 50..100 with vize*0.4 + i*0.6 >= requiredGrade; for vize
     * 60 and 59.5, i=59 gives 59.4 and i=60 gives 60.0, so "60" is shown.
     */
    public void setRequiredFinalGrade(TextView tv, float requiredGrade) {
        int i = 50;
        while (i <= 100) {
            double weightedGrade = vizeGrade * 0.4 + i * 0.6;
            if ((float) weightedGrade >= requiredGrade) {
                break;
            }
            i++;
        }

        // 101 means the loop ran out, so even 100 is not enough (vize 60 with 89.5 needs 109.2); 0
        // marks that case.
        i = (i == 101) ? 0 : i;

        String resultText = "-";
        if (i != 0) {
            // When 50 already suffices but another view has shown it, the result stays "-". With
            // vize 100, the 69.5 threshold shows 50, and 64.5 and 59.5 show "-".
            if (i != 50) {
                resultText = Integer.toString(i);
            } else if (!firstGradeShown) {
                // Only the first grade that needs the minimum of 50 shows it
                tv.setText(Integer.toString(i));
                // This flag stays true until onStart works the letters out again, so only one view
                // shows 50.
                firstGradeShown = true;
                return;
            }
        }
        tv.setText(resultText);
    }

    public void n_kaydet(View view) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the name can be typed as soon as the dialog appears.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        View customLayout = getLayoutInflater().inflate(R.layout.custom_alert, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        EditText input = customLayout.findViewById(R.id.editText);

        builder.setTitle(R.string.grade_name).setView(customLayout).setIcon(R.drawable.mode_edit).setPositiveButton(R.string.kaydet, (dialogInterface, i) -> saveGrade(input, dialogInterface, i)).setNegativeButton(R.string.cancel, (dialogInterface, i) -> cancelDialog(input, dialogInterface, i));

        Dialog dialog = builder.create();
        // Touches outside do not close the dialog, so typed text is not lost by a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Set after show; the EditText belongs to the inflated layout, which exists before the
        // dialog is created.
        input.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(input, dialog, v, actionId, event));
    }

    @Override
    public void onBackPressed() {
        finish();
        // Plays the reverse of the slide-in used when saving.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_hesaplari);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_not_hesaplari, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // After showing the non-cancelable info dialog, break falls through to the superclass
            // result.
            case R.id.harf_yuzdeleri:
                new AlertDialog.Builder(this).setMessage(R.string.harf_y_not).setCancelable(false).setPositiveButton(R.string.ok, (dialog, which) -> {
                }).create().show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            // Pauses the banner while the activity is not in the foreground; onResume resumes it.
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onStart() {
        super.onStart();

        adView = findViewById(R.id.adView);

        // Ads are loaded on every onStart, so each return to this screen asks for a new banner.
        if (MainActivity.adsEnabled) {
            MobileAds.initialize(this);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    interstitialAd = new InterstitialAd(NotHesaplari.this);
                    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            adView.loadAd(new AdRequest.Builder().build());
                        }

                        @Override
                        public void onAdLoaded() {
                            interstitialAd.show();
                        }
                    });
                }

                @Override
                public void onAdLoaded() {
                    // The banner becomes visible only after an ad has loaded.
                    adView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            adView.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // The "vize" extra must be a decimal string between -128 and 127, or parseByte throws
        // NumberFormatException.
        vizeGrade = Byte.parseByte(intent.getStringExtra("vize"));
        explanationText = findViewById(R.id.aciklama);
        // The "final_var_mi" extra, false by default, picks which explanation string follows the
        // score.
        String explText = vizeGrade + " " + (intent.getBooleanExtra("final_var_mi", false) ? getString(R.string.makeup_exp) : getString(R.string.final_exp));
        explanationText.setText(explText);

        gradeA1 = findViewById(R.id.a1);
        gradeA1Percent = findViewById(R.id.a1d);
        gradeA2 = findViewById(R.id.a2);
        gradeA2Percent = findViewById(R.id.a2d);
        gradeB1 = findViewById(R.id.b1);
        gradeB1Percent = findViewById(R.id.b1d);
        gradeB2 = findViewById(R.id.b2);
        gradeB2Percent = findViewById(R.id.b2d);
        gradeC = findViewById(R.id.c);
        gradeCPercent = findViewById(R.id.cd);

        // onStart runs again on every return to the screen, so the flag is reset before the views
        // are recalculated.
        firstGradeShown = false;
        // Harf notunu alabilmek için gereken ortalamalar
        setRequiredFinalGrade(gradeA1, 89.5f);
        colorGradeViews(gradeA1, gradeA1Percent);

        setRequiredFinalGrade(gradeA2, 79.5f);
        colorGradeViews(gradeA2, gradeA2Percent);

        setRequiredFinalGrade(gradeB1, 69.5f);
        colorGradeViews(gradeB1, gradeB1Percent);

        setRequiredFinalGrade(gradeB2, 64.5f);
        colorGradeViews(gradeB2, gradeB2Percent);

        setRequiredFinalGrade(gradeC, 59.5f);
        colorGradeViews(gradeC, gradeCPercent);
    }

    public void tkr_hesapla(View view) {
        // Returns to the parent activity to enter a new midterm score, using the same exit
        // animation as the back button.
        NavUtils.navigateUpFromSameTask(this);
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }
}
