/*
 * Replaces the fragment in a container with a fade animation and finishes the transaction before
 * returning, whether or not the change goes on the back stack.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class FragmentNavigationActivity extends KeyboardActivity {

    protected void showFragment(int containerId, androidx.fragment.app.Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
        transaction.replace(containerId, fragment);
        // commitNow can't be combined with addToBackStack. The back-stack path therefore commits
        // and then calls executePendingTransactions, which makes that replacement synchronous too.
        if (!addToBackStack) {
            transaction.commitNow();
        } else {
            // When adding to the back stack after the state has been saved,
            // commitAllowingStateLoss() is used instead of commit().
            transaction.addToBackStack((String) null);
            if (getSupportFragmentManager().isStateSaved()) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}
