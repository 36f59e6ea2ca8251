/*
 * Displays a row of selectable choice items in a RecyclerView, each an icon and a label tinted by
 * its selection state. The adapter receives its Context by injection when it is constructed.
 * setItems stores the list and recomputes one right margin from the item count. Each holder is an
 * inner class, so it reads that list, margin and context when binding. Binding tints the text and
 * icon with the same colour, then gives every item but the last the computed right margin, so the
 * gaps fall only between items.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import javax.inject.Inject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

public class ChoiceAdapter extends BaseRecyclerAdapter<ChoiceAdapter.ChoiceViewHolder> {

    private List<ChoiceItem> items;
    /**
     * Right margin in pixels placed between items. It stays 0 until a list of four or eight items
     * is set, and any other size keeps whatever value was last computed.
     */
    private int itemMargin;

    /**
     * Filled by the injector in the constructor. updateItemMargin and the holders' colour lookup
     * both need it, so it must be set before setItems or binding.
     */
    @Inject
    Context context;

    public ChoiceAdapter() {
        inject();
    }

    // Four items are spread evenly across the row; eight use the normal margin.
    private void updateItemMargin() {
        int realHorizontalMargin = (int)context.getResources().getDimension(R.dimen.small_margin);
        // The usable row width is the screen width minus the small margin on both sides.
        int screenWidth = ScreenUtils.getScreenWidth() - 2 * realHorizontalMargin;
        int itemWidth = (int)context.getResources().getDimension(R.dimen.answer_item_width);
        int defaultMargin = (int)context.getResources().getDimension(R.dimen.normal_margin);

        if (items != null && items.size() == 4) {
           // Three gaps separate four items, so the leftover width is split three ways. For
           // example, a 1048-pixel row with 200-pixel items gives (1048 - 800) / 3 = 82, with the
           // fraction dropped by integer division. If the items are wider than the row the result
           // is negative, and setRightMargin then leaves the margins untouched.
           itemMargin = (screenWidth - 4 * itemWidth) / 3;
        } else if (items != null && items.size() == 8) {
            itemMargin = defaultMargin;
        }
    }

    private void inject() {
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }

    public List<ChoiceItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, int position) {
        if (items != null) {
            holder.bind(items.get(position), position);
        }
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.list_item_choice, parent, false);

        return new ChoiceViewHolder(itemView);
    }

    /**
     * Keeps the caller's list itself, so selection changes made through getItems show on the next
     * bind. The margin is recomputed for the new size.
     */
    public void setItems(List<ChoiceItem> items) {
        this.items = items;
        updateItemMargin();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * One option: icon and label resource ids fixed at construction, plus a mutable selected flag
     * that picks the tint colour when the item is bound.
     */
    public static class ChoiceItem {
        private final int iconRes;
        private final int textRes;
        private boolean selected;

        public ChoiceItem(int iconRes, int textRes) {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }

        public int getText() {
            return textRes;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView textView;
        private final LinearLayout rootView;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root);
            iconView = itemView.findViewById(R.id.icon);
            textView = itemView.findViewById(R.id.choice);
        }

        private int colorFor(ChoiceItem item) {
            // Selected items use the accent colour and others the neutral icon colour. The same
            // resource drives both the text and the icon tint.
            return item.selected ? R.color.accent : R.color.finish_order_choice_icon_color;
        }

        void bind(ChoiceItem item, int position) {
            textView.setText(item.textRes);
            textView.setTextColor(
                    ContextCompat.getColor(context, colorFor(item))
            );

            Drawable icon = BitmapUtils.getTintedDrawable(item.iconRes, colorFor(item));
            iconView.setImageDrawable(icon);

            setupItemView(rootView, position);

            if (items != null) {
                // Only items before the last get a right margin, and the last has it cleared. This
                // way a recycled holder that once showed an inner item does not carry that margin
                // to the end of the row.
                if (position < items.size() - 1) {
                    setRightMargin(rootView);
                } else {
                    clearRightMargin(rootView);
                }
            }
        }

        private void clearRightMargin(View view) {
            if (view != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                params.rightMargin = 0;
                view.setLayoutParams(params);
            }
        }

        private void setRightMargin(View view) {
            // A zero or negative margin is skipped, leaving whatever right margin the layout
            // already has.
            if (view != null && itemMargin > 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                params.rightMargin = itemMargin;
                view.setLayoutParams(params);
            }
        }
    }
}
