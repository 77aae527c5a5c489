/*
 * Renders discount cards into a LinearLayout by inflating list_item_discount once for each entry,
 * with no recycling. Whether a position argument is present decides the mode. A position shows
 * only that one entry of DiscountsProvider's full list. No position shows every discount that is
 * not a guide, plus an empty notice when none is left.
 */
package ru.zenrenix.taxophone.view.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.discounts.DiscountsProvider;

/**
 * Discounts and guides. Made with a position it is one guide page: the item at that position of
 * DiscountsProvider's list. Made without one it lists every discount (guides left out).
 */
public class DiscountsFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    public static DiscountsFragment newInstance() {
        return new DiscountsFragment();
    }

    /**
     * The position indexes the provider's full list, guides and discounts together. With
     * [discount, guide], position 1 shows the guide.
     */
    public static DiscountsFragment newInstance(int position) {
        DiscountsFragment fragment = new DiscountsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discounts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout listView = view.findViewById(R.id.discounts_list);
        TextView emptyView = view.findViewById(R.id.discounts_empty);
        // Read once when the view is built. Later changes to the provider's list show only when
        // the view is made again.
        List<DiscountsProvider.Discount> all = DiscountsProvider.getInstance().getDiscounts();

        List<DiscountsProvider.Discount> shown = new ArrayList<>();
        // In the one-page mode the empty notice is left as the layout sets it.
        if (getArguments() != null && getArguments().containsKey(ARG_POSITION)) {
            // A position past the end of a list that shrank since the pager counted it shows
            // nothing.
            int position = getArguments().getInt(ARG_POSITION);
            if (position >= 0 && position < all.size()) {
                shown.add(all.get(position));
            }
        } else {
            for (DiscountsProvider.Discount discount : all) {
                if (!discount.isGuide()) {
                    shown.add(discount);
                }
            }
            // The notice checks the filtered list, so a list holding only guides shows it.
            emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        }

        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        for (DiscountsProvider.Discount discount : shown) {
            // Inflated without attaching so the item gets the list's layout params, and then it is
            // added explicitly.
            View item = inflater.inflate(R.layout.list_item_discount, listView, false);
            bindDiscount(item, discount);
            listView.addView(item);
        }
    }

    private void bindDiscount(View item, DiscountsProvider.Discount discount) {
        ImageView imageView = item.findViewById(R.id.discount_image);
        if (TextUtils.isEmpty(discount.getImageUrl())) {
            // An entry with no image drops the image view rather than leaving an empty space.
            imageView.setVisibility(View.GONE);
        } else {
            Glide.with(this).load(discount.getImageUrl()).into(imageView);
        }

        setTextOrHide(item.findViewById(R.id.discount_title), discount.getTitle());
        setTextOrHide(item.findViewById(R.id.discount_text), discount.getText());
        // The link is set as plain text. Any click behaviour comes from the layout.
        setTextOrHide(item.findViewById(R.id.discount_link), discount.getLink());
    }

    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
