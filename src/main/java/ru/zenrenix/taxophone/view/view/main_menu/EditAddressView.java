/*
 * Drives the address search field. What the client types leaves through titleProcessor and the
 * entrance subject, and a keyboard Done sends an address or entrance submit event. The settingText
 * flag is raised around every setText from code, so the text watchers still run but do not stream
 * that text. The display type picks the icon and the hint and decides whether the entrance is
 * shown; applyDisplayType reapplies this after every content change. addressFocused and
 * entranceFocused record where the focus is wanted: the setters and the focus listeners keep them
 * in step, and applyState moves the focus there only while the view is expanded.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.view.types.AddressDisplayType;

/**
 * The address field of the address search: the typed address with its district under it, the
 * entrance of a departure, and an icon of the address kind that a progress bar replaces while
 * addresses are searched. What the client types and submits comes out as streams; text set from
 * code (setAddress, clearInput) is not streamed.
 */
public class EditAddressView extends FrameLayout {

    /**
     * All of these are looked up once in initViews and must exist in layout_edit_address_view.
     */
    private EditText titleEdit;
    private TextView subtitleView;
    private EditText entranceEdit;
    private ImageView flagIcon;
    private ProgressBar progressBar;
    private View iconHolder;
    private View clearButton;

    /**
     * A PublishProcessor passes each text only to the subscribers present at that moment, so a
     * subscriber that comes later misses earlier typing.
     */
    private final PublishProcessor<String> titleProcessor = PublishProcessor.create();
    /**
     * Emits an Address built only from the trimmed field text.
     */
    private final PublishSubject<Address> addressSubmitSubject = PublishSubject.create();
    private final PublishSubject<String> entranceChangeSubject = PublishSubject.create();
    private final PublishSubject<String> entranceSubmitSubject = PublishSubject.create();

    /**
     * Starts as DEPARTURE; a null type passed to setAddress keeps the current one.
     */
    private AddressDisplayType displayType = AddressDisplayType.DEPARTURE;
    /**
     * Setting either flag to true through a setter or a focus listener clears the other; collapse
     * clears both.
     */
    private boolean addressFocused;
    private boolean entranceFocused;
    /**
     * False makes both fields not focusable by touch, stops applyState from moving the focus and
     * hides the clear button.
     */
    private boolean viewExpanded = true;

    /**
     * Set while the fields are filled from code, so the watchers do not stream that text.
     */
    private boolean settingText;

    public EditAddressView(Context context) {
        super(context);
        initViews();
    }

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EditAddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_edit_address_view, this, true);
        titleEdit = findViewById(R.id.edit_address_title);
        subtitleView = findViewById(R.id.edit_address_subtitle);
        entranceEdit = findViewById(R.id.edit_address_entrance);
        flagIcon = findViewById(R.id.edit_address_flag);
        progressBar = findViewById(R.id.edit_address_progress);
        iconHolder = findViewById(R.id.edit_address_icon_holder);
        clearButton = findViewById(R.id.edit_address_clear);

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every change, including text set from code, so the clear button follows
                // the text even when nothing is streamed.
                updateClearButton();
                if (!settingText) {
                    // The raw text is streamed untrimmed, so clearing the field emits an empty
                    // string.
                    titleProcessor.onNext(s.toString());
                }
            }
        });
        entranceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingText) {
                    entranceChangeSubject.onNext(s.toString().trim());
                }
            }
        });

        // Only Done is consumed; other actions return false, so the framework's default handling
        // (such as moving to the next field) still happens.
        titleEdit.setOnEditorActionListener((view, actionId, event) -> onTitleAction(actionId));
        entranceEdit.setOnEditorActionListener((view, actionId, event) -> onEntranceAction(actionId));
        titleEdit.setOnFocusChangeListener((view, hasFocus) -> onTitleFocusChanged(hasFocus));
        entranceEdit.setOnFocusChangeListener((view, hasFocus) -> onEntranceFocusChanged(hasFocus));
        clearButton.setOnClickListener(this::onClearClick);

        // Runs last, so the DEPARTURE icon, hint and entrance visibility are in place before any
        // setAddress call.
        applyDisplayType();
    }

    //region Streams

    /**
     * Every text the client types in the address field.
     */
    public Flowable<String> getAddressTitleObservable() {
        return titleProcessor;
    }

    /**
     * The typed address, when the client submits it with the keyboard.
     */
    public Observable<Address> getAddressSubmitObservable() {
        return addressSubmitSubject;
    }

    /**
     * Every entrance the client types, without surrounding spaces.
     */
    public Observable<String> getEntranceChangeObservable() {
        return entranceChangeSubject;
    }

    /**
     * The entrance, when the client submits it with the keyboard.
     */
    public Observable<String> getEntranceSubmitObservable() {
        return entranceSubmitSubject;
    }

    //endregion

    //region Content

    /**
     * Fills the fields from the address (null clears them); the type picks the icon, the hint and
     * whether the entrance is shown.
     */
    public void setAddress(AddressBeforeCreating address, AddressDisplayType displayType) {
        if (displayType != null) {
            this.displayType = displayType;
        }
        // The watchers run inside setText, so the flag must be up for both calls and lowered only
        // after them.
        settingText = true;
        titleEdit.setText(address != null ? address.getAddress() : null);
        // Puts the cursor at the end; after a null address the field is empty and the selection is
        // 0.
        titleEdit.setSelection(titleEdit.getText().length());
        entranceEdit.setText(address != null ? address.getEntrance() : null);
        settingText = false;
        setSubtitle(address != null ? address.getDistrict() : null);
        // Needed again because the type may have changed, and the entrance visibility depends on
        // it.
        applyDisplayType();
    }

    /**
     * Fills the address field from a found address (null clears it) and shows its description;
     * the entrance is left as it is.
     */
    public void setAddress(Address address, AddressDisplayType displayType) {
        if (displayType != null) {
            this.displayType = displayType;
        }
        settingText = true;
        titleEdit.setText(address != null ? address.getTitle() : null);
        // With a null address the text is empty and the cursor goes to 0.
        titleEdit.setSelection(titleEdit.getText().length());
        settingText = false;
        setSubtitle(address != null ? address.getDescription() : null);
        applyDisplayType();
    }

    /**
     * The address the client typed, as it is in the field; callers trim it where needed.
     */
    public String getAddressTitle() {
        return titleEdit.getText().toString();
    }

    /**
     * The district under the address; hidden when empty.
     */
    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
        // Null and empty both hide the district line.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }

    /**
     * Empties the address field and its district.
     */
    public void clearInput() {
        // Only the address field is silenced and cleared; the entrance and the display type stay
        // as they are.
        settingText = true;
        titleEdit.setText(null);
        settingText = false;
        setSubtitle(null);
    }

    //endregion

    //region Focus

    public void setAddressFocused(boolean addressFocused) {
        // Only records the wish; applyState or focusAddressInput moves the focus. Passing false
        // leaves entranceFocused untouched.
        this.addressFocused = addressFocused;
        if (addressFocused) {
            entranceFocused = false;
        }
    }

    /**
     * Moves the focus to the entrance at once when it is shown.
     */
    public void setEntranceFocused(boolean entranceFocused) {
        this.entranceFocused = entranceFocused;
        if (entranceFocused) {
            addressFocused = false;
            // A hidden entrance keeps the flag, but applyState will not focus it either while it
            // stays hidden.
            if (entranceEdit.getVisibility() == View.VISIBLE) {
                entranceEdit.requestFocus();
            }
        }
    }

    public boolean isEntranceFocused() {
        // True for a recorded wish even when the field has not got the focus yet.
        return entranceFocused || entranceEdit.hasFocus();
    }

    /**
     * True when a required entrance is shown but empty.
     */
    public boolean hasEntranceError() {
        // Example: the entrance is shown, required and holds "  "; trimming leaves it empty, so
        // this returns true. isEntranceRequired is asked again on every call.
        return entranceEdit.getVisibility() == View.VISIBLE
                && OrderProvider.getInstance().isEntranceRequired()
                && TextUtils.isEmpty(entranceEdit.getText().toString().trim());
    }

    /**
     * Marks the address field as required and focuses it; typing clears the mark.
     */
    public void showAddressRequired() {
        titleEdit.setError(getContext().getString(R.string.entrance_required_warning, titleEdit.getHint()));
        focusAddressInput();
    }

    /**
     * Focuses the address field and opens the keyboard.
     */
    public void focusAddressInput() {
        setAddressFocused(true);
        titleEdit.requestFocus();
        titleEdit.setSelection(titleEdit.getText().length());
        // The manager may be null, in which case the field is focused but the keyboard is not
        // opened.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    //endregion

    //region State

    /**
     * Shows the icon, hint and entrance for the address type and moves the focus where the focus
     * setters asked.
     */
    public void applyState() {
        // The display type is applied first, so the visibility checks below see the current
        // entrance state.
        applyDisplayType();
        if (!viewExpanded) {
            return;
        }
        // The entrance wins when it is wanted and shown; a hidden entrance falls back to the
        // address flag.
        if (entranceFocused && entranceEdit.getVisibility() == View.VISIBLE) {
            entranceEdit.requestFocus();
            entranceEdit.setSelection(entranceEdit.getText().length());
        } else if (addressFocused) {
            titleEdit.requestFocus();
            titleEdit.setSelection(titleEdit.getText().length());
        }
    }

    /**
     * Ends the input: the fields lose the focus and the keyboard is hidden.
     */
    public void collapse() {
        // The flags are cleared before clearFocus, because the focus listeners only set flags on
        // gaining focus and would not clear them.
        addressFocused = false;
        entranceFocused = false;
        // Uses this view's window token, so the keyboard is hidden whichever field held the focus.
        hideKeyboard();
        titleEdit.clearFocus();
        entranceEdit.clearFocus();
        updateClearButton();
    }

    /**
     * An expanded field can be typed in; a collapsed one only shows the address.
     */
    public void setViewExpanded(boolean viewExpanded) {
        this.viewExpanded = viewExpanded;
        // With false, touches no longer focus either field.
        titleEdit.setFocusableInTouchMode(viewExpanded);
        entranceEdit.setFocusableInTouchMode(viewExpanded);
        if (!viewExpanded) {
            collapse();
        }
        // collapse only runs when collapsing, so expanding needs this call to show the clear
        // button again.
        updateClearButton();
    }

    /**
     * progress shows the progress bar, flag the address icon.
     */
    public void setProgressState(boolean progress, boolean flag) {
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the icon's space, so the holder does not change width; the progress bar
        // and the icon can both be visible at once.
        flagIcon.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows or hides the place of the progress bar and the icon altogether.
     */
    public void setProgressBarAndFlagIconVisibility(boolean visible) {
        iconHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //endregion

    private void applyDisplayType() {
        // STOP shares the arrival hint; FAVORITE and SUGGESTED share the departure hint; any other
        // value falls to the departure look.
        switch (displayType) {
            case ARRIVAL:
                flagIcon.setImageResource(R.drawable.ic_arrival);
                titleEdit.setHint(R.string.arrival_address_label);
                break;
            case STOP:
                flagIcon.setImageResource(R.drawable.ic_stop);
                titleEdit.setHint(R.string.arrival_address_label);
                break;
            case FAVORITE:
                flagIcon.setImageResource(R.drawable.icon_favorites);
                titleEdit.setHint(R.string.departure_address_label);
                break;
            case SUGGESTED:
                flagIcon.setImageResource(R.drawable.icon_point);
                titleEdit.setHint(R.string.departure_address_label);
                break;
            case DEPARTURE:
            default:
                flagIcon.setImageResource(R.drawable.ic_departure);
                titleEdit.setHint(R.string.departure_address_label);
                break;
        }

        // Only a departure (or a favourite, which may become one) has an entrance.
        boolean entranceShown = (displayType == AddressDisplayType.DEPARTURE || displayType == AddressDisplayType.FAVORITE)
                && OrderProvider.getInstance().isEntranceVisible();
        // isEntranceVisible is asked on every call, so each setAddress or applyState picks up a
        // changed setting.
        entranceEdit.setVisibility(entranceShown ? View.VISIBLE : View.GONE);
        updateClearButton();
    }

    private void updateClearButton() {
        // Example: expanded, focused and holding "Lenina 5" shows the button; losing the focus or
        // emptying the field hides it.
        boolean shown = viewExpanded && titleEdit.hasFocus() && !TextUtils.isEmpty(titleEdit.getText());
        clearButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private boolean onTitleAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // An empty field still emits, as an Address with an empty string.
            addressSubmitSubject.onNext(new Address(getAddressTitle().trim()));
            return true;
        }
        return false;
    }

    private boolean onEntranceAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Submits the trimmed entrance even when it is empty; checking a required entrance is
            // left to hasEntranceError.
            entranceSubmitSubject.onNext(entranceEdit.getText().toString().trim());
            return true;
        }
        return false;
    }

    private void onTitleFocusChanged(boolean hasFocus) {
        // Losing the focus leaves the flags as they are, so applyState can return the focus later.
        if (hasFocus) {
            addressFocused = true;
            entranceFocused = false;
        }
        updateClearButton();
    }

    private void onEntranceFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            entranceFocused = true;
            addressFocused = false;
        }
    }

    /**
     * The client emptied the field; unlike clearInput this is streamed.
     */
    private void onClearClick(View view) {
        // settingText is false here, so the title watcher streams an empty string; the district is
        // hidden and the entrance is kept.
        titleEdit.setText(null);
        setSubtitle(null);
        // Keeps the focus on the field so the client can type again at once.
        titleEdit.requestFocus();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
