/*
 * Lists crews as rows filled by CrewViewHolder. Text and rating come straight from the crew, and
 * photos come through a CrewBinder built on the adapter's own disposable set. The binder's methods
 * also work alone for any view that shows a crew. Photo loads run on the io scheduler and deliver
 * on the main thread, and release drops the ones still pending. The list is replaced through
 * setDataSet, and the caller notifies.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewRepository;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * The crews available around the departure: car, number, arrival time, driver, car photo and
 * rating of each. The photos are loaded through CrewBinder, which CrewInfoView also uses for the
 * crew it shows.
 */
public class CrewListAdapter2 extends BaseRecyclerAdapter<CrewListAdapter2.CrewViewHolder> {

    /**
     * Holds every photo load started through the binder, so that release can stop them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CrewBinder binder;
    private List<Crew> dataSet = new ArrayList<>();

    public CrewListAdapter2(Context context) {
        // The binder shares this adapter's disposable set, so loads it starts are ended by
        // release.
        binder = new CrewBinder(disposables, context);
    }

    public List<Crew> getDataSet() {
        // Returns the held list itself, not a copy.
        return dataSet;
    }

    /**
     * Does not notify; the caller refreshes the list.
     */
    public void setDataSet(List<Crew> dataSet) {
        // A null list becomes an empty one, so getItemCount and get never see null.
        this.dataSet = dataSet != null ? dataSet : new ArrayList<>();
    }

    /**
     * Stops the photo loads still running; the rows keep what they show.
     */
    public void release() {
        // clear disposes the pending loads but keeps the set usable, so rows bound later can still
        // start new loads.
        disposables.clear();
    }

    @NonNull
    @Override
    public CrewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_available_crew, parent, false);
        return new CrewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CrewViewHolder holder, int position) {
        Crew crew = dataSet.get(position);
        // A null entry leaves the row's views as they were, but the row still goes through
        // bindItemView.
        if (crew != null) {
            holder.bind(crew, binder);
        }
        bindItemView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    static class CrewViewHolder extends RecyclerView.ViewHolder {

        private final TextView markView;
        private final TextView numberView;
        private final TextView estimateView;
        private final TextView driverNameView;
        private final ImageView photoView;
        private final ProgressBar photoProgress;
        private final TextView ratingView;
        private final ImageView ratingStarView;
        private final ImageView favoriteView;

        CrewViewHolder(View itemView) {
            super(itemView);
            markView = itemView.findViewById(R.id.crew_mark);
            numberView = itemView.findViewById(R.id.crew_number);
            estimateView = itemView.findViewById(R.id.crew_estimate);
            driverNameView = itemView.findViewById(R.id.driver_name);
            photoView = itemView.findViewById(R.id.crew_photo);
            photoProgress = itemView.findViewById(R.id.crew_photo_progress);
            ratingView = itemView.findViewById(R.id.crew_rating);
            ratingStarView = itemView.findViewById(R.id.crew_rating_star);
            favoriteView = itemView.findViewById(R.id.crew_favorite);
        }

        void bind(Crew crew, CrewBinder binder) {
            // Mark and model are joined by a space, and trim removes it when one of them is
            // missing. A mark "Kia" with no model gives "Kia", and neither gives an empty text.
            markView.setText(String.format("%1$s %2$s",
                    crew.getCarMark() != null ? crew.getCarMark() : "",
                    crew.getCarModel() != null ? crew.getCarModel() : "").trim());
            numberView.setText(binder.getCrewNumberText(crew));
            // An arrival time of zero or less clears the estimate instead of formatting it.
            estimateView.setText(crew.getArrivalTime() > 0 ? NumberFormats.formatEstimate(crew.getArrivalTime()) : null);
            driverNameView.setText(crew.getDriverName());
            favoriteView.setVisibility(crew.isFavorite() ? View.VISIBLE : View.GONE);

            binder.bindRatingStar(crew, ratingStarView);
            binder.bindRating(crew, ratingView);

            // With no photo URL yet, the crew is asked for from the repository and a spinner is
            // shown meanwhile. With a URL, the photo is handed straight to Glide and no spinner is
            // shown.
            if (TextUtils.isEmpty(crew.getCrewPhotoUrl())) {
                photoProgress.setVisibility(View.VISIBLE);
                binder.loadCrewImage(crew, photoView, photoProgress, null);
            } else {
                photoProgress.setVisibility(View.GONE);
                binder.showCrewImage(crew.getCrewPhotoUrl(), photoView, crew);
            }
        }
    }

    /**
     * Fills the parts of a crew's views that need loading or formatting. The loads go into the
     * disposable set given, which the owner clears.
     */
    public static class CrewBinder {

        private final CompositeDisposable disposables;
        private final Context context;

        public CrewBinder(CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        /**
         * Shows the car photo only when it is already in the image cache, else the car type's
         * picture; nothing is downloaded.
         */
        public void loadCachedCrewImage(Crew crew, ImageView imageView, ProgressBar progressBar) {
            // No load is waited on here, so the spinner is hidden at once.
            progressBar.setVisibility(View.GONE);
            if (TextUtils.isEmpty(crew.getCrewPhotoUrl())) {
                showDefaultCrewImage(imageView, crew.getCarType());
                return;
            }
            // onlyRetrieveFromCache keeps Glide off the network. A cache miss ends in the error
            // drawable, the default car picture.
            Glide.with(context)
                    .load(crew.getCrewPhotoUrl())
                    .apply(new RequestOptions().onlyRetrieveFromCache(true).error(R.drawable.ic_crew_car_default))
                    .into(imageView);
        }

        /**
         * Loads the car photo, then shows it, or the car type's picture when the crew has none.
         * loadEnd, when given, completes once the image is set, whether the load failed or not.
         */
        public void loadCrewImage(Crew crew, ImageView imageView, ProgressBar progressBar, BehaviorSubject<Void> loadEnd) {
            // The crew object is stored on the view. Rows are recycled, so by the time the load
            // ends the view may show another crew. The callbacks compare the tag with this crew by
            // reference and drop a stale result, but they still complete loadEnd.
            imageView.setTag(R.id.crew_photo, crew);
            disposables.add(CrewRepository.getInstance().loadCrewPhoto(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loaded -> {
                        if (imageView.getTag(R.id.crew_photo) != crew) {
                            completeLoad(loadEnd);
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        // The loaded crew can still have no photo URL, in which case the car
                        // type's default picture is shown.
                        if (TextUtils.isEmpty(loaded.getCrewPhotoUrl())) {
                            showDefaultCrewImage(imageView, loaded.getCarType());
                        } else {
                            showCrewImage(loaded.getCrewPhotoUrl(), imageView, loaded);
                        }
                        completeLoad(loadEnd);
                    }, error -> {
                        // The error is logged. If the view still belongs to this crew, it gets the
                        // default car picture and the spinner is hidden.
                        AppLogger.getInstance().logCaughtError(error);
                        if (imageView.getTag(R.id.crew_photo) != crew) {
                            completeLoad(loadEnd);
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        showDefaultCrewImage(imageView, crew.getCarType());
                        completeLoad(loadEnd);
                    }));
        }

        public void showCrewImage(String url, ImageView imageView, Crew crew) {
            // Retags the view to this crew, so a pending loadCrewImage started for another crew on
            // the same view is ignored when it ends.
            imageView.setTag(R.id.crew_photo, crew);
            // The car type is kept as the content description.
            imageView.setContentDescription(crew.getCarType());
            Glide.with(context)
                    .load(url)
                    .apply(new RequestOptions().error(R.drawable.ic_crew_car_default))
                    .into(imageView);
        }

        /**
         * There is one picture for every car type; the type is kept as the image's description.
         */
        public void showDefaultCrewImage(ImageView imageView, String carType) {
            imageView.setContentDescription(carType);
            // The drawable is the same whatever the car type is; only the description differs.
            imageView.setImageResource(R.drawable.ic_crew_car_default);
        }

        /**
         * Loads the driver photo, then shows it, or the default driver icon when there is none.
         * loadEnd, when given, completes once the image is set.
         */
        public void loadDriverPhoto(ImageView imageView, Crew crew, ProgressBar progressBar, BehaviorSubject<Void> loadEnd) {
            // The spinner stays visible until the result or the error arrives.
            progressBar.setVisibility(View.VISIBLE);
            disposables.add(CrewRepository.getInstance().loadDriverPhoto(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loaded -> {
                        // With no driver photo URL, the default driver icon is shown and the
                        // spinner is hidden right away. Otherwise showDriverPhoto hides the
                        // spinner and starts the Glide load.
                        if (TextUtils.isEmpty(loaded.getDriverPhotoUrl())) {
                            progressBar.setVisibility(View.GONE);
                            imageView.setImageResource(Crew.getDefaultDriverIcon());
                        } else {
                            showDriverPhoto(imageView, loaded.getDriverPhotoUrl(), progressBar, loaded);
                        }
                        completeLoad(loadEnd);
                    }, error -> {
                        AppLogger.getInstance().logCaughtError(error);
                        progressBar.setVisibility(View.GONE);
                        imageView.setImageResource(Crew.getDefaultDriverIcon());
                        completeLoad(loadEnd);
                    }));
        }

        public void showDriverPhoto(ImageView imageView, String url, ProgressBar progressBar, Crew crew) {
            progressBar.setVisibility(View.GONE);
            imageView.setContentDescription(crew.getDriverName());
            Glide.with(context)
                    .load(url)
                    .apply(RequestOptions.circleCropTransform().error(Crew.getDefaultDriverIcon()))
                    .into(imageView);
        }

        /**
         * The driver's name, one word a line over up to three lines: "Ivanov Ivan Petrovich" fills
         * all three, a single name only the first. Lines without a word are hidden.
         */
        public void bindDriverNames(Crew crew, TextView name0, TextView name1, TextView name2) {
            String driverName = crew.getDriverName() != null ? crew.getDriverName().trim() : "";
            // The split stops at three parts, so extra words stay in the last line: "A B C D"
            // gives "A", "B" and "C D". A null name, or one of spaces only, gives no parts and
            // hides all three lines.
            String[] parts = driverName.isEmpty() ? new String[0] : driverName.split("\\s+", 3);
            TextView[] views = {name0, name1, name2};
            for (int i = 0; i < views.length; i++) {
                if (i < parts.length) {
                    views[i].setText(parts[i]);
                    views[i].setVisibility(View.VISIBLE);
                } else {
                    views[i].setText(null);
                    views[i].setVisibility(View.GONE);
                }
            }
        }

        public void bindRatingStar(Crew crew, ImageView starView) {
            // The star is shown only for a positive rating, matching bindRating, so the star and
            // the number appear together.
            starView.setVisibility(crew.getRating() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * The rating with one decimal, as "4.8"; hidden when the crew has none.
         */
        public void bindRating(Crew crew, TextView ratingView) {
            if (crew.getRating() > 0) {
                // Locale.US forces a dot as the decimal mark whatever the device locale. A rating
                // of 4.96 is rounded to "5.0".
                ratingView.setText(String.format(Locale.US, "%.1f", crew.getRating()));
                ratingView.setVisibility(View.VISIBLE);
            } else {
                ratingView.setText(null);
                ratingView.setVisibility(View.GONE);
            }
        }

        /**
         * The crew's number as "№ 12", or an empty text when it has none.
         */
        public String getCrewNumberText(Crew crew) {
            // A null or empty crew number gives an empty text instead of a formatted "№ " with
            // nothing after it.
            if (TextUtils.isEmpty(crew.getCrewNumber())) {
                return "";
            }
            return context.getString(R.string.crew_number_format, crew.getCrewNumber());
        }

        private void completeLoad(BehaviorSubject<Void> loadEnd) {
            // Completion is the only signal sent. Callers that pass no subject are skipped.
            if (loadEnd != null) {
                loadEnd.onComplete();
            }
        }
    }
}
