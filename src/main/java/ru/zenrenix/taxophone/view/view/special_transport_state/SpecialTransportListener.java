/*
 * Declares three no-argument callbacks for showing, hiding and updating.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

public interface SpecialTransportListener {

    void onShow();
    void onHide();
    void onUpdate();
}
