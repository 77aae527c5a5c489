/*
 * Groups the small click-callback and presenter interfaces that the screens share.
 */
package ru.zenrenix.taxophone.ui.callbacks;

public final class Contracts {

    public interface ClickListener {
        void onAction();
    }

    public interface Presenter<T> {
        void attachView(T view);

        void onStart();

        void onStop();
    }

}
