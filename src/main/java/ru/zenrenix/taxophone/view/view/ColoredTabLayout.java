package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

/**
 * TabLayout whose tabs show an icon and a title, both drawn in the accent colour while the tab is
 * highlighted and in the secondary text colour otherwise. Each tab carries a tag that tells the
 * callers which tab it is.
 */
public class ColoredTabLayout extends TabLayout {

    public ColoredTabLayout(Context context) {
        super(context);
    }

    public ColoredTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces all tabs. titles, tags and icons are parallel arrays; a missing icon or tag is left
     * out. Every new tab starts unhighlighted.
     */
    public void setTabs(String[] titles, String[] tags, Drawable[] icons) {
        removeAllTabs();

        for (int i = 0; i < titles.length; i++) {
            Tab tab = newTab();
            tab.setCustomView(R.layout.layout_colored_tab);
            tab.setText(titles[i]);
            if (tags != null && i < tags.length) {
                tab.setTag(tags[i]);
            }
            if (icons != null && i < icons.length && icons[i] != null) {
                // Each tab tints its own copy of the icon.
                tab.setIcon(DrawableCompat.wrap(icons[i]).mutate());
            }
            addTab(tab, false);
            setTabHighlighted(tab, false);
        }
    }

    /**
     * Same as setTabs.
     */
    public void addTabs(String[] titles, String[] tags, Drawable[] icons) {
        setTabs(titles, tags, icons);
    }

    /**
     * A null tab, or a tab without the custom view set by setTabs, is left as it is.
     */
    public void setTabHighlighted(Tab tab, boolean highlighted) {
        if (tab == null || tab.getCustomView() == null) {
            return;
        }

        int color = ContextCompat.getColor(getContext(),
                highlighted ? R.color.accent : R.color.secondary_text_color);

        View customView = tab.getCustomView();
        TextView titleView = customView.findViewById(android.R.id.text1);
        if (titleView != null) {
            titleView.setTextColor(color);
        }

        ImageView iconView = customView.findViewById(android.R.id.icon);
        if (iconView != null && iconView.getDrawable() != null) {
            DrawableCompat.setTint(iconView.getDrawable(), color);
        }
    }

    /**
     * Same as setTabHighlighted.
     */
    public void setTabColored(Tab tab, boolean colored) {
        setTabHighlighted(tab, colored);
    }
}
