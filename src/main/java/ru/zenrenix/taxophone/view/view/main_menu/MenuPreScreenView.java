/*
 * Builds the pre-screen panel: a departure row, a main-screen button, an add-favorite button and a
 * list of at most three saved-address rows. User choices and the measured height are reported
 * through Listener. fillContainer sets up the departure row and, for CAN_USE_DESTINATION, loads
 * valid addresses and favorites on the io scheduler, merges them, and adds one AddressView per
 * address on the main thread. refreshAddresses separately sizes the address container from the
 * count of all addresses. Both subscriptions share one CompositeDisposable that is cleared on
 * detach, and each list rebuild registers a one-shot layout listener that measures the panel and
 * reports its height.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressType;
import ru.zenrenix.taxophone.view.view.mapmodel.AddressItem;

public class MenuPreScreenView extends BaseViewContainerLayout {

    private CompoundSimpleTextView departureView;
    private ImageButton mainScreenButton;
    private Button favoriteButton;

    private LinearLayout addressContainer;

    /**
     * Holds both address subscriptions. It is cleared rather than disposed on detach, so later
     * subscriptions can still be added to it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    private Listener listener;
    private DisplayType displayType;
    /**
     * Container height in pixels from the last refreshAddresses result. It is 0 until then, and
     * while it is 0 neither the container height nor the bottom margin is touched.
     */
    private int containerHeight;
    /**
     * Set by mergeAddresses on the io thread and read in applySavedAddresses on the main thread to
     * hide the add-favorite button.
     */
    private boolean hasDestinations;

    public MenuPreScreenView(Context context) {
        super(context);
        initView();
    }

    private void loadSavedAddresses() {
        // Any other display type, including null, clears the address rows instead of loading them.
        if (displayType == DisplayType.CAN_USE_DESTINATION) {
            SavedAddressesProvider addressesProvider = SavedAddressesProvider.getInstance();
            // zip waits for both lists, then merges them on the io thread. Results are delivered
            // on the main thread, and errors go to the logger.
            Disposable addressesObservable = Single.zip(
                    addressesProvider.getValidAddresses(),
                    addressesProvider.getValidFavorites(), this::mergeAddresses)
                    .subscribeOn(Schedulers.io() )
                    .observeOn(AndroidSchedulers.mainThread() )
                    .subscribe(addresses -> applySavedAddresses(addresses), AppLogger.getInstance()::logCaughtError);
            disposables.add(addressesObservable);
        } else {
            addressContainer.removeAllViews();
        }
    }

    private void applySavedAddresses(List<SavedAddress> addressesList) {
        // The add-favorite button is shown only when no valid favorite exists.
        favoriteButton.setVisibility(hasDestinations ? View.GONE : View.VISIBLE);
        setAddresses(addressesList);
    }

    /**
     * Объединить адреса из разных источников
     * @param addresses сохранённые адреса
     * @param favoriteAddresses избранные адреса
     * @return объединённый список
     */
    private List<SavedAddress> mergeAddresses(List<SavedAddress> addresses, List<SavedAddress> favoriteAddresses) {
        List<SavedAddress> mergedAddresses = new ArrayList<>();

        // With favorites, the result is the first favorite followed by at most two saved
        // addresses. For example, 4 favorites and 5 addresses give 1 + 2 = 3 rows. With no
        // favorites, the first three saved addresses are used.
        hasDestinations = !favoriteAddresses.isEmpty();
        if (hasDestinations) {
            mergedAddresses.addAll(favoriteAddresses.subList(0, 1));
        }

        if (hasDestinations) {
            // mergedAddresses already holds the favorite here, so the limit is 2. The min covers
            // shorter lists: with one saved address this is subList(0, 1).
            List<SavedAddress> trimmedAddresses = addresses.subList(0, Math.min(getAddressLimit(mergedAddresses), addresses.size()));
            mergedAddresses.addAll(trimmedAddresses);
        } else {
            // subList returns a view backed by the provider's list, and with three or fewer
            // entries that same list is returned.
            mergedAddresses = addresses.size() > 3 ? addresses.subList(0, 3) : addresses;
        }
        return mergedAddresses;
    }

    public void refreshAddresses() {
        Disposable addressesObservable = SavedAddressesProvider.getInstance().getAllAddresses()
                .subscribeOn(Schedulers.io() )
                .observeOn(AndroidSchedulers.mainThread() )
                .subscribe(this::applyAddressListHeight, AppLogger.getInstance()::logCaughtError);
        disposables.add(addressesObservable);
    }

    private void applyAddressListHeight(List<SavedAddress> addresses) {
        if (addresses != null) {
            // Capped at three rows, the most that mergeAddresses produces. The dimension is
            // truncated to int before the multiplication, so a 56 px row with 5 addresses gives 56
            // * 3 = 168 px.
            int nSuitableAddresses = Math.min(addresses.size(), 3);
            containerHeight = (int) getContext().getResources().getDimension(R.dimen.address_vew_height) * nSuitableAddresses;
            applyContainerHeight();
            applyBottomMargin();
        }
    }

    /**
     * Returns 3 for an empty list and 2 otherwise, so that one favorite plus saved addresses never
     * exceeds three rows.
     */
    private int getAddressLimit(List<SavedAddress> favorites) {
        if (favorites.isEmpty()) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    protected void fillContainer() {
        setupDeparture();
        loadSavedAddresses();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending loads so that their results are not applied to a detached view.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    private void applyContainerHeight() {
        ViewGroup.LayoutParams containerParams = addressContainer.getLayoutParams();
        // Skipped when the container has no layout params yet or no height has been computed.
        if (containerParams != null && containerHeight > 0) {
            containerParams.height = containerHeight;
            addressContainer.setLayoutParams(containerParams);
            addressContainer.requestLayout();
        }
    }

    private void addLayoutListener() {
        addressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so it runs for only the next layout pass after a list
                // rebuild.
                addressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Measures the container with unspecified bounds so that it reports the natural
                // height of its rows.
                addressContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                int viewHeight = ViewAnimUtils.measureHeight(MenuPreScreenView.this) ;
                // With three or more rows, the bottom-margin dimension is applied to the view and
                // also added to the reported height.
                if(addressContainer.getChildCount() >= 3) {
                    applyBottomMargin();
                    viewHeight += (int) getResources().getDimension(R.dimen.pre_screen_bottom_negative_margin);
                }
                if (listener != null) {
                    listener.onHeightChanged(viewHeight);
                }

            }
        });
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Configures the departure row for the pre-screen display mode, makes it interactable and
     * fills it at once.
     */
    private void setupDeparture() {
        departureView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
        departureView.setDisplayMode(CompoundSimpleTextView.DisplayMode.PRE_SCREEN);
        departureView.setInteractable(true);
        departureView.fillContainer();
    }

    private void applyBottomMargin() {
        if (containerHeight > 0) {
            // Requires the parent to supply MarginLayoutParams, because any other type throws
            // ClassCastException here.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            if (layoutParams != null) {
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.pre_screen_bottom_negative_margin);
                setLayoutParams(layoutParams);
                requestLayout();
            }
        }

    }

    /**
     * Установка слушателей на нажатие для всех кнопок
     */
    private void setupClickListeners() {
        departureView.setOnClickListener(this::onDepartureClick);
        mainScreenButton.setOnClickListener(this::onMainScreenClick);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
    }

    /**
     * Создание слушателей нажатий для кнопок с сохранёнными адресами
     */
    private View.OnClickListener createAddressClickListener(AddressItem address) {
        // Captures the row's address, so each row reports its own item when clicked.
        return v -> onAddressClick(address, v);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_pre_screen_view, this, true);

        findViews();
        setupFavoriteButton();
        setupMainScreenButton();
        setupClickListeners();
    }

    private void setupFavoriteButton() {
        favoriteButton.setText(R.string.pre_screen_add_favorite);
        // Posting defers the relayout until the message queue runs, after the text change has been
        // queued.
        favoriteButton.post(this::requestButtonLayout);


        favoriteButton.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getDrawable(R.drawable.icon_favorite_inactive), null, null, null);
        Drawable gradientMarkerIcon = BitmapUtils.getDrawable(R.drawable.icon_favorite_inactive);
        favoriteButton.setCompoundDrawablesWithIntrinsicBounds(gradientMarkerIcon, null, null, null);

    }

    private void setupMainScreenButton() {
        // Tints the arrow with the accent color and the darker accent as its second color.
        mainScreenButton.setImageDrawable(BitmapUtils.getDrawableWithTint(R.drawable.ic_attrs_more, R.color.accent, R.color.accent_darken));
    }

    private void findViews() {
        departureView = findViewById(R.id.pre_screen_open_departure);
        mainScreenButton = findViewById(R.id.pre_screen_open_main_screen);
        favoriteButton = findViewById(R.id.pre_screen_add_favorite);
        addressContainer = findViewById(R.id.pre_screen_address_container);
    }

    private void onDepartureClick(View v) {
        if (listener != null) {
            listener.onDepartureSelected();
        }
    }

    private void onMainScreenClick(View v) {
        if (listener != null) {
            listener.onMainScreenSelected();
        }
    }

    /**
     * Установка адресов в контейнер с сохранёнными адресами
     * Если пришёл null или пустой список, то из контейнера убираются все адреса
     * @param addresses адреса для отображения
     */
    private void setAddresses(List<SavedAddress> addresses) {
        // Rebuilds all rows from scratch on each call. Null entries are skipped, so fewer rows
        // than list entries can appear.
        if(addresses != null && !addresses.isEmpty()) {
            addressContainer.removeAllViews();
            for (SavedAddress address : addresses) {
                if (address != null) {
                    AddressView addressView = new AddressView(getContext());
                    ViewGroup.LayoutParams addressViewLayoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    addressView.setLayoutParams(addressViewLayoutParams);

                    AddressItem savedAddressMenu = new AddressItem(address);
                    addressView.setSuggestedDisplayingAddress(savedAddressMenu);
                    addressView.setDisplayingType(AddressType.SUGGESTED);
                    addressView.setOnClickListener(createAddressClickListener(savedAddressMenu));
                    // fillContainer is posted, so it runs after the row has been added to the
                    // container below.
                    addressView.post(addressView::fillContainer);

                    addressContainer.addView(addressView);
                }
            }
        } else {
            addressContainer.removeAllViews();
        }
        // Registered even when the list was emptied, so the height of the empty panel is reported
        // too.
        addLayoutListener();
    }

    private void onFavoriteClick(View v) {
        if (listener != null) {
            listener.onFavoriteAddRequested();
        }
    }

    private void onAddressClick(AddressItem address, View v) {
        if (address != null && listener != null) {
            // Wraps the item for order creation. address.isSaved() is passed as the canBeDeparture
            // flag.
            listener.onAddressSelected(new AddressBeforeCreating(address), address.isSaved());
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void requestButtonLayout() {
        favoriteButton.requestLayout();
    }

    @Keep
    public enum DisplayType {
        CAN_USE_DESTINATION, NOT_USE_DESTINATION
    }

    public interface Listener {
        /**
         * Пользователь нажал на адрес
         * @param address выбранный адрес
         * @param canBeDeparture можно ли использовать адрес как место подачи
         */
        void onAddressSelected(AddressBeforeCreating address, boolean canBeDeparture);

        /**
         * Пользователь нажал кнопку перехода на главный экран
         */
        void onMainScreenSelected();

        /**
         * Пользователь нажал на пункт "Откуда"
         */
        void onDepartureSelected();

        /**
         * Пользователь хочет добавить адрес в избранное
         */
        void onFavoriteAddRequested();

        /**
         * Изменилась высота представления
         */
        void onHeightChanged(int requestedHeight);
    }
}
