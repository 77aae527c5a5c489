/*
 * Gives order screens helpers that move a view into a container of their layout, either next to
 * the children already there or as the only child. It also answers the special transport check,
 * which it reads from SpecialTransportRepository. onCityOfferDeclined does nothing here, and
 * subclasses override it.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;

/**
 * Puts views into the containers of a subclass layout, and answers whether special transport can
 * be used.
 */
@SuppressLint("Registered")
public class BaseOrderActivity extends FragmentNavigationActivity {

    /**
     * Called when the user declines the city offered for the current location.
     */
    protected void onCityOfferDeclined() {
        // for override
    }

    /**
     * The view is taken out of its old parent first, so the same view can move between
     * containers. Nothing happens when the layout has no container with this id.
     */
    protected void addViewToContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (container == null) {
            return;
        }

        // Android throws when a view that still has a parent is added, hence the detach; a view
        // already in this container is removed and added again at the end.
        detachFromParent(view);
        container.addView(view);
    }

    /**
     * Like addViewToContainer, but the container is emptied first, so the view is its only child.
     */
    protected void replaceViewInContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (container == null) {
            return;
        }

        // Emptying comes before the detach, so a view that was already inside this container has
        // no parent left by then and the detach does nothing.
        container.removeAllViews();
        detachFromParent(view);
        container.addView(view);
    }

    /**
     * True when the client may order special transport (bundles).
     */
    protected boolean isSpecialTransportAvailable() {
        return SpecialTransportRepository.getInstance().isSpecialTransportAvailable();
    }

    private static void detachFromParent(View view) {
        // A view with no parent, or with a parent that is not a ViewGroup, is left as it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
