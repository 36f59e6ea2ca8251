package ru.zenrenix.taxophone.domain.account.session.state;

/**
 * The state of the sign-in session: none started, started and not yet ended, or ended.
 */
public enum AuthState {
    NONE,
    ACTIVE,
    ENDED
}
