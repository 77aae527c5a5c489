/*
 * Shows the client types from the ClientTypeManager singleton as a horizontal RecyclerView and
 * lets the user pick one. setup inflates the layout, adds a touch observer, builds the adapter and
 * layout manager, and subscribes to the manager's client info stream on the main thread. Each
 * emission causes a refresh, which reloads the list and scrolls to the selected entry. A tap
 * selects a client only when selectable is true. It then raises change flags in AuthProvider and
 * CrewTypesProvider and notifies the listener. The subscription lasts until the owner calls
 * unsubscribe.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class ClientTypeHorizontalListView extends BaseView {

    private ClientTypeListener listener;

    private ClientTypeAdapter adapter;

    /**
     * Created in setup and kept until unsubscribe disposes it.
     */
    private Disposable subscription;
    /**
     * Defaults to false, so taps are ignored until setSelectable(true) is called.
     */
    private boolean selectable;

    private RecyclerView recyclerView;

    public ClientTypeHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public ClientTypeHorizontalListView(Context context, AttributeSet attrs, int styleResId) {
        super(context, attrs, styleResId);

        setup();
    }

    /**
     * Error consumer for the stream. In RxJava an error ends the subscription, so after this runs
     * no more refreshes arrive.
     */
    private static void reportError(Throwable throwable) throws Exception
    {
        Logger.getInstance().logException(throwable);
    }


    /**
     * The AuthProvider flag is set before the entry is checked for null, so it is raised even when
     * the tapped entry is null and nothing else changes.
     */
    private void selectClient(ClientTypeManager manager, int position) {

        if (!selectable) return;

        AuthProvider.getInstance().setClientTypeChanged(true);

        ClientInfo clientInfo = manager.getClientTypes().get(position);

        if (clientInfo == null) return;

        manager.setSelectedClientInfo(clientInfo);
        CrewTypesProvider.getInstance().setCrewTypesChanged(true);

        adapter.notifyDataSetChanged();
        // The scroll target comes from the manager's current selection, not from the tapped
        // position. getPositionOfSelectedClientInfo falls back to 0.
        int selection = getPositionOfSelectedClientInfo();
        recyclerView.smoothScrollToPosition(selection);

        if (listener != null) {
            listener.onClientChosen();
        }
    }

    /**
     * The emitted value is not used: any emission triggers a full refresh.
     */
    private void applyClientInfo (ClientInfo clientInfo) throws Exception {
        refresh ();
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void setup()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_client_type_horizontal_list_view, this, true);

        recyclerView = view.findViewById(R.id.recycler);

        recyclerView.addOnItemTouchListener(getOnItemTouchListener());

        // The adapter must exist before setupLayoutManager, which attaches it to the RecyclerView.
        setupAdapter();

        setupLayoutManager();

        // Subscribing comes last because refresh, reached through applyClientInfo, uses both the
        // adapter and the RecyclerView.
        subscribe();
    }

    private void setupLayoutManager() {
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter();

        ClientTypeManager clientTypeManager = ClientTypeManager.getInstance();
        adapter.setClientTypes(clientTypeManager.getClientTypes());

        adapter.setOnItemSelectedListener((position) -> selectClient(clientTypeManager, position));
    }

    private void subscribe() {
        subscription = ClientTypeManager
                .getInstance()
                .getClientInfoStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<ClientInfo>) this::applyClientInfo, ClientTypeHorizontalListView::reportError);

    }

    /**
     * Reports ACTION_DOWN and ACTION_UP to the listener. Other actions, such as move or cancel,
     * pass silently. The super call returns false, so the events are never intercepted and
     * scrolling and item taps keep working.
     */
    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                int motion = motionEvent.getAction();

                if (motion == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onTouchStarted();
                    }
                } else if (motion == MotionEvent.ACTION_UP) {

                    if (listener != null) {
                        listener.onTouchEnded();
                    }

                }

                return super.onInterceptTouchEvent(recyclerView, motionEvent);
            }
        };
    }

    /**
     * Returns the index of the first non-null entry equal to the selected client, for example 2
     * for [A, null, B] with B selected. A null list, no selection or no match all give 0, the same
     * as a real match at the head.
     */
    private int getPositionOfSelectedClientInfo() {
        List<ClientInfo> clientTypes = ClientTypeManager.getInstance().getClientTypes();

        if( clientTypes == null ) {
            return 0;
        }

        ClientInfo currentClient     = ClientTypeManager.getInstance().getSelectedClientInfo();
        if( currentClient == null ) {
            return 0;
        }

        final int size = clientTypes.size();
        for(int index = 0; index < size; index++) {
            ClientInfo client = clientTypes.get(index);

            if( client == null ) {
                continue;
            }

            if( client.equals(currentClient) ) {
                return index;
            }
        }
        return 0;
    }

    /**
     * The list is reassigned on each refresh, so the adapter follows whatever list the manager
     * currently returns.
     */
    @Override
    protected void refresh() {

        adapter.setClientTypes(ClientTypeManager.getInstance().getClientTypes());
        adapter.notifyDataSetChanged();

        int position = getPositionOfSelectedClientInfo();
        recyclerView.smoothScrollToPosition(position);
    }

    /**
     * Disposes once and nulls the field. Later calls do nothing.
     */
    public void unsubscribe() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public void setListener(ClientTypeListener clientTypeListener) {
        listener = clientTypeListener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public interface ClientTypeListener {
        void onClientChosen();
        void onTouchStarted();
        void onTouchEnded();
    }
}
