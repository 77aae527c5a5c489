package ru.zenrenix.taxophone.ui.callbacks;

import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;

/**
 * Adds no members. It is a common supertype over RestartAppActivity for the screens in this
 * package.
 */
public abstract class BaseActivity extends RestartAppActivity {
}
