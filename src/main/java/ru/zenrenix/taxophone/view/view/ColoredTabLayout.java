/*
 * Builds tabs from parallel arrays and recolours a tab's icon and text on request. The class never
 * highlights a tab on selection by itself; colours change only when setTabHighlighted is called.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

/**
 * Tabs with an icon and a title each, coloured with the accent colour while highlighted. The
 * tab strip stays the first child, with one tab view per tab holding the icon and the title.
 */
public class ColoredTabLayout extends TabLayout {

    public ColoredTabLayout(Context context) {
        super(context);
    }

    public ColoredTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColoredTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the tabs. The three arrays are index-aligned; each tab carries its tag. No tab is
     * selected, so the first select() reaches onTabSelected.
     */
    public void setTabs(String[] titles, String[] tags, Drawable[] icons) {
        removeAllTabs();
        // titles sets the count. tags and icons must be at least as long, or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            // The icon is mutated so that tinting it changes only this tab, not other users of the
            // same drawable.
            Tab tab = newTab()
                    .setText(titles[i])
                    .setIcon(icons[i] != null ? icons[i].mutate() : null)
                    .setTag(tags[i]);
            addTab(tab, false);
            // Every new tab starts in the secondary colour.
            setTabHighlighted(tab, false);
        }
    }

    /**
     * Colours the tab's icon and title with the accent colour, or the secondary text colour.
     */
    public void setTabHighlighted(Tab tab, boolean highlighted) {
        if (tab == null) {
            return;
        }
        int color = ContextCompat.getColor(getContext(), highlighted ? R.color.accent : R.color.secondary_text_color);
        Drawable icon = tab.getIcon();
        if (icon != null) {
            DrawableCompat.setTint(icon, color);
        }
        // The title is found as any TextView child of the tab view, so every such child gets the
        // colour.
        for (int i = 0; i < tab.view.getChildCount(); i++) {
            View child = tab.view.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }
}
