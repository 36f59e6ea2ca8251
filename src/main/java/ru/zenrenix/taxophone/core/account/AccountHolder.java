package ru.zenrenix.taxophone.core.account;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.account.client.BonusInfo;
import ru.zenrenix.taxophone.domain.account.models.ClientInfo;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;

/**
 * The account of the signed-in phone: its clients (the person and the legal entities it may order
 * for, each with its balance and bonuses), the client orders are made for, and the e-mail of the
 * account. The service's API gives them (get_client_info: {"clients": [...], "email": ...,
 * "paid": ...}) and takes profile changes (update_profile). Until the first load the account has
 * no clients.
 */
public class AccountHolder {
    private static AccountHolder instance;

    private final PublishSubject<BonusInfo> clientChanges = PublishSubject.create();
    private volatile List<BonusInfo> clients = new ArrayList<>();
    private volatile BonusInfo selectedClient;
    private volatile String email;
    private volatile boolean paid;

    public static synchronized AccountHolder getInstance() {
        if (instance == null) {
            instance = new AccountHolder();
        }
        return instance;
    }

    private static JsonObject requestData(String method, Object... fields) throws IOException {
        return ZenreNixApi.getInstance().requestData(method, fields);
    }

    /**
     * Stores the clients and keeps the chosen client when the account still has it; otherwise the
     * first client is chosen and the observers are told of it.
     */
    private List<ClientInfo> requestClientInfo() throws IOException {
        JsonObject data = requestData("get_client_info", "auth_token", AuthManager.getInstance().getSavedUserId());
        List<ClientInfo> loaded = new Gson().fromJson(data.get("clients"), new TypeToken<List<ClientInfo>>() { }.getType());
        if (loaded == null) {
            loaded = new ArrayList<>();
        }
        email = data.has("email") && !data.get("email").isJsonNull() ? data.get("email").getAsString() : null;
        paid = data.has("paid") && data.get("paid").getAsBoolean();
        clients = new ArrayList<BonusInfo>(loaded);
        BonusInfo selected = selectedClient;
        int index = selected != null ? loaded.indexOf(selected) : -1;
        selectedClient = index >= 0 ? loaded.get(index) : (loaded.isEmpty() ? null : loaded.get(0));
        if (selectedClient != null && index < 0) {
            clientChanges.onNext(selectedClient);
        }
        return loaded;
    }

    public Single<List<ClientInfo>> loadClientInfo() {
        return Single.fromCallable(this::requestClientInfo);
    }

    public Single<List<ClientInfo>> loadBonusInfo() {
        return loadClientInfo();
    }

    /** The clients the account may pay with; loading them refreshes the account */
    public Single<List<ClientInfo>> getPaymentOptions() {
        return loadClientInfo();
    }

    public Single<List<PaymentCard>> loadPaymentCards() {
        return PaymentManager.getInstance().getCardsList(true);
    }

    /**
     * Saves the name, e-mail and comment of the person and whether the service may send mail to
     * the e-mail. Gives true once the service took them.
     */
    public Single<Boolean> updateProfile(String name, String email, String comment, boolean mailingEnabled) {
        return Single.fromCallable(() -> {
            requestData("update_profile", "auth_token", AuthManager.getInstance().getSavedUserId(),
                    "name", name, "email", email, "comment", comment, "mailing", mailingEnabled);
            this.email = email;
            return true;
        });
    }

    /**
     * Asks the service whether the owner of the account's e-mail opened the link mailed to it
     * (check_mail: {"email": ..., "confirmed": ...}). Gives true once it is confirmed.
     */
    public Single<Boolean> checkMailConfirmed() {
        return Single.fromCallable(() -> {
            JsonObject data = requestData("check_mail", "auth_token", AuthManager.getInstance().getSavedUserId());
            return data.has("confirmed") && data.get("confirmed").getAsBoolean();
        });
    }

    /** The chosen client each time another one is chosen, by the client or by a load */
    public Observable<BonusInfo> getClientChanges() {
        return clientChanges;
    }

    /** As getClientChanges; subscribing loads the clients of a signed-in account */
    public Observable<BonusInfo> observeClientInfo() {
        return clientChanges.doOnSubscribe(disposable -> {
            if (isAuthorized()) {
                loadClientInfo().subscribeOn(Schedulers.io())
                        .subscribe(list -> { }, error -> AppLogger.getInstance().logCaughtError(error));
            }
        });
    }

    public List<BonusInfo> getClients() {
        return clients;
    }

    public boolean hasClients() {
        return !clients.isEmpty();
    }

    /** More than one client to order for */
    public boolean isClientTypeSelectionEnabled() {
        return clients.size() > 1;
    }

    public BonusInfo getSelectedClient() {
        return selectedClient;
    }

    public void setSelectedClient(BonusInfo client) {
        BonusInfo previous = selectedClient;
        selectedClient = client;
        if (client != null && !client.equals(previous)) {
            clientChanges.onNext(client);
        }
    }

    public BonusInfo getCurrentClient() {
        return selectedClient;
    }

    public BonusInfo getBonusInfo() {
        return selectedClient;
    }

    public BonusInfo getClientInfo() {
        return selectedClient;
    }

    public String getEmail() {
        return email;
    }

    /** Whether the account may pay otherwise than in cash */
    public boolean isPaid() {
        return paid;
    }

    /** Whether a phone is signed in */
    public boolean isAuthorized() {
        return !TextUtils.isEmpty(AuthManager.getInstance().getSavedUserId());
    }

    public boolean isLoggedIn() {
        return isAuthorized();
    }
}
