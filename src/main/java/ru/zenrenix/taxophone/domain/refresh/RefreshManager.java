package ru.zenrenix.taxophone.domain.refresh;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.core.account.AccountHolder;
import ru.zenrenix.taxophone.domain.account.models.ClientInfo;

/**
 * Refreshes the data of the main menu's views from the server: the account's clients with their
 * balances and bonuses, which the tabs and the payment menu show.
 */
public class RefreshManager {

    private static RefreshManager instance;

    public static synchronized RefreshManager getInstance() {
        if (instance == null) {
            instance = new RefreshManager();
        }
        return instance;
    }

    /** Loads the data once and completes, so the views can be refilled after it */
    public Observable<List<ClientInfo>> refresh() {
        return AccountHolder.getInstance().loadClientInfo()
                .toObservable()
                .subscribeOn(Schedulers.io());
    }
}
