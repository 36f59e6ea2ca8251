/*
 * Shows the order's route stops as a list the user can reorder by dragging and shorten through the
 * touch helper or a per-row button. Touching a row's drag handle hands its holder to the
 * DragHelper, and moves and dismissals come back as onItemMove and onItemDismiss. Those callbacks
 * edit the tracks list in place, notify the RecyclerView, report analytics and tell the
 * TrackListener. The order mode sets the rules: in an uncreated order, moves and dismissals are
 * always applied. In a created order, the first stop can be moved or removed only while canEdit is
 * true. Holders are inner classes and read tracks, orderMode, listener and touchHelper straight
 * from the adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.view.adapters.touch.DragHelper;
import ru.zenrenix.taxophone.view.adapters.touch.DragViewHolder;
import ru.zenrenix.taxophone.view.adapters.touch.ItemTouchAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

public class TrackAdapter extends BaseRecyclerAdapter<TrackAdapter.TrackViewHolder> implements ItemTouchAdapter {

    public interface TrackListener {
        void onTrackChanged();

        void onOrderChanged();

        void onAddAddressRequested();
    }

    /**
     * Held by reference, so every move and removal here also changes the list the caller passed to
     * setTracks.
     */
    private List<AddressBeforeCreating> tracks;
    /**
     * Holders read this in their constructor, so rows created before a mode change keep the work
     * mode they were given.
     */
    private MenuTrackListView.DisplayType orderMode = MenuTrackListView.DisplayType.UNCREATED_ORDER;
    private TrackListener listener;

    /**
     * Must be set before any drag handle is touched, because onDragTouch calls it directly.
     */
    private DragHelper touchHelper;

    // Shared by all holders, created lazily on first selection.
    private Drawable highlightBackground;

    private void sendStopRemoveEvent() {
        // Called for uncreated-order dismissals that have a listener, and for every removal made
        // with the row button.
        Analytics.getInstance().logEvent("on_stop_remove_from_track", new Bundle());
    }

    /**
     * In a created order, this decides whether the first stop can be moved, removed or dragged.
     */
    public boolean canEdit() {
        return OrderManager.getInstance().isNewOrder();
    }

    public List<AddressBeforeCreating> getTracks() {
        return tracks;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.bind(tracks.get(position), position);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.track_item, parent, false);
        return new TrackViewHolder(itemView);
    }

    public void setTracks(List<AddressBeforeCreating> tracks) {
        this.tracks = tracks;
    }

    public void setOrderMode(MenuTrackListView.DisplayType orderMode) {
        this.orderMode = orderMode;
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    public void setTouchHelper(DragHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    @Override
    public void onItemDismiss(int position) {
        // In an uncreated order any row can be removed. The stop-remove event is logged only when
        // a listener is attached.
        if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            tracks.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackChanged();
                sendStopRemoveEvent();
            }
        } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER && (position > 0 || canEdit())) {
            tracks.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackChanged();
                listener.onOrderChanged();
            }
        } else {
            return;
        }

        Analytics.getInstance().reportStopRemoved();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            if (fromPosition < toPosition) {
                // Adjacent swaps move one element and keep the others in order, which matches
                // notifyItemMoved. Moving from 1 to 3 swaps (1,2) and then (2,3), so the item
                // lands at 3 and the items that were at 2 and 3 move up to 1 and 2.
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }

            Analytics.getInstance().reportStopMoved();
            notifyItemMoved(fromPosition, toPosition);

            // The named analytics event, unlike reportStopMoved above, is sent only when a
            // listener is attached.
            if (listener != null) {
                listener.onTrackChanged();
                Analytics.getInstance().logEvent("on_stop_move_from_track", new Bundle());
            }
        } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
            // A move that starts or ends at the departure is ignored unless the order can still be
            // edited. Moves between later stops always go through.
            if ((fromPosition == 0 || toPosition == 0) && !canEdit()) {
                return;
            }

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }

            Analytics.getInstance().reportStopMoved();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                listener.onTrackChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        return tracks != null ? tracks.size() : 0;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements DragViewHolder {
        private final CompoundSimpleTextView addressView;
        private final ImageButton actionButton;
        private final View rootView;
        private final View backgroundView;

        public TrackViewHolder(View itemView) {
            super(itemView);

            addressView = itemView.findViewById(R.id.address_item);
            addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
            // The work mode is fixed here from orderMode when the holder is created; rebinding
            // does not change it.
            if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.CREATED_ORDER);
            } else if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.UNCREATED_ORDER);
            }

            actionButton = itemView.findViewById(R.id.action_button);
            rootView = itemView.findViewById(R.id.root);
            backgroundView = itemView.findViewById(R.id.background);
        }

        private Drawable createHighlightBackground() {
            Drawable result = ResourcesCompat.getDrawable(
                    TaxophoneApplication.instance().getResources(),
                    R.drawable.track_address_selected_background,
                    null
            );

            if (result != null) {
                // An alpha of 30 out of 255 makes the selected background about 12% opaque.
                result.setAlpha(30);
            }

            return result;
        }

        private void setActionEnabled(boolean isEnabled) {
            actionButton.setEnabled(isEnabled);
            // A disabled button stays visible at half opacity.
            actionButton.setAlpha(isEnabled ? 1.0f : 0.5f);
        }

        /**
         * Any row after the departure counts, the arrival included.
         */
        private boolean isIntermediate(int position) {
            return position > 0;
        }

        private View.OnClickListener createAddClickListener() {
            return this::onAddClick;
        }

        /**
         * Each remove listener captures the position at bind time. onRemoveClick rebinds every
         * row, which replaces these listeners with ones holding the current positions.
         */
        private View.OnClickListener createRemoveClickListener(int position) {
            return view -> onRemoveClick(position, view);
        }

        private void updateActionButton(int position) {
            boolean isRouteEditingEnabled = OrderManager.getInstance().isRouteEditingEnabled();
            boolean isAutoCalcEnabled = OrderManager.getInstance().isAutoCalcEnabled();
            // An uncreated order always shows an enabled button.
            if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                setActionEnabled(true);
                actionButton.setVisibility(View.VISIBLE);
            } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                // In a created order with route editing off and auto-calc on, an empty arrival row
                // loses its button and has its click listener cleared.
                if (!isRouteEditingEnabled && isAutoCalcEnabled && tracks != null && tracks.get(tracks.size() - 1).isEmptyAddress() && position == tracks.size() - 1) {
                    actionButton.setVisibility(View.GONE);
                    setActionEnabled(false);
                    actionButton.setOnClickListener(null);
                } else {
                    // Otherwise the button shows only when referral is enabled. It is then enabled
                    // only for removable stops, and on the departure it is invisible but keeps its
                    // space.
                    if (!OrderManager.getInstance().isReferralEnabled()) {
                        setActionEnabled(false);
                        actionButton.setVisibility(View.GONE);
                    } else {
                        setActionEnabled(isRemovable(position));
                        actionButton.setVisibility(isIntermediate(position) ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }

            // The departure row's listener is not set here. The last row requests a new address,
            // and any middle row removes itself.
            if (position > 0) {
                if (position == tracks.size() - 1) {
                    actionButton.setOnClickListener(createAddClickListener());
                } else {
                    actionButton.setOnClickListener(createRemoveClickListener(position));
                }
            }
        }

        private void bindAddress(AddressBeforeCreating address, int position) {
            addressView.setInitialAddress(address);

            // The departure and middle stops fall through to the remove icon below. The arrival
            // returns early with the accent-tinted add icon instead.
            if (position == 0) {
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            } else if (position == tracks.size() - 1) {
                addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                actionButton.setImageResource(R.drawable.ic_remove_addr);
                actionButton.setImageDrawable(BitmapUtils.getStateTintedDrawable(
                        R.drawable.icon_add,
                        R.color.accent,
                        R.color.accent_darken
                ));
                return;
            } else {
                addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                // The stop index passed is the list position, which is 1 for the first row after
                // the departure.
                addressView.setStopIndex(position);
            }

            actionButton.setImageResource(R.drawable.ic_remove_addr);
        }

        private void updateInteractable(int position) {
            // In a created order that is no longer new, the departure is shown disabled. Every
            // other row is made interactable again, which resets recycled holders.
            if (position == 0 &&
                orderMode == MenuTrackListView.DisplayType.CREATED_ORDER &&
                !OrderManager.getInstance().isNewOrder()) {
                addressView.showDisabled();
            } else {
                addressView.setInteractable(true);
            }
        }

        private void updateDragHandle(AddressBeforeCreating address, int position) {
            boolean isRouteEditingEnabled = OrderManager.getInstance().isRouteEditingEnabled();
            boolean isAutoCalcEnabled = OrderManager.getInstance().isAutoCalcEnabled();
            if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                // Hides the handle on the empty arrival of a two-stop route in a created,
                // still-new order with route editing off and auto-calc on.
                if (!isRouteEditingEnabled && isAutoCalcEnabled && tracks != null && tracks.get(tracks.size() - 1).isEmptyAddress() && position == tracks.size() - 1 && canEdit() && tracks.size() == 2) {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                } else {
                    if (position == 0) {
                        // The departure can be dragged only when it has something to swap with:
                        // more than one stop, a filled arrival and an editable order.
                        if (tracks == null || tracks.size() == 1 || tracks.get(tracks.size() - 1).isEmptyAddress()) {
                            addressView.getDraggableView().setEnabled(false);
                            addressView.getDraggableView().setVisibility(View.GONE);
                        } else {
                            addressView.getDraggableView().setEnabled(canEdit());
                            addressView.getDraggableView().setVisibility(canEdit() ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Later stops can be dragged only while the arrival holds an address.
                        if (tracks != null && !tracks.get(tracks.size() - 1).isEmptyAddress()) {
                            addressView.getDraggableView().setEnabled(true);
                            addressView.getDraggableView().setVisibility(View.VISIBLE);
                        } else {
                            addressView.getDraggableView().setEnabled(false);
                            addressView.getDraggableView().setVisibility(View.GONE);
                        }
                    }
                }
            }

            // The listener is set in every case, but only an enabled, visible handle passes
            // touches to it.
            addressView.getDraggableView().setOnTouchListener(this::onDragTouch);
        }

        private void onAddClick(View v) {
            if (listener != null) {
                listener.onAddAddressRequested();
            }
        }

        private void onRemoveClick(int adapterPosition, View v) {
            tracks.remove(adapterPosition);
            // A full rebind follows because every later row's position, stop index, type and
            // captured listener change after the removal.
            notifyDataSetChanged();

            if (listener != null) {
                listener.onTrackChanged();

                if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                    listener.onOrderChanged();
                }
            }

            sendStopRemoveEvent();
            Analytics.getInstance().reportStopRemoved();
        }

        private boolean onDragTouch(View view, MotionEvent motionEvent) {
            // Dragging starts on finger down, with no long press. Returning false lets the touch
            // go on to other handlers.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                touchHelper.startDrag(this);
            }
            return false;
        }

        /**
         * True only for an in-range row past the departure whose address is non-null and
         * non-empty.
         */
        private boolean isRemovable(int position) {
            if (tracks == null) {
                return false;
            }

            if (position >= 0 && position < tracks.size()) {
                AddressBeforeCreating address = tracks.get(position);
                return position > 0 && address != null && !address.isEmptyAddress();
            }
            return false;
        }

        void bind(AddressBeforeCreating address, int position) {
            // A null entry is skipped, and the holder keeps its previous content.
            if (address == null) {
                return;
            }

            bindAddress(address, position);
            updateActionButton(position);
            updateDragHandle(address, position);
            setupItemView(rootView, position);
            updateInteractable(position);
            addressView.fillContainer();
        }

        @Override
        public void onDragStarted() {
            // Clears the highlight while the row is dragged. The delayed full rebind runs 250 ms
            // later on the current thread's looper and refreshes every row's bindings.
            backgroundView.setBackgroundColor(Color.TRANSPARENT);

            new Handler().postDelayed(() -> notifyDataSetChanged(), 250);
        }

        @Override
        public void onDragEnded() {
            // Restores the highlight after the drag. The drawable is built on first use, and a
            // null result leaves the background as it was.
            if (highlightBackground == null) {
                highlightBackground = createHighlightBackground();
            }

            if (highlightBackground != null) {
                backgroundView.setBackground(highlightBackground);
            }
        }
    }
}
