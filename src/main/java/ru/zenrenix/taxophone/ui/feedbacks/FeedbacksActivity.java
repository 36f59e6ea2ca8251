/*
 * Loads the signed-in client's earlier feedback when the screen opens and lets the client send a
 * new entry. Both calls run request on the io scheduler and deliver the result on the main thread.
 * There showFeedbacks rebuilds the list from the returned strings, and the answer to a send
 * replaces the list just as a load does. Any failure hides the progress bar, logs the error and
 * shows a toast.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;

/**
 * The client's feedback to the taxi service: what was written before (get_service_feedbacks) and a field
 * to write more (send_service_feedback).
 */
public class FeedbacksActivity extends BaseActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();

    private LinearLayout feedbacksList;
    private TextView emptyView;
    private ProgressBar progressBar;
    private EditText input;
    private View sendButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbacksActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedbacks);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.feedbacks_title));

        feedbacksList = findViewById(R.id.feedbacks_list);
        emptyView = findViewById(R.id.feedbacks_empty);
        progressBar = findViewById(R.id.feedbacks_progress);
        input = findViewById(R.id.feedback_input);
        sendButton = findViewById(R.id.feedback_send);
        sendButton.setOnClickListener(view -> sendFeedback());

        // Runs only after every view field has been found, because showFeedbacks and onError use
        // them.
        loadFeedbacks();
    }

    @Override
    protected void onDestroy() {
        // Disposes pending requests so their callbacks never touch the views of a destroyed
        // activity.
        disposables.clear();
        super.onDestroy();
    }

    private void loadFeedbacks() {
        progressBar.setVisibility(View.VISIBLE);
        disposables.add(Single.fromCallable(() -> request("get_service_feedbacks"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFeedbacks, this::onError));
    }

    /**
     * The text goes to the service; the answer is the client's feedback with it.
     */
    private void sendFeedback() {
        String text = input.getText().toString().trim();
        // Whitespace-only text trims to empty and is dropped without changing the button or the
        // progress bar.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Disabled until the request ends either way, so a second tap cannot send the same text
        // while the first is pending.
        sendButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        disposables.add(Single.fromCallable(() -> request("send_service_feedback", "text", text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(feedbacks -> {
                    // Cleared only on success; after a failure the text stays in the field to be
                    // sent again.
                    input.setText(null);
                    sendButton.setEnabled(true);
                    Toast.makeText(this, R.string.feedbacks_sent, Toast.LENGTH_SHORT).show();
                    showFeedbacks(feedbacks);
                }, error -> {
                    sendButton.setEnabled(true);
                    onError(error);
                }));
    }

    private void showFeedbacks(List<String> feedbacks) {
        progressBar.setVisibility(View.GONE);
        // Old rows are removed first, so each load or send shows the returned list once and not
        // appended twice.
        feedbacksList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String feedback : feedbacks) {
            TextView itemView = (TextView) inflater.inflate(R.layout.list_item_feedback, feedbacksList, false);
            itemView.setText(feedback);
            feedbacksList.addView(itemView);
        }
        emptyView.setVisibility(feedbacks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onError(Throwable error) {
        progressBar.setVisibility(View.GONE);
        AppLogger.getInstance().logCaughtError(error);
        Toast.makeText(this, R.string.feedbacks_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * One call for the signed-in client; the answer's {"feedbacks": ["...", ...]}.
     */
    private static List<String> request(String method, Object... fields) throws IOException {
        // Builds an alternating name/value array with the saved user id under "auth_token" first.
        // For example, send_service_feedback with {"text", t} gives a length of 4: auth_token, id,
        // text, t.
        Object[] all = new Object[fields.length + 2];
        all[0] = "auth_token";
        all[1] = AuthManager.getInstance().getSavedUserId();
        System.arraycopy(fields, 0, all, 2, fields.length);
        Response<JsonObject> response = ZenreNixApi.getInstance().request(method, all);
        // An HTTP failure or an empty body becomes an IOException, so the subscriber's error path
        // handles it.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException(method + ": no answer");
        }
        JsonObject json = response.body();
        int code = json.get("code").getAsInt();
        if (code != 0) {
            // A non-zero service code is thrown with the code itself as the message; for example,
            // 3 gives "3".
            throw new IOException(String.valueOf(code));
        }
        // A missing data object is treated as empty, so feedbacks reads as absent rather than
        // throwing.
        JsonObject data = json.has("data") ? json.getAsJsonObject("data") : new JsonObject();
        List<String> feedbacks = new Gson().fromJson(data.get("feedbacks"), new TypeToken<List<String>>() { }.getType());
        // Gson yields null for an absent element, so an empty list is returned and showFeedbacks
        // shows the empty view.
        return feedbacks != null ? feedbacks : new ArrayList<>();
    }
}
