/*
 * Wraps a subclass screen inside a navigation drawer and keeps the drawer's header and items in
 * step with app state. initMenu inflates the shared drawer layout, puts the subclass layout into
 * its content container, wires the logo button to open the drawer, and starts a background news
 * load. The listener reacts whenever the drawer enters the settling state, while opening or while
 * closing. It then re-runs the header setup and recomputes which items show from the auth,
 * account, payment, news, order and company singletons. Item taps close the drawer and post the
 * matching screen launch 150 ms later. Repeated taps on a button in the default-avatar header turn
 * on app logging.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.HtmlUtils;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.managers.company.models.CompanyContact;
import ru.zenrenix.taxophone.managers.company.models.CompanyInfo;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.core.config.AppConfig;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroup;

/**
 * Subclasses call initMenu with their own layout and setMenuMode. They may override onMenuOpened,
 * onMenuClosed and getOrdersHistoryCallback to hook into the drawer.
 */
public class MenuActivity extends BaseActivity {

    /**
     * Countdown for the hidden logging switch, reset to 20 in updateMenuItems whenever the drawer
     * settles. Trace: taps at values 20 down to 11 are silent, taps at 10 down to 1 show a
     * countdown toast, and the 21st tap, at value 0, enables logging.
     */
    private int loggingClicksLeft = 20;

    /**
     * Looked up in initDrawer. closeMenu and openMenu tolerate null, but lockDrawerMenu and
     * unlockDrawerMenu need initMenu to have run first.
     */
    protected DrawerLayout drawerLayout;

    private NavigationView navigationView;

    /**
     * Container of the logo button inside the subclass layout. It is exposed to subclasses, and
     * this class only looks it up.
     */
    protected ConstraintLayout taxiCompanyLogo;

    /**
     * Kept so each tap cancels the previous toast before the next one shows, rather than letting
     * the toasts queue.
     */
    private Toast loggingToast;

    /**
     * Only gates the logo button. Swipe gestures depend on the drawer lock mode, not on this flag.
     */
    protected boolean menuOpenEnabled = true;

    private TextView needAuthView;

    private TextView userNameView;

    private TextView userPhoneView;

    private TextView userEmailView;

    private View headerClickable;

    private View lockProfileView;

    private TextView ordersHistoryItem;

    private TextView bundlesHistoryItem;

    private TextView paymentMethodsItem;

    private TextView paymentMethodsSubtitle;

    private TextView favoriteAddressesItem;

    private TextView myCodeItem;

    private TextView aboutCompanyItem;

    private TextView aboutCompanyName;

    private TextView tariffsItem;

    private TextView newsItem;

    private TextView feedbackItem;

    private TextView settingsItem;

    private TextView aboutItem;

    private TextView newsCounter;

    /**
     * Subscription started by subscribeNews and disposed in onDestroy.
     */
    private Disposable newsDisposable;

    private View newsContainer;

    /**
     * Kept so that a repeated initDrawer, as from onNewIntent, can remove the old listener before
     * adding a new one. Otherwise each callback would fire once per registration.
     */
    private DrawerLayout.DrawerListener drawerListener;

    /**
     * Chosen by the subclass through setMenuMode. It decides whether the header is tappable and
     * whether isReferralTarget returns true. If it is never set, the header stays enabled and
     * isReferralTarget returns false.
     */
    public enum MenuMode {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    private MenuMode menuMode;

    /**
     * Order matters: setupContent must run first, because initDrawer looks up drawer_layout and
     * nav_view, which only exist once activity_menu is the content view.
     */
    protected void initMenu(int layoutRes) {
        setupContent(layoutRes);
        initDrawer();

        subscribeNews();
    }

    /**
     * Makes activity_menu the content view, then inflates the subclass layout into its
     * content_container. Passing a parent attaches it there. The returned root is searched for the
     * logo views, so the subclass layout must contain them.
     */
    private void setupContent(int layoutRes) {
        setContentView(R.layout.activity_menu);
        View contentView = getLayoutInflater().inflate(layoutRes, findViewById(R.id.content_container));

        View logoViewClickable = contentView.findViewById(R.id.taxi_company_logo_clickable);
        taxiCompanyLogo = contentView.findViewById(R.id.taxi_company_logo);

        // Looks up a drawable called icon_menu by name at runtime. getIdentifier returns 0 when no
        // such resource exists, which selects the tinted standard icon in the else branch.
        int iconId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());
        ImageView logoView = contentView.findViewById(R.id.taxi_company_logo_image);

        if (iconId != 0) {
            // A custom icon replaces the button background and padding entirely. Glide decodes it
            // to a square of the extra_extra_large_margin dimension and caches it on disk.
            logoViewClickable.setBackgroundResource(0);

            int size = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);
            logoView.setPadding(0, 0, 0, 0);

            com.bumptech.glide.Glide.with(this)
                    .load(iconId)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .override(size, size)
                    .into(logoView);
        } else {
            // Fallback: the standard icon, tinted with the map button color and inset by the
            // smallest margin on every side.
            int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
            logoView.setPadding(padding, padding, padding, padding);
            logoView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_menu_standard, R.color.map_buttons_color));
        }

        // The tap opens the drawer only while menuOpenEnabled is true.
        logoViewClickable.setOnClickListener(this::onLogoClick);
    }

    /**
     * Each block is skipped when findMenuItems found no view with that id. paymentMethodsSubtitle
     * and aboutCompanyName have no checks of their own, so they must exist whenever their paired
     * item exists. Visibility is left to updateMenuItems.
     */
    private void setupMenuItems() {
        if (navigationView != null) {
            // menu_root matches no case in onMenuItemClick, so a tap there only closes the drawer.
            View menuRoot = navigationView.findViewById(R.id.menu_root);
            menuRoot.setOnClickListener(this::onMenuItemClick);
        }

        if (ordersHistoryItem != null) {
            // An alpha of 255 means full opacity; feedback and settings below pass 150 to draw a
            // fainter icon.
            setItemIcon(ordersHistoryItem, R.drawable.icon_history_menu, 255);
            ordersHistoryItem.setText(R.string.activity_orders_history_title_list_view);
            ordersHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (bundlesHistoryItem != null) {
            setItemIcon(bundlesHistoryItem, R.drawable.icon_history_menu, 255);
            bundlesHistoryItem.setText(R.string.bundles_history_menu_title);
            bundlesHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (paymentMethodsItem != null) {
            paymentMethodsSubtitle.setText(R.string.menu_payment_item_subtitle);
            paymentMethodsItem.setText(R.string.nav_item_payments_methods);
            paymentMethodsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (favoriteAddressesItem != null) {
            setItemIcon(favoriteAddressesItem, R.drawable.icon_favorites, 255);
            favoriteAddressesItem.setText(R.string.menu_item_favorite_addresses);
            favoriteAddressesItem.setOnClickListener(this::onMenuItemClick);
        }

        if (myCodeItem != null) {
            setItemIcon(myCodeItem, R.drawable.icon_referral_code_menu_item, 255);
            myCodeItem.setText(R.string.menu_bottom_invite_friends);
            myCodeItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutCompanyItem != null) {
            setItemTallIcon(aboutCompanyItem, R.drawable.icon_comany_menu_item);
            aboutCompanyItem.setText(R.string.nav_item_about_company);
            // Shows the current VTM group's name. With no current group the value is null, and the
            // TextView shows empty text.
            aboutCompanyName.setText(getVtmGroupName());

            aboutCompanyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (tariffsItem != null) {
            setItemIcon(tariffsItem, R.drawable.icon_tariffs, 255);
            tariffsItem.setText(R.string.menu_item_tariffs);

            tariffsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (newsItem != null) {
            setItemIcon(newsItem, R.drawable.icon_news_menu, 255);

            // The container is the tap target, not newsItem itself. The news label text is set
            // later in updateMenuItems, not here.
            newsContainer.setOnClickListener(this::onMenuItemClick);
        }

        if (feedbackItem != null) {
            setItemIcon(feedbackItem, R.drawable.ic_feedback, 150);
            feedbackItem.setText(R.string.nav_item_feedback);

            feedbackItem.setOnClickListener(this::onMenuItemClick);
        }

        if (settingsItem != null) {
            setItemIcon(settingsItem, R.drawable.ic_settings, 150);
            settingsItem.setText(R.string.nav_item_settings);

            settingsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutItem != null) {
            setItemIcon(aboutItem, R.drawable.icon_about, 255);
            aboutItem.setText(R.string.activity_about_company_title);

            aboutItem.setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * Dispatches on the tapped view's id. Every path, including unmatched ids, ends in closeMenu.
     * Launches are posted 150 ms later on the main looper, so closeMenu runs before the new screen
     * starts.
     */
    private void onMenuItemClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.menu_header_clickable:
                // This logs only for authorized users, yet AuthActivity opens either way.
                logOpenProfileEvent();

                new Handler(Looper.getMainLooper()).postDelayed(this::openAuth, 150);
                break;

            case R.id.nav_item_orders_history:
                logOrdersHistoryEvent();

                new Handler(Looper.getMainLooper()).postDelayed(this::openOrdersHistory, 150);
                break;

            case R.id.nav_item_bundles_history:
                // When there are no bundles, the tap just closes the drawer.
                if (isBundlesHistoryAvailable()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::openBundlesHistory, 150);
                }

                break;

            case R.id.nav_item_payment_methods:
                new Handler(Looper.getMainLooper()).postDelayed(this::openPaymentOptions, 150);
                break;

            case R.id.nav_item_tariffs:
                logTariffsEvent();

                new Handler(Looper.getMainLooper()).postDelayed(this::openTariffs, 150);
                break;

            case R.id.nav_item_favorites_addresses:
                new Handler(Looper.getMainLooper()).postDelayed(this::openFavoriteAddresses, 150);
                break;

            case R.id.nav_item_my_code:
                new Handler(Looper.getMainLooper()).postDelayed(this::openSharing, 150);
                break;

            case R.id.nav_item_about_company:
                logCompaniesListEvent();

                new Handler(Looper.getMainLooper()).postDelayed(this::openTaxiCompany, 150);
                break;

            case R.id.news_container:
                // Guards the container tap. newsItem is hidden by updateMenuItems for anonymous
                // users or when news is disabled.
                if (newsItem.getVisibility() == View.VISIBLE) {
                    logNewsEvent();

                    new Handler(Looper.getMainLooper()).postDelayed(this::openNews, 150);
                }
                break;

            case R.id.nav_item_feedback:
                new Handler(Looper.getMainLooper()).postDelayed(this::openFeedbacks, 150);
                break;

            case R.id.nav_item_settings:
                new Handler(Looper.getMainLooper()).postDelayed(this::openSettings, 150);
                break;

            case R.id.nav_item_about:
                new Handler(Looper.getMainLooper()).postDelayed(this::openAbout, 150);
                break;
        }

        closeMenu();
    }

    /**
     * Enables the header on every initHeader. updateMenuItems may disable it again according to
     * menuMode.
     */
    private void setupHeaderClick() {
        if (headerClickable != null) {
            headerClickable.setEnabled(true);
            headerClickable.setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * Only header subviews are found here. headerClickable is looked up through the activity in
     * initHeader.
     */
    private void findHeaderViews(View headerView) {
        needAuthView = headerView.findViewById(R.id.menu_header_icon_need_auth);
        userNameView = headerView.findViewById(R.id.menu_header_user_name);
        userPhoneView = headerView.findViewById(R.id.menu_header_user_phone);
        userEmailView = headerView.findViewById(R.id.menu_header_user_email);
        lockProfileView = headerView.findViewById(R.id.lock_profile);
    }

    /**
     * The avatar comes from profile.jpg in internal storage, decoded to the extra_large_margin
     * size and cropped to a circle. The signature uses the file's modification time, so a replaced
     * file gets a new disk-cache key. The memory cache is skipped, so a stale bitmap cannot be
     * returned from memory.
     */
    private void loadUserAvatar(View headerView) {
        int size = (int) getResources().getDimension(R.dimen.extra_large_margin);
        ImageView avatar = headerView.findViewById(R.id.menu_header_icon);

        File f = new File(getFilesDir(), "profile.jpg");
        if (f.exists()) {
            com.bumptech.glide.Glide.with(this)
                    .asBitmap()
                    .load(f)
                    .signature(new com.bumptech.glide.signature.ObjectKey(f.lastModified()))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .override(size, size)
                    .circleCrop()
                    .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            avatar.setImageBitmap(bitmap);
                        }

                        // Nothing is cleared here, so the last bitmap stays on the view.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } else {
            // Without a saved photo, the tinted default icon is shown and the hidden logging
            // button is wired. When a photo exists, the button gets no listener from this method.
            avatar.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_driver, R.color.order_history_header_text_color));
            setupLoggingButton(headerView);
        }
    }

    /**
     * Both conditions must hold: the account is paid and PaymentManager reports at least one
     * method.
     */
    private boolean isPaymentMethodsVisible() {
        if (!AccountHolder.getInstance().isPaid()) {
            return false;
        }

        return PaymentManager.getInstance().hasPaymentMethods();
    }

    /**
     * Null bonus info counts as no bundles.
     */
    protected boolean isBundlesHistoryAvailable() {
        BonusInfo info = AccountHolder.getInstance().getBonusInfo();

        return info != null && info.hasBundles();
    }

    /**
     * False when there is no current VTM group, no company info or no contact. Otherwise true
     * unless both names are empty. TextUtils.isEmpty treats null as empty, so a null company name
     * with contact name "X" still gives true.
     */
    private boolean isFeedbackAvailable() {
        String companyName = TaxiCompanyProvider.getInstance().getCompanyName();

        VtmGroup vtmGroup = VtmGroupProvider.getInstance().getCurrentVtmGroup();
        if (vtmGroup == null) {
            return false;
        }

        CompanyInfo companyInfo = TaxiCompanyProvider.getInstance().getCompanyInfo(vtmGroup);
        if (companyInfo == null) {
            return false;
        }

        CompanyContact contact = companyInfo.getContact();
        if (contact == null) {
            return false;
        }

        String contactName = contact.getName();

        return !(TextUtils.isEmpty(companyName) && TextUtils.isEmpty(contactName));
    }

    /**
     * Runs from initMenu and again from onNewIntent, so every lookup is redone. The listener is
     * registered before navigationView is found, but its callbacks only fire later, on drawer
     * state changes. Header and items are set up only when nav_view exists.
     */
    private void initDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // A black scrim is drawn over the content while the drawer is out; elevation 0 removes
            // the drawer's shadow.
            drawerLayout.setScrimColor(getResources().getColor(R.color.black65));
            drawerLayout.setDrawerElevation(0f);
        }

        setupDrawerListener();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            disableNavScrollBar();
            initHeader();
            setupMenuItems();
        }
    }

    private void setupLoggingButton(View headerView) {
        ImageView loggingButton = headerView.findViewById(R.id.menu_logging_button);
        loggingButton.setOnClickListener(this::onLoggingButtonClick);
    }

    /**
     * Relies on the Material library placing its NavigationMenuView as the navigation view's first
     * child. The cast fails if another view type is there.
     */
    private void disableNavScrollBar() {
        if (navigationView != null) {
            ViewGroup navViewContent = (NavigationMenuView) navigationView.getChildAt(0);
            if (navViewContent != null) {
                // Отключаем отображение скрол бара
                navViewContent.setVerticalScrollBarEnabled(false);
            }
        }
    }

    private String getVtmGroupName() {
        String vtmGroupName = null;

        VtmGroup vtmGroup = VtmGroupProvider.getInstance().getCurrentVtmGroup();
        if (vtmGroup != null) {
            vtmGroupName = vtmGroup.getName();
        }

        return vtmGroupName;
    }

    /**
     * Closes every drawer in the layout. It does nothing when there is no drawer layout.
     */
    protected void closeMenu() {
        if (drawerLayout == null) {
            return;
        }

        drawerLayout.closeDrawers();
    }

    /**
     * Runs at drawer init and again each time the drawer settles, so views, avatar, rating and
     * user text are re-read each time. The tinted icon is only a guard here: if it is null,
     * nothing is set up, and setupMenuItems then skips every item.
     */
    private void initHeader() {
        Drawable drawerIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_driver, R.color.order_history_header_text_color);

        if (drawerIcon != null) {
            if (navigationView != null) {
                View headerView = navigationView.getHeaderView(0);
                if (headerView != null) {
                    headerClickable = findViewById(R.id.menu_header_clickable);

                    findHeaderViews(headerView);

                    // Must come before setupMenuItems, which initDrawer calls next, and before
                    // updateMenuItems. Both rely on these fields.
                    findMenuItems();

                    // Выставляем иконку пользователю
                    loadUserAvatar(headerView);

                    setupRating(headerView);

                    // fillUserInfo does not hide needAuthView. During settling,
                    // updateHeaderVisibility runs right after this and sets it.
                    if (AuthManager.getInstance().isAuthorized()) {
                        fillUserInfo();
                    } else {
                        showAnonymousUser();
                    }

                    setupHeaderClick();
                }
            }
        }
    }

    /**
     * Requires navigationView to be non-null. Each search covers the whole navigation view, header
     * included.
     */
    private void findMenuItems() {
        ordersHistoryItem = navigationView.findViewById(R.id.nav_item_orders_history);
        bundlesHistoryItem = navigationView.findViewById(R.id.nav_item_bundles_history);
        paymentMethodsItem = navigationView.findViewById(R.id.nav_item_payment_methods);
        paymentMethodsSubtitle = navigationView.findViewById(R.id.nav_item_payment_methods_subtitle);
        favoriteAddressesItem = navigationView.findViewById(R.id.nav_item_favorites_addresses);
        myCodeItem = navigationView.findViewById(R.id.nav_item_my_code);
        aboutCompanyItem = navigationView.findViewById(R.id.nav_item_about_company);
        aboutCompanyName = navigationView.findViewById(R.id.nav_item_about_company_name);
        tariffsItem = navigationView.findViewById(R.id.nav_item_tariffs);
        newsItem = navigationView.findViewById(R.id.nav_item_news);
        newsContainer = navigationView.findViewById(R.id.news_container);
        feedbackItem = navigationView.findViewById(R.id.nav_item_feedback);
        settingsItem = navigationView.findViewById(R.id.nav_item_settings);
        aboutItem = navigationView.findViewById(R.id.nav_item_about);
        newsCounter = navigationView.findViewById(R.id.news_counter);
    }

    // Подписываемся на обновление в Drawer
    private void setupDrawerListener() {
        // Any previous listener is removed first, so repeated initDrawer calls keep a single
        // registration.
        if (drawerLayout != null) {
            if (drawerListener != null) {
                drawerLayout.removeDrawerListener(drawerListener);
            }
            drawerListener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerOpened(View view) {
                    onMenuOpened();
                }

                @Override
                public void onDrawerClosed(View view) {
                    onMenuClosed();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // Settling happens while the drawer animates toward open or closed, so this
                    // refresh runs on closing too. Order: initHeader re-finds views and fills
                    // text, then header visibility is fixed, then items are shown or hidden.
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        initHeader();
                        updateHeaderVisibility();
                        updateMenuItems();
                    }
                }

                @Override
                public void onDrawerSlide(View view, float slideOffset) {
                }
            };
            drawerLayout.addDrawerListener(drawerListener);
        }
    }

    /**
     * Loads news for the current VTM group id on the io scheduler and delivers it on the main
     * thread. The result is discarded, and errors go to AppLogger. updateMenuItems later reads the
     * news flags and unread count from the repository.
     */
    private void subscribeNews() {
        String currentVtmGroupName = VtmGroupProvider.getInstance().getCurrentVtmGroupId();

        newsDisposable = NewsRepository.getInstance()
                .loadNews(currentVtmGroupName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                }, AppLogger.getInstance()::logCaughtError);
    }

    /**
     * Shows the rating only with bonus info, an authorized user and a rating above -1. Math.max
     * clamps values between -1 and 0 to 0, so -0.5 shows as 0. INVISIBLE keeps the view's space
     * when there is no rating. The star icon is set in both cases.
     */
    private void setupRating(View headerView) {
        BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();

        TextView mRatingTextView = headerView.findViewById(R.id.menu_header_user_rating);

        if (bonusInfo != null && AuthManager.getInstance().isAuthorized() && bonusInfo.getRating() > -1) {
            double rating = Math.max(0, bonusInfo.getRating());
            String pluralTemplate = HtmlUtils.getRatingFormat(rating);
            mRatingTextView.setText(String.format(LocaleManager.getInstance().getLocale(), pluralTemplate, rating));
            mRatingTextView.setVisibility(View.VISIBLE);
        } else {
            mRatingTextView.setText(null);
            mRatingTextView.setVisibility(View.INVISIBLE);
        }

        mRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(BitmapUtils.getDrawable(R.drawable.ic_star), null, null, null);
    }

    /**
     * Name and phone are set without visibility changes. Email is hidden when the account hides it
     * or when it is null or empty.
     */
    private void fillUserInfo() {
        if (AuthManager.getInstance().isAuthorized()) {
            // Заголовок пользователя
            String userName = AuthManager.getInstance().getUserName();
            userNameView.setText(userName);

            // Телефон пользователя
            String userPhone = AuthManager.getInstance().getUserPhone();
            userPhoneView.setText(userPhone);

            if (AuthManager.getInstance().isEmailHidden()) {
                userEmailView.setVisibility(View.GONE);
            } else {
                // Email
                String userEmail = AccountHolder.getInstance().getEmail();
                userEmailView.setText(userEmail);
                userEmailView.setVisibility(TextUtils.isEmpty(userEmail) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the header text with the anonymous prompt and hides name, phone and email.
     */
    private void showAnonymousUser() {
        // Меняем заголовок пользователя
        needAuthView.setText(R.string.menu_top_item_user_anon);
        needAuthView.setVisibility(View.VISIBLE);
        userNameView.setVisibility(View.GONE);
        userPhoneView.setVisibility(View.GONE);
        userEmailView.setVisibility(View.GONE);
    }

    /**
     * Does nothing once logging is already on. The previous toast is cancelled before a new one is
     * shown.
     */
    private void onLoggingButtonClick(View v) {
        if (AppLogger.getInstance().isEnabled()) {
            return;
        }

        if (loggingToast != null) {
            loggingToast.cancel();
        }

        // The number shown equals the further taps needed. After the toast shows 10, taps at
        // values 9 down to 0 make ten more, and the last one enables logging.
        if (loggingClicksLeft > 0 && loggingClicksLeft <= 10) {
            loggingToast = Toast.makeText(this, getString(R.string.menu_activity_logging_enabling_clicks, loggingClicksLeft), Toast.LENGTH_SHORT);
            loggingToast.show();
        } else if (loggingClicksLeft == 0) {
            loggingToast = Toast.makeText(this, R.string.menu_activity_logging_enabled_msg, Toast.LENGTH_LONG);
            loggingToast.show();

            AppLogger.getInstance().setLoggingEnabled(true);
        }

        // The decrement comes after the checks, so the value tested is the one before this tap.
        loggingClicksLeft--;
    }

    private void onLogoClick(View v) {
        if (menuOpenEnabled) {
            openMenu();
        }
    }

    /**
     * Empty hook, called from the listener's onDrawerClosed.
     */
    protected void onMenuClosed() {
    }

    /**
     * Empty hook. openMenu calls it directly, and onDrawerOpened calls it again, so a logo-tap
     * open runs it twice.
     */
    protected void onMenuOpened() {
    }

    /**
     * openDrawer on the start edge works even when the drawer is locked closed. Only
     * menuOpenEnabled stops the logo path.
     */
    private void openMenu() {
        onMenuOpened();

        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Bounds are (margin, margin, size, size), so the icon spans size minus margin on each axis.
     * With margin 8 and size 40, it draws 32 by 32, starting at (8, 8). setCompoundDrawables uses
     * these bounds rather than the intrinsic size. Alpha is changed only below 255, and ids of 0
     * or less are ignored.
     */
    private void setItemIcon(TextView mItem, int drawableId, int alpha) {
        int size = (int) getResources().getDimension(R.dimen.menu_item_size);
        int margin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);

        if (drawableId > 0 && mItem != null) {
            Drawable drawable = BitmapUtils.getTintedDrawable(drawableId, R.color.order_history_header_text_color);
            if (drawable != null) {
                if (alpha < 255) {
                    drawable.setAlpha(alpha);
                }

                drawable.setBounds(margin, margin, size, size);
                mItem.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    /**
     * Like setItemIcon, but 1.25 times as tall and offset by the smallest margin from the top.
     * With size 40 and top 4, the bottom is (int) 50, so the icon is 46 pixels tall.
     */
    private void setItemTallIcon(TextView mItem, int drawableId) {
        int size = (int) getResources().getDimension(R.dimen.menu_item_size);
        int leftMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);
        int topMargin = (int) getResources().getDimension(R.dimen.smallest_margin);

        if (mItem != null) {
            Drawable drawable = BitmapUtils.getTintedDrawable(drawableId, R.color.order_history_header_text_color);
            if (drawable != null) {
                drawable.setBounds(leftMargin, topMargin, size, (int) (size * 1.25));
                mItem.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    private void openAuth() {
        Analytics.getInstance().logMenuScreenOpened();

        AuthActivity.start(MenuActivity.this);
    }

    private void openOrdersHistory() {
        Analytics.getInstance().logMenuScreenOpened();

        OrdersHistoryActivity.start(this, getOrdersHistoryCallback());
    }

    /**
     * The default callback does nothing. The method is protected so subclasses can supply their
     * own.
     */
    protected OrdersHistoryActivity.Callback getOrdersHistoryCallback() {
        return () -> {
        };
    }

    private void openBundlesHistory() {
        BundlesHistoryActivity.start(this);
    }

    private void openPaymentOptions() {
        Analytics.getInstance().logPaymentOptionsOpened();

        logPaymentOptionsEvent();

        PaymentOptionsActivity.start(this);
    }

    private void openFavoriteAddresses() {
        Analytics.getInstance().logFavoriteAddressesOpened();

        FavoriteAddressActivity.start(this);
    }

    private void openSharing() {
        Analytics.getInstance().logSharingOpened();

        SharingActivity.start(this, SharingActivity.StartMode.MENU);
    }

    /**
     * With a single VTM group the company screen opens directly; otherwise the group picker opens
     * first.
     */
    private void openTaxiCompany() {
        Analytics.getInstance().logTaxiCompanyOpened();

        if (VtmGroupProvider.getInstance().isSingleVtm()) {
            TaxiCompanyActivity.start(this);
        } else {
            SelectVtmActivity.start(this);
        }
    }

    private void openTariffs() {
        Analytics.getInstance().logTariffsOpened();

        TariffsActivity.start(this);
    }

    private void openNews() {
        Analytics.getInstance().logNewsOpened();

        NewsActivity.start(this, true, -1, -1, false);
    }

    private void openFeedbacks() {
        FeedbacksActivity.start(this);
    }

    private void openSettings() {
        SettingsActivity.launch(this);
    }

    private void openAbout() {
        AboutActivity.start(this);
    }

    /**
     * Anonymous users see no counter. Counts show as 0 hidden, 1 to 99 exactly, and 100 or more as
     * "99+". A negative count matches no branch, so visibility stays unchanged.
     */
    private void updateNewsCounter() {
        if (!AuthManager.getInstance().isAuthorized()) {
            newsCounter.setVisibility(View.GONE);
        } else {
            String currentVtmGroupId = VtmGroupProvider.getInstance().getCurrentVtmGroupId();
            long mainNewsCount = NewsRepository.getInstance()
                    .getUnreadCount(currentVtmGroupId);

            if (mainNewsCount == 0) {
                newsCounter.setVisibility(View.GONE);
            } else if (mainNewsCount > 0 && mainNewsCount < 100) {
                newsCounter.setVisibility(View.VISIBLE);
                newsCounter.setText(String.valueOf(mainNewsCount));
            } else if (mainNewsCount >= 100) {
                newsCounter.setVisibility(View.VISIBLE);
                newsCounter.setText("99+");
            }

            // When the parent is a ConstraintLayout, the counter's aspect ratio is rewritten.
            // Counts above 2 get 2:1 and the rest 1:1, so 3 gets 2:1 and 2 gets 1:1, even while
            // the counter is hidden.
            if (newsCounter.getParent() instanceof ConstraintLayout) {
                androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
                constraintSet.clone((ConstraintLayout) newsCounter.getParent());

                if (mainNewsCount > 2) {
                    constraintSet.setDimensionRatio(newsCounter.getId(), "2:1");
                } else {
                    constraintSet.setDimensionRatio(newsCounter.getId(), "1:1");
                }

                constraintSet.applyTo((ConstraintLayout) newsCounter.getParent());
            }
        }
    }

    private void logCompaniesListEvent() {
        Analytics.getInstance().logEvent("on_menu_companies_list", new Bundle());
    }

    private void logNewsEvent() {
        Analytics.getInstance().logEvent("on_menu_news", new Bundle());
    }

    private void logOrdersHistoryEvent() {
        Analytics.getInstance().logEvent("on_menu_orders_history", new Bundle());
    }

    private void logOpenProfileEvent() {
        if (AuthManager.getInstance().isAuthorized()) {
            Analytics.getInstance().logEvent("on_menu_open_profile", new Bundle());
        }
    }

    private void logTariffsEvent() {
        Analytics.getInstance().logEvent("on_menu_tariffs", new Bundle());
    }

    private void logPaymentOptionsEvent() {
        Analytics.getInstance().logEvent("on_payment_options_opened_from_menu", new Bundle());
    }

    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Disposes the news subscription before destruction, so no result is delivered to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (newsDisposable != null && !newsDisposable.isDisposed()) {
            newsDisposable.dispose();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Rebuilds the drawer: views are re-found, the listener is replaced and the header and
        // items are redone for the new intent.
        super.onNewIntent(intent);

        initDrawer();
    }

    protected void setMenuMode(MenuMode menuMode) {
        this.menuMode = menuMode;
    }

    /** The main screen checks and applies a referral link the app was opened with. */
    @Override
    protected boolean isReferralTarget() {
        // A menuMode that was never set gives false.
        return menuMode == MenuMode.MAIN_ACTIVITY;
    }

    /**
     * Recomputes item visibility from the singletons on every settle. Unlike setupMenuItems it has
     * no per-item null checks, so findMenuItems must have found every item. An active happy order
     * shows the profile lock and disables settings and payment methods.
     */
    private void updateMenuItems() {
        if (navigationView == null) {
            return;
        }

        boolean isAuth = AuthManager.getInstance().isAuthorized();
        boolean isPaid = AccountHolder.getInstance().isPaid();
        BonusInfo bonusInfo = AccountHolder.getInstance().getBonusInfo();
        boolean bonusAccExists = bonusInfo != null && bonusInfo.hasBonusAccount();
        boolean billingServiceEnabled = AppConfig.getInstance().isBillingEnabled();

        OrderManager orderManager = OrderManager.getInstance();
        boolean hasHappyOrder = orderManager.hasHappyOrder();

        // Блокировка профиля
        lockProfileView.setVisibility(hasHappyOrder ? View.VISIBLE : View.GONE);
        settingsItem.setEnabled(!hasHappyOrder);

        // История заказов
        ordersHistoryItem.setVisibility(isAuth ? View.VISIBLE : View.GONE);

        // История покупок
        bundlesHistoryItem.setVisibility(isBundlesHistoryAvailable() ? View.VISIBLE : View.GONE);

        // Тарифы
        VtmGroup currentVtmGroup = VtmGroupProvider.getInstance().getCurrentVtmGroup();
        // Tariffs show only when the tariffs info for the current group is a non-empty string.
        String taxiCompanyName = TaxiCompanyProvider.getInstance().getTariffsInfo(currentVtmGroup);
        tariffsItem.setVisibility(!TextUtils.isEmpty(taxiCompanyName) ? View.VISIBLE : View.GONE);

        // Новости
        NewsRepository newsRepository = NewsRepository.getInstance();
        if (isAuth && newsRepository.isNewsEnabled()) {
            newsItem.setVisibility(View.VISIBLE);
            // Label choice: news and actions both present give the combined label, news alone
            // gives the news channel name, actions alone give the actions tab title. With neither,
            // the previous text stays.
            if (newsRepository.hasActions() && newsRepository.hasNews()) {
                newsItem.setText(R.string.nav_item_news);
            } else if (newsRepository.hasNews() && !newsRepository.hasActions()) {
                newsItem.setText(R.string.push_provider_channel_name_news);
            } else if (!newsRepository.hasNews() && newsRepository.hasActions()) {
                newsItem.setText(R.string.actions_tab_title);
            }

            updateNewsCounter();
        } else {
            newsItem.setVisibility(View.GONE);
            newsCounter.setVisibility(View.GONE);
        }

        // Способы оплаты
        paymentMethodsItem.setVisibility(isPaymentMethodsVisible() ? View.VISIBLE : View.GONE);
        // The visibility set here is overridden below by the balance-in-menu setting whenever
        // payment methods are visible. Each isPaymentMethodsVisible call re-reads the account and
        // PaymentManager.
        paymentMethodsSubtitle.setVisibility(isPaymentMethodsVisible() ? View.VISIBLE : View.GONE);
        if (isPaymentMethodsVisible()) {
            paymentMethodsItem.setEnabled(!hasHappyOrder);

            // In balance mode the subtitle shows, padding is small on top and medium below, and a
            // tall icon is used. Otherwise the subtitle is hidden, padding is even, a regular icon
            // is used and the parent is asked to lay out again.
            if (AppConfig.getInstance().isBalanceInMenuEnabled()) {
                paymentMethodsSubtitle.setVisibility(View.VISIBLE);
                paymentMethodsItem.setPadding(paymentMethodsItem.getPaddingLeft(), (int) getResources().getDimension(R.dimen.small_margin), paymentMethodsItem.getPaddingRight(), (int) getResources().getDimension(R.dimen.medium_margin));

                setItemTallIcon(paymentMethodsItem, R.drawable.icon_balance);
            } else {
                paymentMethodsSubtitle.setVisibility(View.GONE);
                paymentMethodsItem.setPadding(paymentMethodsItem.getPaddingLeft(), (int) getResources().getDimension(R.dimen.normal_margin), paymentMethodsItem.getPaddingRight(), (int) getResources().getDimension(R.dimen.normal_margin));

                setItemIcon(paymentMethodsItem, R.drawable.icon_balance, 255);
                paymentMethodsItem.getParent().requestLayout();
            }
        }

        // Мой код
        myCodeItem.setVisibility(bonusAccExists && isPaid && billingServiceEnabled ? View.VISIBLE : View.GONE);

        // Starts the logging tap countdown over, so the taps must fall within one drawer session.
        loggingClicksLeft = 20;
        // The header is always off in crew selection; on the main screen it is off while an order
        // is in progress. A null mode leaves it enabled, as setupHeaderClick set it.
        if (menuMode == MenuMode.SELECT_CREW_ACTIVITY) {
            headerClickable.setEnabled(false);
        } else if (menuMode == MenuMode.MAIN_ACTIVITY) {
            headerClickable.setEnabled(!OrderManager.getInstance().isOrderInProgress());
        }

        feedbackItem.setVisibility(isFeedbackAvailable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the same visibility rules as fillUserInfo and showAnonymousUser, without touching
     * text, and null-checks each view. This is what hides needAuthView after the user signs in.
     */
    private void updateHeaderVisibility() {
        if (AuthManager.getInstance().isAuthorized()) {
            if (needAuthView != null) {
                needAuthView.setVisibility(View.GONE);
            }

            if (userNameView != null) {
                userNameView.setVisibility(View.VISIBLE);
            }

            if (userPhoneView != null) {
                userPhoneView.setVisibility(View.VISIBLE);
            }

            if (AuthManager.getInstance().isEmailHidden()) {
                if (userEmailView != null) {
                    userEmailView.setVisibility(View.GONE);
                }
            } else {
                if (userEmailView != null) {
                    String userEmail = AccountHolder.getInstance().getEmail();
                    userEmailView.setVisibility(TextUtils.isEmpty(userEmail) ? View.GONE : View.VISIBLE);
                }
            }
        } else {
            if (needAuthView != null) {
                needAuthView.setVisibility(View.VISIBLE);
            }

            if (userNameView != null) {
                userNameView.setVisibility(View.GONE);
            }

            if (userPhoneView != null) {
                userPhoneView.setVisibility(View.GONE);
            }

            if (userEmailView != null) {
                userEmailView.setVisibility(View.GONE);
            }
        }
    }
}
