/*
 * Main screen: the user types a grade and opens NotHesaplari with it, and a navigation drawer
 * leads to the saved grades, about, feedback and store pages. onCreate wires the toolbar and
 * drawer. Each time the screen is shown, onStart reloads the saved grades into
 * KayitliNotlar.savedGrades and reads the ads flag into the static adsEnabled that KayitliNotlar
 * checks. onStart also attaches the input listeners. A text watcher caps the value at 100, and the
 * keyboard's done or Enter key starts the same calculate path as the button handler. The grade
 * list and the ads flag are both kept in the private preferences file lvnt.kbunothesaplama.
 */
package lvnt.kbunothesaplama.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import lvnt.kbunothesaplama.R;
import lvnt.kbunothesaplama.grades.CourseGrade;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    public static boolean adsEnabled;
    public EditText gradeInput;
    FirebaseAnalytics analytics;
    DrawerLayout drawerLayout;

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);

        else
            super.onBackPressed();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);

        analytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's menu icon to the drawer, and syncState draws the icon
        // that matches the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        SharedPreferences sharedPreferences = getSharedPreferences("lvnt.kbunothesaplama", Context.MODE_PRIVATE);

        loadGrades(sharedPreferences);
        // A missing key defaults to true, so ads are shown until a code turns them off.
        adsEnabled = sharedPreferences.getBoolean("reklam_goster", true);

        // Tapping the image opens a web address in whichever app handles ACTION_VIEW.
        findViewById(R.id.imageView).setOnClickListener(v -> openUbys(v));

        gradeInput = findViewById(R.id.editText);
        gradeInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        gradeInput.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                try{
                    // Non-numeric or empty text makes parseDouble throw. The exception is caught and
                    // the text is left as typed. Digits beyond the int range are still capped.
                    double girilenNot = Double.parseDouble(s.toString());
                    // For example, typing 150 replaces the text with 100 and puts the cursor after
                    // its third character. setText fires this watcher again, but 100 is not above
                    // the limit, so it stops there.
                    if (girilenNot > 100) {
                        gradeInput.setText("100");
                        gradeInput.setSelection(3);
                    }
                }
                catch (Exception e){e.printStackTrace();}

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Asks for the soft keyboard to show when the window gets focus, so typing can start at
        // once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean returnValue = false;

        // Handles both an Enter key event and the IME done action; returning true consumes the
        // action so the editor does nothing further with it.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE)
        {
            returnValue = true;
            // A hardware Enter comes as key down and then key up; only the down calculates.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                calculate();
        }

        return returnValue;
    }

    private void openUbys(View v)
    {
        Uri uri = Uri.parse("http://ubys.karabuk.edu.tr/");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Takes a View so it fits a click handler's signature, and does the same thing as the keyboard
     * action.
     */
    public void hesapla(View v){
        calculate();
    }

    public void calculate()
    {

        Intent intent = new Intent(this, NotHesaplari.class);
        gradeInput = findViewById(R.id.editText);
        String grade = gradeInput.getText().toString();

        // An empty field does nothing. Otherwise the text is passed exactly as typed, without
        // parsing, under the vize extra.
        if (!grade.isEmpty())
        {
            intent.putExtra("vize", grade);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        }
    }

    public void hideKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard held by the given field's window; it is called after a code is
        // accepted in the prompt.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    public void sifirla(View v)
    {
        gradeInput = findViewById(R.id.editText);
        SharedPreferences sharedPreferences = getSharedPreferences("lvnt.kbunothesaplama", Context.MODE_PRIVATE);

        // Entering "001" opens a code prompt that toggles ads
        if(gradeInput.getText().toString().equals("001"))
        {
            View dialogView = getLayoutInflater().inflate(R.layout.custom_alert, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            EditText codeInput = dialogView.findViewById(R.id.editText);

            builder.setMessage("Kodu giriniz:")
                    .setView(dialogView)
                    .setPositiveButton("Onayla", (dialog, id) -> {

                        // Only the two exact codes do anything. Each writes the flag to
                        // preferences and also updates the static adsEnabled, so KayitliNotlar
                        // sees the change right away. Any other text closes the dialog with
                        // nothing changed.
                        String deger = codeInput.getText().toString();

                        if(deger.equals("dsbl-ads"))
                        {
                            adsEnabled = false;
                            SharedPreferences.Editor e = sharedPreferences.edit();
                            e.putBoolean("reklam_goster", false);
                            e.apply();

                            hideKeyboard(codeInput);
                            showSnackbar(findViewById(R.id.button), "Reklamlar kaldırıldı", Snackbar.LENGTH_SHORT);
                        }

                        else if(deger.equals("enbl-ads"))
                        {
                            adsEnabled = true;
                            SharedPreferences.Editor e = sharedPreferences.edit();
                            e.putBoolean("reklam_goster", true);
                            e.apply();

                            hideKeyboard(codeInput);
                            showSnackbar(findViewById(R.id.button), "Reklamlar aktifleştirildi", Snackbar.LENGTH_SHORT);
                        }

                    });

            Dialog dialog = builder.create();
            // The dialog's window asks for the keyboard to open along with it, so the code can be
            // typed right away.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();

            codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Runs whether or not the prompt was shown, so the field is cleared either way while the
        // prompt stays open.
        gradeInput.setText("");
    }

    public static void loadGrades(SharedPreferences sharedPreferences)
    {
        // The key is missing when nothing has been saved yet, and the list is then left as it was.
        String notlar = sharedPreferences.getString("notlar", null);
        Gson gson = new GsonBuilder().create();

        if(notlar != null)
        {
            Type type = new TypeToken<List<CourseGrade>>() {}.getType();
            // Gson needs the full generic type from the TypeToken to build CourseGrade items,
            // because a raw List would give maps. The assignment swaps in a new list object rather
            // than refilling the old one.
            KayitliNotlar.savedGrades = gson.fromJson(notlar, type);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        // Each choice is posted to run 250 ms later, after the drawer close below has begun, and
        // returning true marks the tapped item as selected.
        Handler handler = new Handler();

        switch (menuItem.getItemId())
        {
            case R.id.about:
                handler.postDelayed(this::openAbout, 250);
                break;

            case R.id.feedback:
                handler.postDelayed(this::openFeedback, 250);
                break;

            case R.id.market:
                handler.postDelayed(this::openPlayStore, 250);
                break;

            case R.id.kayitli_notlar:
                handler.postDelayed(this::openGradeList, 250);
                break;

            default:
                break;
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }


    private void openGradeList()
    {
        Intent intent = new Intent(this, KayitliNotlar.class);
        // ok_goster shows the up arrow on the grade list, and notlari_cek set to false skips a
        // reload because this activity's onStart has already loaded the list.
        intent.putExtra("ok_goster", true);
        intent.putExtra("notlari_cek", false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    private void openPlayStore()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: scheme opens this app's page in an installed store app. If no app can handle
        // it, startActivity throws ActivityNotFoundException and a snackbar reports that instead.
        intent.setData(Uri.parse("market://details?id=lvnt.kbunothesaplama"));
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            showSnackbar(findViewById(R.id.button), getResources().getString(R.string.playstore_error), Snackbar.LENGTH_LONG);
        }
    }

    private void openAbout()
    {
        startActivity(new Intent(this, Hakkinda.class));
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    private void openFeedback()
    {
        startActivity(new Intent(this, GeriBildirim.class));
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    public void showSnackbar(View view, String text, int duration)
    {
        // Shows the text on a bar in the action bar colour with no action button.
        Snackbar snack = Snackbar.make(view, text, duration);
        snack.setActionTextColor(Color.WHITE);

        View snackView = snack.getView();
        int actionBarColor = ContextCompat.getColor(this, R.color.actionBarRengi);

        snackView.setBackgroundColor(actionBarColor);
        snack.show();
    }
}
