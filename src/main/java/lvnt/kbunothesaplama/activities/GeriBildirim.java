/*
 * Collects a name, e-mail and message, checks them, and posts them as form fields to a feedback
 * endpoint with AsyncHttpClient. onCreate binds the views, onStart attaches the send listener, and
 * onSendClicked validates the fields before sendFeedback fires the request and locks the button
 * behind a progress bar. The response handler reads a JSON reply with a boolean "durum" and a text
 * "metin" and shows that text in a dialog. It re-enables the button and hides the progress bar on
 * success, on a JSON error and on failure.
 */
package lvnt.kbunothesaplama.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lvnt.kbunothesaplama.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GeriBildirim extends AppCompatActivity
{
    ProgressBar progressBar;
    Button sendButton;
    EditText nameInput;
    EditText messageInput;
    EditText emailInput;
    FirebaseAnalytics analytics;

    @Override
    public void onBackPressed()
    {
        // Returns to the parent activity declared for this screen, then finish and the transition
        // override give the exit a fade-in with a slide-out to the right instead of the default
        // animation.
        NavUtils.navigateUpFromSameTask(this);
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same path as the back key, so both use the same exit
        // animation.
        if (id == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geri_bildirim);
        analytics = FirebaseAnalytics.getInstance(this);

        progressBar = findViewById(R.id.yuklenme);

        sendButton = findViewById(R.id.gonder);
        nameInput = findViewById(R.id.isim);
        messageInput = findViewById(R.id.mesaj);
        emailInput = findViewById(R.id.eposta);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Set in onStart, so the listener is attached again each time the screen becomes visible;
        // the fields it reads were bound in onCreate, which runs first.
        sendButton.setOnClickListener(v -> onSendClicked(v));

    }

    private void onSendClicked(View view)
    {
        // All three fields must be non-empty; a field holding only spaces counts as filled because
        // the text is not trimmed.
        if (!nameInput.getText().toString().isEmpty() && !emailInput.getText().toString().isEmpty() && !messageInput.getText().toString().isEmpty())
        {
            if(isValidEmail(emailInput.getText().toString()))
            {
                // The request runs asynchronously, so disabling the button right after it still
                // happens before any reply arrives, and a second submission is blocked until a
                // handler re-enables the button.
                sendFeedback();
                sendButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }

            else
                Toast.makeText(getBaseContext(), "Lütfen geçerli bir e-posta adresi giriniz!", Toast.LENGTH_SHORT).show();
        }

        else
            Toast.makeText(getBaseContext(), "Boş alan bırakmayınız!", Toast.LENGTH_SHORT).show();
    }

    public void sendFeedback()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("isim", nameInput.getText().toString());
        params.put("mesaj", messageInput.getText().toString());
        params.put("eposta", emailInput.getText().toString());

        // The parameters go as a form-encoded POST body with the keys isim, mesaj and eposta.
        client.post("https://developer.example/add_feedback.php", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                sendButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);

                Toast.makeText(getBaseContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                boolean status;
                String message;
                try
                {
                    // The body is decoded with the platform default charset and must be a JSON
                    // object; anything else, or a missing durum or metin key, throws JSONException
                    // and falls to the catch below.
                    JSONObject response = new JSONObject(new String(responseBody));

                    Dialog alertDialog;
                    status = response.getBoolean("durum");

                    // The inputs are cleared only when the server reports success, so a rejected
                    // submission keeps the text for another try; both branches show the server's
                    // metin in a dialog that a tap outside it cannot dismiss.
                    if(status)
                    {
                        nameInput.setText("");
                        messageInput.setText("");
                        emailInput.setText("");

                        message = response.getString("metin");

                        AlertDialog.Builder builder = new AlertDialog.Builder(GeriBildirim.this).setMessage(message)
                                .setPositiveButton("Tamam", null);

                        alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(false);

                    }

                    else
                    {
                        message = response.getString("metin");
                        AlertDialog.Builder builder = new AlertDialog.Builder(GeriBildirim.this).setMessage(message)
                                .setPositiveButton("Tamam", null);

                        alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(false);
                    }

                    // After back the screen is finishing, and a dialog on it would crash the app.
                    if (!isFinishing())
                        alertDialog.show();
                    sendButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE); }

                catch (JSONException e)
                {
                    sendButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    public boolean isValidEmail(String mail)
    {
        Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(mail);
        return m.find();
    }
}
