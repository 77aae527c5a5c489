package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.p;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class FragmentNavigationActivity extends KeyboardActivity {

    protected void showFragment(int containerId, androidx.fragment.app.d fragment, boolean addToBackStack) {
        p transaction = i().a();

        transaction.a(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
        transaction.b(containerId, fragment);
        if (!addToBackStack) {
            transaction.e();
        } else {
            // When adding to the back stack, an IllegalStateException from c() is caught and d()
            // is used instead.
            transaction.a((String) null);
            try {
                transaction.c();
            } catch (IllegalStateException e) {
                transaction.d();
            }
            i().b();
        }
    }
}
