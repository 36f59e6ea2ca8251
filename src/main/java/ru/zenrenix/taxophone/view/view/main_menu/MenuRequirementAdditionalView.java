/*
 * Wraps one extra view, either a comment view or a phone-to-dial view, in an inflated container.
 * It turns a single performAction call into the matching listener callback. setAdditionalView
 * records which kind of view was placed under R.id.root, and performAction later reads that
 * record, so the view must be set before the action fires.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class MenuRequirementAdditionalView extends BaseViewContainerLayout {

    /**
     * Set only by setAdditionalView and left null until a comment or phone view arrives; while
     * null, performAction fires no callback but still returns true.
     */
    private AdditionalViewType type;

    private Listener listener;

    public MenuRequirementAdditionalView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
    }

    @Override
    protected void fillContainer() {

    }

    public void setAdditionalView(View view) {
        if (view == null) {
            return;
        } else if (view instanceof MenuCommentView) {
            this.type = AdditionalViewType.COMMENT;
        } else if (view instanceof PhoneToDialView) {
            this.type = AdditionalViewType.PHONE;
        }
        // A view of any other class is still placed in the container, and the previously recorded
        // type stays unchanged.
        this.replaceContainerView(R.id.root, view);
    }

    public boolean performAction() {
        // Returns false without any callback when no listener is set or the view is detached, so
        // the caller learns that the action was not handled.
        if (listener == null || !isViewAttached()) {
            return false;
        }

        if (this.type == AdditionalViewType.COMMENT) {
            listener.onCommentClick();
        } else if (this.type == AdditionalViewType.PHONE) {
            listener.onPhoneClick();
        }
        return true;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public enum AdditionalViewType {
        COMMENT,
        PHONE
    }

    public interface Listener {
        void onCommentClick();

        void onPhoneClick();
    }
}
