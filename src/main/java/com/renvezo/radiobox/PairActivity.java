/*
 * Lets the user pair the app by entering a numeric code. The code is sent to WorkService as an
 * ACTION_PAIR intent while the form is hidden behind a progress bar. The result comes back as a
 * local broadcast with the same action. The receiver closes the screen when Application now holds
 * a pair token; otherwise it restores the form and shows an error toast. The receiver stays
 * registered from onCreate to onDestroy. A configurable link line opens a URL taken from the app
 * config.
 */
package com.renvezo.radiobox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.naij.radio.R;

public class PairActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener {
    private Application application;
    private AppCompatButton pairButton;
    private EditText codeInput;
    private int defaultTextColor;
    private ProgressBar progressBar;
    private LocalBroadcastManager localBroadcastManager;
    private final IntentFilter filter = new IntentFilter("com.renvezo.radiobox.Worker.ACTION_PAIR");
    private final BroadcastReceiver receiver =
            new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    Log.v("PairActivity", "broadcastSentReceiver.onReceive: " + intent.getAction());
                    // Broadcasts are ignored once the activity is finishing, so a late result does
                    // not update the views of a closing screen.
                    if (isFinishing())
                        return;

                    // Success is judged by the pair token stored in Application, not by anything
                    // in the broadcast intent.
                    if (application.hasPairToken()) {
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.pairError, Toast.LENGTH_SHORT).show();
                        codeInput.setVisibility(View.VISIBLE);
                        pairButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        application = (Application) getApplication();

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null)
            actionBar.setElevation(0.0F);

        TextView link = findViewById(R.id.link);
        link.setOnClickListener(this);
        String linkText = application.getConfigString("PAIR_LINK_TEXT", null);
        // The link text is wrapped in line breaks and inserted into the pairLink string.
        String text = getString(R.string.pairLink, "\n" + linkText + "\n");
        CharSequence result = text;
        // The underline covers exactly the link text. If it is found at index 20 with length 10,
        // the span runs from 20 to 30. If it is not found, the string is set without a span.
        int start = text.indexOf(linkText);
        if (start >= 0) {
            SpannableString spannable = new SpannableString(result);
            int end = start + linkText.length();
            spannable.setSpan(
                    new UnderlineSpan(), start, end, 0);
            result = spannable;
        }
        link.setText(result);


        codeInput = findViewById(R.id.code);
        codeInput.addTextChangedListener(this);

        pairButton = findViewById(R.id.pair);
        pairButton.setOnClickListener(this);

        // Saved before any text is typed so that onTextChanged can restore the button's original
        // color.
        defaultTextColor = pairButton.getCurrentTextColor();

        progressBar = findViewById(R.id.progress);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void onClick(View view) {
        Log.v("PairActivity", "onClick");
        switch (view.getId()) {
            default:
                break;

            case R.id.link:
                String url = application.getConfigString("PAIR_LINK_URL", null);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // resolveActivity checks that some app can view the URL, since startActivity would
                // throw if none could.
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
                break;

            case R.id.pair: {
                int code;
                // Input that is not a valid int, such as empty text or a number beyond int range,
                // leaves the form unchanged and sends nothing.
                try {
                    code = Integer.parseInt(codeInput.getText().toString());
                } catch (NumberFormatException e) {
                    break;
                }

                // The form stays hidden until the receiver gets the ACTION_PAIR broadcast.
                codeInput.setVisibility(View.GONE);
                pairButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                Intent serviceIntent = new Intent("com.renvezo.radiobox.Worker.ACTION_PAIR");
                serviceIntent.putExtra("com.renvezo.radiobox.Worker.KEY_PAIR_CODE", code);
                WorkService.start(this, serviceIntent);
                break;
            }
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean hasText = !TextUtils.isEmpty(s);
        // The button is enabled and orange only while the field has text. Empty text disables it
        // and restores the saved color.
        pairButton.setEnabled(hasText);
        pairButton.setTextColor(hasText ? ContextCompat.getColor(this, R.color.mainOrange)
                : defaultTextColor);
    }

    //region TextWatcher not implemented methods

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
    }

    //endregion
}
