/*
 * Lists the special transport work types and lets the user pick one. Each time the view is
 * attached, it loads the list from AppSettings on an IO thread and shows a progress bar meanwhile.
 * On success the list is shown; on error an empty-state text is shown instead. A tap is handled
 * after a short delay: the chosen type replaces the previous one in AppSettings, the previous
 * type's requirements are removed, and the selection is saved in the background when
 * needsWorkTypeSelection allows. All subscriptions share one CompositeDisposable that is cleared
 * on detach.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportInfo;
import ru.zenrenix.taxophone.view.adapters.WorkTypesAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

public class SpecialTransportWorkTypesView extends BaseViewContainerLayout {

    private Listener listener;
    private WorkTypesAdapter adapter;
    /**
     * Holds the load and save subscriptions. It is cleared rather than disposed on detach, so it
     * still accepts new subscriptions after the view is attached again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView titleView;
    private RecyclerView recyclerView;
    private TextView emptyListView;
    private ProgressBar progressBar;


    public SpecialTransportWorkTypesView(Context context) {
        super(context);
        initLayout();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean tryOpenRequestSelection() {
        // Returns false without navigating when there is no listener or the view is not attached.
        if (listener != null && isViewAttached()) {
            listener.onItemSelected(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Left empty because the content is loaded in onAttachedToWindow instead.
     */
    @Override
    protected void fillContainer() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hides the empty-state text left by an earlier failed load before the new load starts.
        emptyListView.setVisibility(View.GONE);
        loadWorkTypes();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing drops pending load and save callbacks, so they cannot update views after
        // detach.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }

        super.onDetachedFromWindow();
    }

    private void initLayout() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_work_types_list_view, this, true);
        findViews();
        setTitle();
        createAdapter();
    }

    private void createAdapter() {
        adapter = new WorkTypesAdapter();
    }


    private void showWorkTypes(List<SpecialTransportCrew> workTypeList) {
        // A null list is shown as an empty list.
        if (workTypeList == null) {
            workTypeList = new ArrayList<>();
        }

        adapter.setItems(workTypeList);
        // Taps go through selectWorkTypeDelayed, which passes the adapter position on to
        // onWorkTypeSelected.
        adapter.setOnItemClickListener(this::selectWorkTypeDelayed);

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setTitle() {
        titleView.setText(R.string.special_transport_request_type_header);
    }

    private void findViews() {
        titleView  = findViewById(R.id.view_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBar = findViewById(R.id.load_progressbar);
        emptyListView = findViewById(R.id.empty_list);
        emptyListView.setText(R.string.work_types_empty_list);
    }

    /**
     * The raw loaded list is passed through AppSettings.prepareWorkTypes, and that result is what
     * the adapter shows.
     */
    private void onWorkTypesLoaded(List workTypes) throws Exception {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        emptyListView.setVisibility(View.GONE);
        showWorkTypes(AppSettings.getInstance().prepareWorkTypes(workTypes));
    }

    /**
     * Shows the empty-state text in place of the list and logs the error; the view does not retry
     * on its own.
     */
    private void onLoadError(Throwable error) throws Exception {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        emptyListView.setVisibility(View.VISIBLE);

        AppLogger.getInstance().logCaughtError(error);
    }

    private void onWorkTypeSelected(int position) {
        // The selection is reset before the position is checked. An out-of-range position skips
        // the redraw and the save. The previous work type is read before the reset.
        SpecialTransportCrew prevWorkType = AppSettings.getInstance().getSelectedWorkType();
        AppSettings.getInstance().resetWorkTypeSelection();
        List<SpecialTransportCrew> workTypes = AppSettings.getInstance().getWorkTypes();

        // The position indexes AppSettings.getWorkTypes(), so it matches a row only while that
        // list and the adapter's items are in the same order.
        if (workTypes != null && position >= 0 && position < workTypes.size()) {
            SpecialTransportCrew selectedWorkType = workTypes.get(position);
            if (selectedWorkType != null) {
                // Requirements of the previously selected work type are handed back before switching
                if (prevWorkType != null) {
                    List<Requirement> requirements = prevWorkType.getRequirements();
                    if (requirements != null && !requirements.isEmpty()) {
                        RequirementsManager.getInstance().removeRequirements(requirements);
                    }
                }

                AppSettings.getInstance().setSelectedWorkType(selectedWorkType);
                // A new work type clears the work-time-changed flag that SpecialTransportTimeView
                // sets when a time is picked.
                AppSettings.getInstance().setWorkTimeChanged(false);
            }

            // The list is redrawn so that it reflects the selection change.
            adapter.notifyDataSetChanged();
            saveWorkType();
        }
    }

    private void saveWorkType() {
        if (needsWorkTypeSelection()) {
            // The success result is ignored and failures are only logged, so the list does not
            // change either way.
            Disposable disposable = AppSettings.getInstance().saveSelectedWorkType()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            aBoolean -> {
                            },
                            throwable -> AppLogger.getInstance().logCaughtError(throwable)
                    );

            disposables.add(disposable);
        }
    }

    private void loadWorkTypes() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);


        Disposable disposable = AppSettings.getInstance().loadWorkTypes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWorkTypesLoaded, this::onLoadError);

        disposables.add(disposable);
    }

    /**
     * True when no request type is selected. Otherwise it is true only if the selected request
     * type has parent work types.
     */
    private boolean needsWorkTypeSelection() {
        AppSettings settings = AppSettings.getInstance();
        SpecialTransportInfo selectedRequestType = settings.getSelectedRequestType();
        if (selectedRequestType != null && settings.isRequestTypeSelected()) {
            return !selectedRequestType.getParentWorkTypes().isEmpty();
        } else {
            return true;
        }
    }


    private void selectWorkTypeDelayed(int position) {
        // A Handler created with no arguments posts to the calling thread's looper, which for
        // click callbacks is the main thread. The selection therefore runs 100 ms after the tap,
        // on the main thread.
        new Handler().postDelayed(() -> onWorkTypeSelected(position), 100);
    }

    /**
     * Receives the screen state this view asks to switch to.
     */
    public interface Listener {
        void onItemSelected(OrderScreenState type);
    }
}
