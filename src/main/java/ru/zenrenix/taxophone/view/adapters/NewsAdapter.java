/*
 * Shows a list of news items in a RecyclerView, one inflated list_item_news row per item, with
 * read items drawn with an inactive icon and the secondary date colour and unread ones with an
 * active icon and the accent colour. The constructor runs dependency injection through the
 * application's adapter component. The package-level context field is filled from outside through
 * NewsAdapterBinder, and each row uses that context to format its date. Callers supply data with
 * setNews, which swaps the list and redraws every row.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class NewsAdapter extends SelectableAdapter{

    /**
     * Package-private so NewsAdapterBinder can assign it; bind passes it to NewsItem.formatDate,
     * so it has to be set before rows are bound.
     */
    Context context;

    /**
     * Starts empty so getItemCount returns 0 before setNews is called.
     */
    private List<NewsItem> news = new ArrayList<>();

    public NewsAdapter(){
        super();
        initInjection();
    }

    private void initInjection(){
        TaxophoneApplication
                .getApplication()
                .getInjector()
                .getComponent().getAdapterComponent()
                .inject(this);
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNewsHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNewsHolder((NewsViewHolder)holder, position);
    }

    /**
     * Stores the given list reference itself, not a copy, and asks for a full redraw because no
     * per-item change range is tracked.
     */
    public void setNews(List<NewsItem> news){
        this.news = news;
        notifyDataSetChanged();
    }

    public void bindNewsHolder(NewsViewHolder holder, int position) {
        holder.bind(news.get(position), position);
    }

    public NewsViewHolder createNewsHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, parent, false);
        return new NewsViewHolder(view);
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup container;
        private TextView titleView;
        private TextView dateView;

        private ImageView iconView;

        NewsViewHolder(View view){
            super(view);

            container = (ViewGroup)view.findViewById(R.id.item_news_view);
            titleView = (TextView)view.findViewById(R.id.item_news_title);
            dateView = (TextView)view.findViewById(R.id.item_news_date);
            iconView = (ImageView)view.findViewById(R.id.item_news_icon);
        }

        /**
         * Read state decides both the icon and the date colour; the container and row position are
         * handed to SelectableAdapter's bindClickListener.
         */
        void bind(final NewsItem item, final int position){
            titleView.setText(item.getTitle());
            dateView.setText(item.formatDate(context));
            if(item.isRead()) {
                iconView.setImageDrawable(ContextCompat.getDrawable(TaxophoneApplication.getAppContext(), R.drawable.icon_news_inactive_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getAppContext(), R.color.secondary_text_color));
            } else {
                iconView.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_news_active_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getAppContext(), R.color.accent));
            }
            bindClickListener(container, position);
        }
    }
}
