/*
 * Works in one of two modes, chosen by which setter was called before the view is created. The
 * roadEvent mode takes precedence, so if both setters were called the dialog only displays the
 * event. In create mode the send button starts send, which runs the request on an io thread and
 * returns to the main thread. Success dismisses the dialog and notifies the listener, while
 * failure logs the error and shows a toast, leaving the dialog open for another try. The
 * subscription is kept in sendDisposable and disposed in onDestroyView, so no result is delivered
 * after the view is gone.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.navigation.road_events.RoadEvent;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.view.view.mapmodel.MapGeoPosition;

/**
 * A road event on the map. With a road event set it shows that event (its description and when it
 * was updated); with a position set it reports a new event at that point: the client describes it,
 * the server gets it (create_road_event), and the listener hears onResumeOrders so that the events
 * are loaded again.
 */
public class RoadEventDialog extends BaseDialogFragment {

    public interface RoadEventListener {
        void onResumeOrders();
    }

    /**
     * The listener of a screen that reports new road events from the map.
     */
    public interface RoadEventCreationListener extends RoadEventListener {
    }

    /**
     * Called only after a successful send, so it is needed in create mode but never touched in
     * view mode.
     */
    private RoadEventListener listener;
    /**
     * When it is non-null the dialog is in view mode and the input and send button are hidden.
     */
    private RoadEvent roadEvent;
    /**
     * Read only in createRoadEvent, so it must be set whenever roadEvent is null.
     */
    private MapGeoPosition position;
    /**
     * Holds the latest send subscription so that onDestroyView can cancel it.
     */
    private Disposable sendDisposable;

    public void setListener(RoadEventListener listener) {
        this.listener = listener;
    }

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    public void setPosition(MapGeoPosition position) {
        this.position = position;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_road_event, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.dialog_title);
        TextView messageView = view.findViewById(R.id.dialog_message);
        EditText descriptionInput = view.findViewById(R.id.dialog_input);
        View sendButton = view.findViewById(R.id.dialog_positive_button);

        // Mode choice: a non-null roadEvent wins over position. If neither is set the dialog opens
        // in create mode, and position is null when sending.
        if (roadEvent != null) {
            titleView.setText(R.string.dialogs_road_event_view_title);
            // getUpdateTimestamp is treated as milliseconds since the epoch by Date and is
            // formatted in the device locale's short date and time style.
            String updated = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(roadEvent.getUpdateTimestamp()));
            // A null description gives no first line, so the message is only the update line.
            // Otherwise the description and the update line are separated by a newline.
            String description = roadEvent.getDescription() != null ? roadEvent.getDescription() + "\n" : "";
            messageView.setText(description + getString(R.string.dialogs_road_event_updated, updated));
            descriptionInput.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.dialogs_road_event_create_title);
            messageView.setText(R.string.dialogs_road_event_create_message);
            // The text is read at click time, so an empty input sends an empty description. Each
            // click starts its own request.
            sendButton.setOnClickListener(v -> send(descriptionInput.getText().toString()));
        }
        // The negative button gets no action in either mode.
        setButtonAction(view, R.id.dialog_negative_button, null);
    }

    @Override
    public void onDestroyView() {
        if (sendDisposable != null) {
            sendDisposable.dispose();
        }
        super.onDestroyView();
    }

    private void send(String description) {
        // fromAction turns the blocking call into a Completable. Any exception thrown by
        // createRoadEvent, including the IOException below, reaches onSendError on the main
        // thread.
        sendDisposable = Completable.fromAction(() -> createRoadEvent(description))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRoadEventSent, this::onSendError);
    }

    private void createRoadEvent(String description) throws IOException {
        // Runs on an io thread. It reads position without a check, so create mode needs it set.
        // The saved user id is sent under the auth_token key.
        Response<JsonObject> response = ZenreNixApi.getInstance().request("create_road_event",
                "auth_token", AuthManager.getInstance().getSavedUserId(),
                "lat", position.getLatitude(),
                "lon", position.getLongitude(),
                "description", description);
        // A missing response, a missing body, or a code other than 0 counts as failure. For
        // example, a body with code 1 throws here and the client sees the error toast. A body with
        // no code field makes get return null, and that exception also ends in onSendError.
        if (response == null || response.body() == null || response.body().get("code").getAsInt() != 0) {
            throw new IOException("create_road_event failed");
        }
    }

    private void onRoadEventSent() {
        // dismissAllowingStateLoss lets the dismissal go through even if the host has already
        // saved its state by the time the result arrives. The listener is then told to reload the
        // events.
        dismissAllowingStateLoss();
        listener.onResumeOrders();
    }

    private void onSendError(Throwable error) {
        // Needs an attached fragment for requireContext. Disposing in onDestroyView keeps this
        // from running after the view is gone.
        AppLogger.getInstance().logCaughtError(error);
        Toast.makeText(requireContext(), R.string.dialogs_road_event_send_error, Toast.LENGTH_SHORT).show();
    }
}
