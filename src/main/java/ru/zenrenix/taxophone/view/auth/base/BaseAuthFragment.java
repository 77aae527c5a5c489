package ru.zenrenix.taxophone.view.auth.base;

import androidx.fragment.app.Fragment;

/**
 * Base of the sign-in screen's steps, whose input the activity locks while a request runs.
 */
public abstract class BaseAuthFragment extends Fragment {

    /**
     * Locks or unlocks the step's input fields. Valid only once the view exists.
     */
    public abstract void setFieldsEnabled(boolean enabled);
}
