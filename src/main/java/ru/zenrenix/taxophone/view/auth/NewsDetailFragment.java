/*
 * Reads the requested item from NewsManager, fills the views and reports its title to the
 * listener. It then marks the item read on an IO thread, with no result to wait for. The
 * subscription is disposed with the view. "All news" calls the listener's resetFlags, and that
 * call is the only way back that this fragment offers.
 */
package ru.zenrenix.taxophone.view.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.news.NewsManager;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;

/**
 * One news item, the one NewsManager holds as requested: title, date, text and link. Showing it
 * marks it read. "All news" hands over to the host.
 */
public class NewsDetailFragment extends Fragment {

    /**
     * The names are the ones the news screen implements.
     */
    public interface Listener {
        /**
         * The user asked for the whole list.
         */
        void resetFlags();

        void onTitleChanged(String title);
    }

    /**
     * Optional. Without a listener the title is not reported and "All news" does nothing.
     */
    private Listener listener;
    /**
     * Stays null when there is no item, since then no marking starts.
     */
    private Disposable readSubscription;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_detail, container, false);
    }

    /**
     * Without a requested item (it is not stored any more) only a notice and the way to the list
     * are shown.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = view.findViewById(R.id.news_detail_title);
        TextView dateView = view.findViewById(R.id.news_detail_date);
        TextView textView = view.findViewById(R.id.news_detail_text);
        TextView linkView = view.findViewById(R.id.news_detail_link);
        view.findViewById(R.id.news_detail_all_news).setOnClickListener(this::onAllNewsClicked);

        // The item is fetched on every view creation, so it reflects whatever was requested most
        // recently.
        NewsItem item = NewsManager.getInstance().getRequestedNews();
        if (item == null) {
            titleView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
            linkView.setVisibility(View.GONE);
            textView.setText(R.string.fragment_news_detail_not_found);
            return;
        }

        titleView.setText(item.getTitle());
        dateView.setText(item.formatDate(requireContext()));
        textView.setText(item.getText());
        linkView.setText(item.getLink());
        linkView.setVisibility(TextUtils.isEmpty(item.getLink()) ? View.GONE : View.VISIBLE);

        if (listener != null) {
            // Lets the host put the item's title in its own bar.
            listener.onTitleChanged(item.getTitle());
        }

        // The result is ignored and nothing here touches a view, so no main-thread observeOn is
        // needed. Failures are only logged.
        readSubscription = NewsManager.getInstance().markAsRead(item)
                .subscribeOn(Schedulers.io())
                .subscribe(marked -> { }, Logger.getInstance()::logException);
    }

    @Override
    public void onDestroyView() {
        if (readSubscription != null) {
            // Stops a pending mark once the view is gone. The server may or may not have recorded
            // it by then.
            readSubscription.dispose();
        }
        super.onDestroyView();
    }

    private void onAllNewsClicked(View view) {
        if (listener != null) {
            listener.resetFlags();
        }
    }
}
