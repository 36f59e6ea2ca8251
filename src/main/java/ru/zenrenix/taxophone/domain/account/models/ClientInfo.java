package ru.zenrenix.taxophone.domain.account.models;

import ru.zenrenix.taxophone.core.account.client.BonusInfo;

/**
 * A client of the account as the server lists them when the client info is loaded.
 */
public class ClientInfo extends BonusInfo {
}
