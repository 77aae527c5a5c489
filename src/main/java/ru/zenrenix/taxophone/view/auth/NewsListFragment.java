/*
 * Lists the news from NewsManager in a RecyclerView. It shows the stored list first and then
 * replaces it with the list from a background load. The spinner and the empty notice depend on
 * whether the list shown is empty and whether a load is running. A tap passes the item's id and
 * link to NewsManager and then calls the listener. The load is disposed with the view.
 */
package ru.zenrenix.taxophone.view.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.news.NewsManager;
import ru.zenrenix.taxophone.provider.news.model.NewsItem;
import ru.zenrenix.taxophone.view.adapters.NewsAdapter;
import ru.zenrenix.taxophone.view.adapters.NewsAdapterBinder;

/**
 * The company's news, newest first. The stored news show at once and are replaced by the server's
 * list when it arrives. Opening an item makes it the requested news and hands over to the host.
 */
public class NewsListFragment extends Fragment {

    /**
     * The names are the ones the news screen implements.
     */
    public interface Listener {
        /**
         * An item was opened; NewsManager.getRequestedNews() returns it.
         */
        void clearPreliminaryOrder();

        void onTitleChanged(String title);
    }

    private Listener listener;
    private NewsAdapter adapter;
    /**
     * The list currently shown, the same one the adapter holds. Tap positions index into it.
     */
    private List<NewsItem> news;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private Disposable loadSubscription;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.news_list_recycler);
        emptyView = view.findViewById(R.id.news_list_empty);
        progressBar = view.findViewById(R.id.news_list_progress);

        adapter = new NewsAdapter();
        // The adapter's context is set through the binder before the adapter is attached and binds
        // any rows.
        NewsAdapterBinder.setContext(adapter, requireContext());
        adapter.setOnItemSelectedListener(this::onNewsSelected);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // The order matters: loadNews reads news, so showNews must set it first.
        showNews(NewsManager.getInstance().getNews());
        loadNews();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            // Runs on every resume, so the title comes back after the detail screen has replaced
            // it.
            listener.onTitleChanged(getString(R.string.activity_news_title));
        }
    }

    @Override
    public void onDestroyView() {
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }
        super.onDestroyView();
    }

    /**
     * The spinner shows only while there is nothing stored to show.
     */
    private void loadNews() {
        // If news is already stored, it stays on screen without a spinner while the refresh runs.
        if (news.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        // Loads on an IO thread and delivers on the main thread, because both callbacks touch
        // views.
        loadSubscription = NewsManager.getInstance().loadNews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNewsLoaded, this::onLoadError);
    }

    private void onNewsLoaded(List<NewsItem> loaded) {
        progressBar.setVisibility(View.GONE);
        showNews(loaded);
    }

    private void onLoadError(Throwable error) {
        Logger.getInstance().logException(error);
        progressBar.setVisibility(View.GONE);
        // After a failure the stored list stays. The empty notice shows only when there is nothing
        // to show at all.
        emptyView.setVisibility(news.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showNews(List<NewsItem> items) {
        news = items;
        adapter.setNews(items);
        // The empty notice stays hidden while the spinner shows. An empty stored list therefore
        // shows no notice until the load ends.
        emptyView.setVisibility(items.isEmpty() && progressBar.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * The position indexes the list the adapter shows.
     */
    private void onNewsSelected(int position) {
        NewsItem item = news.get(position);
        // Runs before the listener call, so the next screen can already read this item through
        // getRequestedNews.
        NewsManager.getInstance().notifyNewsReceived(item.getId(), item.getLink());
        if (listener != null) {
            listener.clearPreliminaryOrder();
        }
    }
}
