/*
 * Shows a row of icon-and-label choices in a RecyclerView and spaces the items to fit the screen
 * width. setChoices stores the list and works out one right margin, which every item except the
 * last receives. Each ViewHolder bind reads that margin, the item's selected flag and the shared
 * list. The injected Context is requested in the constructor and must be present before setChoices
 * runs, because the margin maths reads dimensions through it.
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
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class ChoiceAdapter extends SelectableAdapter {

    private List<ChoiceItem> choices;

    @Inject Context context;

    /**
     * Right margin between items, in pixels. It stays 0 until setChoices sees four or eight
     * choices, and any other count keeps the previous value.
     */
    private int itemMargin;

    public ChoiceAdapter() {
        super();
        injectDependencies();
    }

    private void injectDependencies() {
        TaxophoneApplication.getApplication().getInjector().getComponent().getAdapterComponent().inject(this);
    }

    /**
     * With four choices the free width is split into three gaps. For example, on a 1080 px screen
     * with 16 px padding and 240 px items, the gap is (1080 - 32 - 960) / 3 = 29 px after integer
     * division. Eight choices use the normal margin instead.
     */
    private void calculateItemMargin() {
        int padding = (int) context.getResources().getDimension(R.dimen.small_margin);
        int parentWidthWithoutPadding = ScreenUtils.getScreenWidth() - (2 * padding);
        int itemWidth = (int) context.getResources().getDimension(R.dimen.answer_item_width);
        int defaultMargin = (int) context.getResources().getDimension(R.dimen.normal_margin);

        if (choices != null && choices.size() == 4) {
            int fullItemWidth = 4 * itemWidth;
            itemMargin = (parentWidthWithoutPadding - fullItemWidth) / 3;
        } else if (choices != null && choices.size() == 8) {
            itemMargin = defaultMargin;
        }
    }

    @Override
    public int getItemCount() {
        return (choices != null) ? choices.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChoiceViewHolder) holder, position);
    }

    public void setChoices(List<ChoiceItem> choices) {
        this.choices = choices;
        // The margin depends on the list size, so it is recomputed for every new list.
        calculateItemMargin();
    }

    public void bindItem(ChoiceViewHolder holder, int position) {
        if (choices != null) {
            holder.bind(choices.get(position), position);
        }
    }

    public ChoiceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_choice, parent, false);
        return new ChoiceViewHolder(listItem);
    }

    public List<ChoiceItem> getChoices() {
        return choices;
    }

    /**
     * Holds a drawable resource id, a string resource id for the label, and a selected flag that
     * colorFor turns into a tint.
     */
    public static class ChoiceItem {
        private int iconRes;
        private int label;
        private boolean selected;

        public ChoiceItem(int iconRes, int label) {
            this.iconRes = iconRes;
            this.label = label;
        }

        public int getLabel() {
            return label;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout rootLayout;
        private ImageView iconView;
        private TextView choiceText;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root);
            iconView = itemView.findViewById(R.id.icon);
            choiceText = itemView.findViewById(R.id.choice);
        }

        /**
         * Returns a colour resource id, not a colour. bind resolves it for the text and passes it
         * on as an id for the icon tint.
         */
        private int colorFor(ChoiceItem item) {
            return item.selected ? R.color.accent : R.color.finish_order_choice_icon_color;
        }

        private void applyRightMargin(View view) {
            if (view != null) {
                // A margin of zero or less leaves the existing layout params untouched.
                if (itemMargin > 0) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    layoutParams.rightMargin = itemMargin;
                    view.setLayoutParams(layoutParams);
                }
            }
        }

        private void clearRightMargin(View view) {
            if (view != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.rightMargin = 0;
                view.setLayoutParams(layoutParams);
            }
        }

        void bind(ChoiceItem val, int position) {
            choiceText.setText(val.label);
            choiceText.setTextColor(ContextCompat.getColor(context, colorFor(val)));
            Drawable drawable = DrawableUtils.getTintedDrawable(val.iconRes, colorFor(val));
            iconView.setImageDrawable(drawable);
            // Hands the root view and this adapter position to the inherited bindClickListener.
            bindClickListener(rootLayout, position);

            if (choices != null) {
                // Views are recycled, so the last item must have its margin cleared explicitly.
                // Otherwise a holder that earlier showed an inner item would keep its gap at the
                // end of the row.
                if (position < choices.size() - 1) {
                    applyRightMargin(rootLayout);
                } else {
                    clearRightMargin(rootLayout);
                }
            }
        }
    }
}
