/*
 * Shows the about screen: it sets the version label text in code and opens a web address in a
 * browser when the site view is tapped. Back and the toolbar up arrow both return to the parent
 * screen with a slide-out animation.
 */
package lvnt.kbunothesaplama.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import lvnt.kbunothesaplama.R;

public class Hakkinda extends AppCompatActivity
{
    FirebaseAnalytics analytics;

    @Override
    public void onBackPressed()
    {
        NavUtils.navigateUpFromSameTask(this);
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hakkinda);
        analytics = FirebaseAnalytics.getInstance(this);

        ((TextView)findViewById(R.id.version)).setText("Version: 2.0");

        findViewById(R.id.site).setOnClickListener(v -> openWebsite(v));

    }

    private void openWebsite(View v)
    {
        Uri uri = Uri.parse("http://developer.example/");
        // ACTION_VIEW with an http URI hands the address to whichever installed app handles web
        // links.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
