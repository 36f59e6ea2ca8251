package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Shown at start when the privacy policy changed since the user accepted it. The policy can be
 * read; accepting it goes on to the main screen, back leaves the app without accepting.
 */
public class PrivacyVersionUpdatedActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyVersionUpdatedActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_version_updated);

        findViewById(R.id.privacy_updated_read_button).setOnClickListener(view -> PrivacyPolicyActivity.start(this));
        findViewById(R.id.privacy_updated_accept_button).setOnClickListener(view -> onAccept());
    }

    private void onAccept() {
        AuthManager.getInstance().acceptPrivacyVersion();
        MainActivity.start(this);
        finish();
    }
}
