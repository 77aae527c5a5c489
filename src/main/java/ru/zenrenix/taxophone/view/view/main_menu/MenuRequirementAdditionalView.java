/*
 * A page with one container that shows whichever editor the host passes to setContent, for example
 * the comment or phone editor. Because an editor view may still sit in another parent, setContent
 * detaches it before adding it. handleBackPress goes down a chain: first the editor's own
 * handleBackPress, then RequirementAdditionalListener.onBackToMenu, and only when neither takes
 * the press does it return false.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A page that holds one extra editor of the order: the comment (MenuCommentView) or the other
 * phone (PhoneToDialView). Back goes to the editor first.
 */
public class MenuRequirementAdditionalView extends BaseView {

    public interface RequirementAdditionalListener {
        /**
         * Back was pressed and the editor inside did not take it.
         */
        void onBackToMenu();
    }

    private ViewGroup container;
    /**
     * The editor last given to setContent; it may be null, and then the container is empty.
     */
    private View content;

    private RequirementAdditionalListener listener;

    public MenuRequirementAdditionalView(Context context) {
        super(context);
        initViews();
    }

    public MenuRequirementAdditionalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuRequirementAdditionalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
        container = findViewById(R.id.requirement_additional_container);
    }

    public void setListener(RequirementAdditionalListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the editor in place of the previous one. Setting the editor already shown changes
     * nothing.
     */
    public void setContent(View content) {
        // The call is skipped only when the same instance is still inside this container; an
        // editor that was moved to another parent in the meantime is added back.
        if (content == this.content && content != null && content.getParent() == container) {
            return;
        }
        this.content = content;
        // Clearing the container before adding keeps at most one editor on the page.
        container.removeAllViews();
        // Null only clears the page.
        if (content == null) {
            return;
        }
        // A view can have only one parent, so it leaves the previous one first.
        ViewParent parent = content.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(content);
        }
        container.addView(content);
    }

    /**
     * Taken only while the view is on screen. The editor handles back itself; otherwise the
     * listener returns to the menu.
     */
    public boolean handleBackPress() {
        if (!isDisplayed()) {
            return false;
        }
        // An editor returns false when it has no listener or is not displayed; the press then goes
        // on to onBackToMenu.
        if (content instanceof MenuCommentView && ((MenuCommentView) content).handleBackPress()) {
            return true;
        }
        if (content instanceof PhoneToDialView && ((PhoneToDialView) content).handleBackPress()) {
            return true;
        }
        if (listener != null) {
            listener.onBackToMenu();
            return true;
        }
        // Reached only without a listener; false leaves the press to the caller.
        return false;
    }
}
