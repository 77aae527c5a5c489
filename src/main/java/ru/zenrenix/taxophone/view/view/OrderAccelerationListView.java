/*
 * Shows and edits the extra options that can be attached to the current order, and the order's
 * preliminary cost. On construction it inflates its layout and parses the order's acceleration
 * JSON. applyAccelerations() then loads the requirements for the order's crew type, copies them
 * into the RequirementsProvider cache, picks an AttributeType and applies the values from the
 * JSON. refreshState() must follow to build one of three editors: a single-choice boolean list, a
 * numeric field with step buttons, or a list value chosen in RequirementDialog. Each edit writes
 * into the cached requirements and calls startAcceleration(), which locks input and notifies the
 * AccelerationListener until updatePreliminaryCost() unlocks it.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.util.DecimalFormatFactory;
import ru.zenrenix.taxophone.util.DecimalFormatter;
import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.util.StringUtils;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.AttributeListAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3.StepDirection;
import ru.zenrenix.taxophone.view.dialog.RequirementDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.ConfigurableSeparatorsFilter;
import ru.zenrenix.taxophone.view.view.base.DigitsAndSeparatorsFilter;
import ru.zenrenix.taxophone.view.view.base.NumberFormatWatcher;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeList;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeNumber;

public class OrderAccelerationListView extends BaseView implements RequirementDialog.RequirementDialogListener {
    /**
     * Both formats are shared by every formatting call; decimalFormat is also changed in place by
     * setCurrentValueForStatusState(), which sets its minimum fraction digits to 0.
     */
    private final DecimalFormat integerFormat = DecimalFormatFactory.createIntegerFormat();
    private final DecimalFormat decimalFormat = DecimalFormatFactory.createDecimalFormat();

    private FrameLayout attsContainer;
    /**
     * Set to true only by startAcceleration(), and only when a listener is registered; only
     * clearAccelerationInProgress() sets it back to false.
     */
    private boolean accelerationInProgress;
    private RecyclerView accelerationsRecycler;

    /**
     * Holds the last array parsed successfully; parseAccelerationsJson() leaves it unchanged when
     * the provider returns null, empty or unparsable text.
     */
    private JsonArray accelerationsJson;
    private AttributeListAdapter accelerationsAdapter;
    /**
     * The requirement list for the order's crew type. singleRequirement is a copy of its first
     * element made with the copy constructor, so edits reach the cache only through
     * applyValueToRequirements().
     */
    private List<Requirement> accelerations;
    private Requirement singleRequirement;
    /**
     * Makes applyAccelerations() run its loading steps once; reload() clears it so they run again.
     */
    private boolean accelerationsLoaded;

    private TabLayout accelerationsTabs;
    private FooterButtonView accelerateButton;
    private ProgressBar costLoadProgress;
    private TextView preliminaryCostStatus;
    private TextView preliminaryCostValue;
    private TextView attrValueView;
    /**
     * Starts as HIDDEN and is only stored and returned; nothing in this view reads it to change
     * visibility.
     */
    private DisplayState displayState;
    private boolean listenOrderStateUpdate;
    private AttributeType attributeType;
    /**
     * Blocks setAcceleration() and openAttributeDialog() while a request runs. setCanAccelerate()
     * also mirrors the flag onto the number field and step buttons.
     */
    private boolean canAccelerate = true;
    /**
     * Last number written to the cache for a NUMBER attribute. The start value of -1 can never
     * match, because checkAcceleration() skips negative values before comparing.
     */
    private double lastAppliedValue = -1;
    /**
     * Pending debounce timer for checkAcceleration(); a new schedule or opening the dialog
     * disposes it first.
     */
    private Disposable waitDisposable;
    private TextView attrNameView;
    private View valueMinusView;
    private View valuePlusView;
    private EditText numberValueField;
    private AccelerationListener listener;

    public OrderAccelerationListView(Context context) {
        super(context);

        initViews();
    }

    public OrderAccelerationListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public OrderAccelerationListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    /**
     * A click only forwards onAccelerateRequested() to the listener; this view does not start an
     * acceleration itself.
     */
    private void setupAccelerateButton() {
        accelerateButton.setText(R.string.fragment_referral_code_checked_button);
        accelerateButton.setOnClickListener(this::onAccelerateButtonClicked);
    }

    private void setupLoadIndicator() {
        // Tints the indeterminate spinner white with SRC_IN, so only its opaque pixels take the
        // colour.
        costLoadProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Disables input and shows the spinner. The cost labels are hidden only when a preliminary
     * cost exists, because otherwise refreshState() has already hidden them.
     * updatePreliminaryCost() is what re-enables input afterwards; showError() only hides the
     * spinner.
     */
    private void startAcceleration() {
        setCanAccelerate(false);
        costLoadProgress.setVisibility(VISIBLE);
        if (OrderProvider.getInstance().isPreliminaryCostAvailable()) {
            preliminaryCostStatus.setVisibility(INVISIBLE);
            preliminaryCostValue.setVisibility(INVISIBLE);
        }
        AccelerationListener l = listener;
        if (l != null) {
            accelerationInProgress = true;
            l.onAccelerationStarted();
        }
    }

    /**
     * With several requirements the type is BOOLEAN only if every non-null entry reports
     * isCarSearchAcceleration(); the first entry that does not sets it to null. A single
     * requirement is mapped from its value type: NUM gives NUMBER, NUM_LIST gives NUM_LIST and
     * BOOL gives BOOLEAN. On an empty list, a null value, an unknown value type or a list of only
     * null entries, the previous attributeType is left as it was.
     */
    private void resolveAttributeType() {
        if (accelerations == null || accelerations.isEmpty()) {
            return;
        }

        AttributeType type;
        if (accelerations.size() > 1) {
            for (Requirement r : accelerations) {
                if (r == null) {
                    continue;
                }

                if (!r.isCarSearchAcceleration()) {
                    attributeType = null;
                    return;
                }

                attributeType = AttributeType.BOOLEAN;
            }

            return;
        } else {
            // With exactly one element, get(0) is the only entry; a null entry here would throw
            // when its value is read.
            Requirement.Value value = accelerations.get(0).getValue();
            if (value == null) {
                return;
            }

            if (value.getValueType() == Requirement.ValueType.NUM) {
                type = AttributeType.NUMBER;
            } else if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
                type = AttributeType.NUM_LIST;
            } else if (value.getValueType() == Requirement.ValueType.BOOL) {
                type = AttributeType.BOOLEAN;
            } else {
                return;
            }
        }

        attributeType = type;
    }

    /**
     * Debounces edits. Each call cancels the previous timer, so typing "1", "12" and then "123"
     * within 1500 ms runs only one check, with 123. Non-number types wait 100 ms. The check runs
     * on the main thread, and errors go to the logger.
     */
    private void scheduleAccelerationCheck() {
        cancelScheduledCheck();

        waitDisposable = Completable.timer(getWaitTimeout(), TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::checkAcceleration,
                        Logger.getInstance()::logException);
    }

    /**
     * Disposing an already-disposed or null timer is skipped, so this is safe to call before
     * anything has been scheduled.
     */
    private void cancelScheduledCheck() {
        if (waitDisposable != null && !waitDisposable.isDisposed()) {
            waitDisposable.dispose();
        }
    }

    /**
     * Applies the edited value to the cache and starts an acceleration, unless the value is
     * negative or equal to the one last applied. singleRequirement must be non-null; only the
     * number and list editors, which exist only when it is set, reach this method. BOOLEAN and
     * null types return without doing anything.
     */
    private void checkAcceleration() {
        Requirement.Value value = singleRequirement.getValue();
        if (value == null) {
            return;
        }

        if (attributeType == AttributeType.NUMBER) {
            if (value.isDecimalValue()) {
                double valFloat = value.getDecimalValue();
                // The negated comparison also rejects NaN, because NaN >= 0 is false.
                if (valFloat == lastAppliedValue || !(valFloat >= 0)) {
                    return;
                }
            } else {
                long valInt = value.getNumberValue();
                // The last value is cast to long so that integer values compare against the same
                // truncated number that applyValueToRequirements() stored.
                if (valInt == (long) lastAppliedValue || valInt < 0) {
                    return;
                }
            }
        } else if (attributeType == AttributeType.NUM_LIST) {
            double valFloat = value.getDecimalValue();
            int valFloatAsInt = (int) valFloat;
            // True when the value has no fraction: 3.0 gives 3 with a remainder of 0, and 3.5
            // leaves 0.5.
            boolean valFloatIsNumber = valFloat - valFloatAsInt == 0;
            if (valFloatIsNumber) {
                if (valFloat == lastAppliedValue || !(valFloat >= 0)) {
                    return;
                }
            } else {
                // Fractional list values are compared by their whole part only: 2.5 against a last
                // value of 2.0 gives 2 == 2, and the check is skipped.
                if ((long) valFloat == (long) lastAppliedValue || !(valFloat >= 0)) {
                    return;
                }
            }
        } else {
            return;
        }

        // Input is locked before the cache is written, so further edits cannot change the value
        // while the request starts.
        setCanAccelerate(false);
        applyValueToRequirements();
        startAcceleration();
    }

    private void setupClickableView() {
        findViewById(R.id.clickable).setOnClickListener(this::onClickableClicked);
    }

    private String normalizeNumberText(Editable s) {
        // Spaces and the locale's group separators are removed, and the locale's decimal separator
        // and a comma become a dot before parsing. For example, "1 234,5" becomes "1234.5".
        String normalized = s.toString().trim().replaceAll("[\\s]", "")
                .replace(NumberUtils.getGroupingSeparatorString(), "")
                .replace(NumberUtils.getDecimalSeparatorString(), ".")
                .replaceAll("[,]", ".");
        // Because && binds tighter than ||, a trailing dot is dropped only when more characters
        // come before it: "12." becomes "12" and parses while the user is still typing a fraction,
        // but a lone "." stays as it is.
        return normalized.length() > 1 && normalized.endsWith(".")
                        || normalized.endsWith(",") ?
                normalized.substring(0, normalized.length() - 1)
                : normalized;
    }

    /**
     * Does nothing if any argument or the requirement's value is null. The click handler captures
     * r, so steps change that same requirement object.
     */
    private void bindStepButton(View button, EditText vField, StepDirection direction, Requirement r, String decSep) {
        if (button == null || vField == null || direction == null || r == null || r.getValue() == null) {
            return;
        }

        button.setOnClickListener(v -> stepNumberValue(r, direction, vField, decSep, v));
    }

    /**
     * Clearing focus and requesting it again makes a tap on an already-focused field select all
     * its text, so the next keystroke replaces it.
     */
    private static void focusAndSelectAll(EditText vField, View v) {
        Editable text = vField.getText();
        if (text != null) {
            vField.clearFocus();
            vField.requestFocus();
            vField.selectAll();
        }
    }

    private static void selectAllOnFocusChange(EditText vField, View v, boolean hasFocus) {
        Editable text = vField.getText();
        if (hasFocus && text != null) {
            vField.selectAll();
        }
    }

    /**
     * Needs singleRequirement and its value to be non-null. A decimal value gets a
     * digits-and-separators filter and a NumberFormatWatcher limited to the configured fraction
     * length and range. An integer value gets a filter that allows only the grouping separator,
     * plus "-" when negatives are allowed, and a watcher with zero fraction digits.
     */
    private void setupNumberInput(EditText vField, String decSep, String grpSep) {
        TextWatcher watcher;

        if (singleRequirement.getValue().isDecimalValue()) {
            vField.setFilters(new InputFilter[]{new DigitsAndSeparatorsFilter()});

            watcher = new NumberFormatWatcher(vField, grpSep, decSep,
                    singleRequirement.getValue().getTypeNumFracLen(),
                    singleRequirement.getValue().getTypeNumMaxValue(),
                    singleRequirement.getValue().getTypeNumMinValue());
        } else {
            String inValue = singleRequirement.getValue().negativeValuesAllowed() ?  "-" + grpSep : grpSep;

            ConfigurableSeparatorsFilter filter = new ConfigurableSeparatorsFilter();
            filter.setSeparators(inValue);
            vField.setFilters(new InputFilter[]{filter});

            watcher = new NumberFormatWatcher(vField, grpSep, decSep, 0,
                    singleRequirement.getValue().getTypeNumMaxValue(),
                    singleRequirement.getValue().getTypeNumMinValue());
        }

        // This watcher is added before the field is filled, so it formats the initial text as
        // well.
        vField.addTextChangedListener(watcher);
    }

    /**
     * Writes the requirement's value into the field; a null value leaves the text unchanged. A
     * decimal value is printed as a float. When the locale separator is not a dot, the dot is
     * swapped for it and the fraction is padded with zeros: 2.5 with "," and a fraction length of
     * 2 gives "2,5" and then "2,50". A dot separator gets no padding.
     */
    private void fillNumberText(Requirement r, EditText vField, String decSep) {
        Requirement.Value value = r.getValue();
        String v;

        if (value != null) {
            if (value.isDecimalValue()) {
                v = String.valueOf((float) value.getDecimalValue());

                if (!TextUtils.isEmpty(v) && !v.contains(decSep) && !decSep.equalsIgnoreCase(".")) {
                    v = v.replaceAll("[.]", decSep);
                    int decSymbolIndex = v.indexOf(decSep);
                    int currentFracLen = v.substring(decSymbolIndex + 1).length();
                    int maxFracLen = value.getTypeNumFracLen();

                    // pad the fraction with zeros up to the configured length
                    if (currentFracLen < value.getTypeNumFracLen()) {
                        v = v + StringUtils.repeat("0", maxFracLen - currentFracLen);
                    }
                }
            } else {
                v = String.valueOf(value.getNumberValue());
            }

            vField.setText(v);
        }
    }

    /**
     * Moves the value up or down by the configured increment and clamps it to the bound in the
     * direction of the step: a current value of 9, a step of 2 and a maximum of 10 gives 11, which
     * becomes 10. Setting the new text fires the field's text watcher, which schedules the
     * acceleration check.
     */
    private void stepNumberValue(Requirement r, StepDirection sd, EditText vField, String decSep, View v) {
        if (r.getValue().isDecimalValue()) {
            double currentValue = r.getValue().getDecimalValue();
            double maxValue = r.getValue().getTypeNumMaxValue();
            double minValue = r.getValue().getTypeNumMinValue();
            double step = r.getValue().getTypeNumIncrement();

            // The sum is narrowed to float, so the stored value carries float precision, the same
            // as the text shown by setCurrentValueForStatusState().
            float newValue = (float) (sd == StepDirection.ADD ? currentValue + step : currentValue - step);

            if (!(newValue <= maxValue && newValue >= minValue)) {
                if (sd == StepDirection.ADD) {
                    r.getValue().setCurrentValue(maxValue);
                } else {
                    r.getValue().setCurrentValue(minValue);
                }
            } else {
                r.getValue().setCurrentValue(newValue);
            }

            setCurrentValueForStatusState(vField);
        } else {
            long currentValue = r.getValue().getNumberValue();
            long maxValue = (long) r.getValue().getTypeNumMaxValue();
            long minValue = (long) r.getValue().getTypeNumMinValue();
            long step = (long) r.getValue().getTypeNumIncrement();
            long newValue = sd == StepDirection.ADD ? currentValue + step : currentValue - step;

            if (newValue > maxValue || newValue < minValue) {
                if (sd == StepDirection.ADD) {
                    r.getValue().setCurrentValue(maxValue);
                } else {
                    r.getValue().setCurrentValue(minValue);
                }
            } else {
                r.getValue().setCurrentValue(newValue);
            }

            fillNumberText(r, vField, decSep);
        }
    }

    /**
     * Used as the tab strip's touch listener. Returning true consumes every touch, so the single
     * tab can never be reselected or scrolled.
     */
    private static boolean consumeTouch(View v, MotionEvent e) {
        return true;
    }

    /**
     * Without a registered listener, a click on the clickable area has no effect.
     */
    private void onClickableClicked(View v) {
        AccelerationListener l = listener;
        if (l != null) {
            l.onAccelerateRequested();
        }
    }

    private void onAccelerateButtonClicked(View v) {
        AccelerationListener l = listener;
        if (l != null) {
            l.onAccelerateRequested();
        }
    }

    private void onAttributeClicked(View v) {
        openAttributeDialog();
    }

    /**
     * Returns a new copy of the first acceleration on every call, or null when there are none.
     * Changes to the copy are not seen by the list.
     */
    private Requirement getSingleAccelerationAttr() {
        if (accelerations != null && !accelerations.isEmpty()) {
            return new Requirement(accelerations.get(0));
        }

        return null;
    }

    /**
     * Number input gets a longer pause so that several keystrokes are grouped; list and boolean
     * changes come from single taps.
     */
    private long getWaitTimeout() {
        if (attributeType == AttributeType.NUMBER) {
            return 1500L;
        } else {
            return 100L;
        }
    }

    /**
     * The layout must be inflated before findViews() and the setup calls use the child views. The
     * requirement list itself is not loaded here; applyAccelerations() does that later.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_accelerations_list, this, true);
        parseAccelerationsJson();
        findViews();
        setupLoadIndicator();
        setupTabs();
        setupAccelerateButton();
        resetDisplayState();
        setupClickableView();
    }

    /**
     * On null or empty text, or on a parse error (which is logged), accelerationsJson keeps its
     * previous value, so reload() does not clear old data when there is none to replace it.
     */
    private void parseAccelerationsJson() {
        String json = OrderProvider.getInstance().getOrderAccelerationsJson();
        if (json == null || json.isEmpty()) {
            return;
        }

        JsonParser p = new JsonParser();
        try {
            accelerationsJson = p.parse(json).getAsJsonArray();
        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
        }
    }

    /**
     * Copies saved values from the JSON into the requirements. For BOOLEAN, each element's "id"
     * selects the first cached requirement with that id and a non-null value, and "bool_value" is
     * stored there; a missing or null "bool_value" counts as false. For the other types, only the
     * first element is read, and its "num_value" goes into singleRequirement when the ids match.
     * Nothing happens without JSON or without singleRequirement.
     */
    private void applyOrderAccelerations() {
        JsonArray arr = accelerationsJson;
        if (arr == null || arr.size() <= 0 || singleRequirement == null) {
            return;
        }

        if (attributeType == AttributeType.BOOLEAN) {
            for (JsonElement jsonElement : arr) {
                if (jsonElement == null) {
                    continue;
                }

                JsonObject obj = jsonElement.getAsJsonObject();
                if (obj == null) {
                    continue;
                }

                try {
                    long id = obj.get("id").getAsLong();
                    JsonElement valueJson = obj.get("bool_value");
                    boolean value = valueJson != null && !valueJson.isJsonNull() && valueJson.getAsBoolean();

                    List<Requirement> requirements = RequirementsProvider.getInstance().getCachedRequirements(false);

                    if (requirements == null || requirements.isEmpty()) {
                        continue;
                    }

                    for (Requirement requirement : requirements) {
                        if (requirement == null) {
                            continue;
                        }

                        if (requirement.getId() == id) {
                            Requirement.Value reqValue = requirement.getValue();
                            if (reqValue != null) {
                                reqValue.setCurrentValue(value);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logException(e);
                }
            }
        } else {
            JsonElement tmp = arr.get(0);
            if (tmp == null) {
                return;
            }

            if (tmp.isJsonObject()) {
                JsonObject obj = tmp.getAsJsonObject();
                if (obj == null) {
                    return;
                }

                try {
                    long id = obj.get("id").getAsLong();
                    double value = obj.get("num_value").getAsDouble();

                    if (singleRequirement.getId() == id) {
                        Requirement.Value reqValue = singleRequirement.getValue();
                        if (reqValue != null) {
                            // Integer requirements receive the truncated value, so a stored 3.7
                            // becomes 3.
                            reqValue.setCurrentValue(reqValue.isDecimalValue() ? (Object) value : (Object) (long) value);
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * The list must be loaded before the copy is taken, because getSingleAccelerationAttr() reads
     * accelerations.
     */
    private void loadAccelerations() {
        accelerations = getAccelerationsList();
        singleRequirement = getSingleAccelerationAttr();
    }

    /**
     * Puts a copy of each non-null acceleration into the provider's cache, so later edits to
     * cached entries do not touch accelerations. If every entry is null, the cache is left as it
     * was.
     */
    private void saveRequirementsCopy() {
        if (accelerations == null || accelerations.isEmpty()) {
            return;
        }

        List<Requirement> copy = new ArrayList<>();
        for (Requirement r : accelerations) {
            if (r != null) {
                copy.add(new Requirement(r));
            }
        }

        if (!copy.isEmpty()) {
            RequirementsProvider.getInstance().replaceCache(copy);
        }
    }

    /**
     * Writes singleRequirement's current value into each cached requirement with the same id.
     * NUMBER also records the written number in lastAppliedValue for the duplicate check. NUM_LIST
     * passes the current value object through as it is. BOOLEAN is not handled here;
     * setAcceleration() writes those values directly.
     */
    private void applyValueToRequirements() {
        Requirement.Value value = singleRequirement.getValue();
        List<Requirement> list = RequirementsProvider.getInstance().getCachedRequirements(false);
        if (list == null || list.isEmpty() || value == null) {
            return;
        }

        for (Requirement r : list) {
            if (r == null) {
                continue;
            }

            if (r.getId() == singleRequirement.getId()) {
                if (attributeType == AttributeType.NUMBER) {
                    if (value.isDecimalValue()) {
                        double dValue = value.getDecimalValue();
                        r.getValue().setCurrentValue(dValue);
                        lastAppliedValue = dValue;
                    } else {
                        long lValue = value.getNumberValue();
                        r.getValue().setCurrentValue(lValue);
                        lastAppliedValue = lValue;
                    }
                } else if (attributeType == AttributeType.NUM_LIST) {
                    Object listValue = value.getCurrentValue();
                    r.getValue().setCurrentValue(listValue);
                }
            }
        }
    }

    private void resetDisplayState() {
        displayState = DisplayState.HIDDEN;
    }

    private void findViews() {
        attsContainer = findViewById(R.id.atts_container);
        accelerationsRecycler = findViewById(R.id.accelerations_recycler);
        costLoadProgress = findViewById(R.id.cost_load_progress);
        accelerationsTabs = findViewById(R.id.accelerations_tabs);
        accelerateButton = findViewById(R.id.accelerate_button);
        preliminaryCostStatus = findViewById(R.id.preliminary_cost_final_status);
        preliminaryCostValue = findViewById(R.id.preliminary_cost_value_text_view);
    }

    /**
     * Builds one decorative tab. consumeTouch() keeps the user from interacting with it, which is
     * why the accessibility lint warning is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTabs() {
        TabLayout.Tab tab = accelerationsTabs.newTab();
        accelerationsTabs.setOnTouchListener(OrderAccelerationListView::consumeTouch);
        tab.setText(R.string.acceleration_view_tab_title);
        accelerationsTabs.addTab(tab);
    }

    /**
     * Works as a single choice over the cached list. Each BOOL entry becomes true only when its
     * index equals position: with three BOOL entries and position 1, the values become false,
     * true, false. The position is an index into the same list given to the adapter, so null
     * entries keep their slots. Ignored while canAccelerate is false.
     */
    private void setAcceleration(int position) {
        if (!canAccelerate) {
            return;
        }

        List<Requirement> list = RequirementsProvider.getInstance().getCachedRequirements(false);
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Requirement r = list.get(i);
                if (r == null) {
                    continue;
                }

                Requirement.Value value = r.getValue();
                if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                    value.setCurrentValue(i == position);
                }
            }
        }

        // The adapter gets the updated list before startAcceleration() locks input, so the new
        // selection is drawn right away.
        accelerationsAdapter.setItems(list);
        accelerationsAdapter.notifyDataSetChanged();

        startAcceleration();
    }

    /**
     * Writes singleRequirement's value into the field. A value with a fraction is formatted with
     * decimalFormat, keeping as many fraction digits as the float has. A whole number uses
     * integerFormat. Integer requirements are printed with String.valueOf, without grouping. A
     * null value leaves the field unchanged.
     */
    private void setCurrentValueForStatusState(EditText vField) {
        Requirement.Value v = singleRequirement.getValue();
        if (v == null) {
            return;
        }

        String value;

        if (v.isDecimalValue()) {
            if (singleRequirement.getValue().isDecimalValue()) {
                float f = (float) v.getDecimalValue();
                String fString = String.valueOf(f);
                int fCount = NumberUtils.countDecimalPlaces(f);

                if (fCount > 0) {
                    decimalFormat.setMinimumFractionDigits(0);
                    DecimalFormatter formatter = new DecimalFormatter(decimalFormat, fCount);
                    value = formatter.formatKeepingScale(fString, f);
                } else {
                    value = integerFormat.format((int) f);
                }
            } else {
                v = singleRequirement.getValue();
                value = String.valueOf(v.getNumberValue());
            }
        } else {
            value = String.valueOf(v.getNumberValue());
        }

        vField.setText(value);
    }

    /**
     * Limits the field to half the screen width minus both step controls and four small margins.
     * With a 1080 px screen, 96 px controls and 8 px margins, that is 540 - 192 - 32 = 316 px.
     */
    private void setNumberFieldMaxWidth(EditText vField) {
        Context context = getContext();
        int controlSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
        int maxTextWidth = ScreenUtils.getScreenWidth() / 2 - controlSize * 2
                - (int) context.getResources().getDimension(R.dimen.small_margin) * 4;
        vField.setMaxWidth(maxTextWidth);
    }

    /**
     * Added after the field is first filled, so only later edits reach it.
     */
    private void setNumberFieldTextWatcher(EditText vField) {
        vField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each text change, including the text set by the step buttons.
                if (singleRequirement == null || singleRequirement.getValue() == null) {
                    return;
                }

                // Each change is parsed with the safe helpers and stored in singleRequirement. A
                // value outside [min, max] is still stored but does not schedule a check: with a
                // maximum of 10, typing 15 stores 15 and the cache keeps the previous number.
                String value = normalizeNumberText(s);

                if (singleRequirement.getValue().isDecimalValue()) {
                    singleRequirement.getValue().setCurrentValue(NumberUtils.parseDoubleSafe(value));
                } else {
                    singleRequirement.getValue().setCurrentValue(NumberUtils.parseLongSafe(value));
                }

                if (singleRequirement.getValue().isDecimalValue()) {
                    double valueDouble = singleRequirement.getValue().getDecimalValue();
                    double maxValueDouble = singleRequirement.getValue().getTypeNumMaxValue();
                    double minValueDouble = singleRequirement.getValue().getTypeNumMinValue();

                    if (!(valueDouble <= maxValueDouble && valueDouble >= minValueDouble)) {
                        return;
                    }
                } else {
                    long valueLong = singleRequirement.getValue().getNumberValue();
                    long maxValueLong = (long) singleRequirement.getValue().getTypeNumMaxValue();
                    long minValueLong = (long) singleRequirement.getValue().getTypeNumMinValue();

                    if (!(valueLong <= maxValueLong && valueLong >= minValueLong)) {
                        return;
                    }
                }

                scheduleAccelerationCheck();
            }
        });
    }

    private void setNumberFieldTouchHandlers(EditText vField) {
        vField.setOnClickListener(v -> focusAndSelectAll(vField, v));
        vField.setOnFocusChangeListener((v, hasFocus) ->
                selectAllOnFocusChange(vField, v, hasFocus));
    }

    /**
     * A null type builds nothing, so views from an earlier refresh stay in place.
     */
    private void setupAttributeView() {
        if (attributeType == null) {
            return;
        }

        switch (attributeType) {
            case BOOLEAN:
                setupBooleanList();
                break;
            case NUMBER:
                setupNumberView();
                break;
            case NUM_LIST:
                setupListView();
                break;
            default:
                return;
        }
    }

    /**
     * Hides the single-attribute container and shows every cached requirement in the recycler. A
     * new adapter is created on each refresh, and picking an item calls setAcceleration() with its
     * position.
     */
    private void setupBooleanList() {
        attsContainer.setVisibility(GONE);
        Context context = getContext();
        RecyclerView.LayoutManager lm = new LinearLayoutManager(context);
        accelerationsRecycler.setLayoutManager(lm);

        accelerationsAdapter = new AttributeListAdapter(context);
        accelerationsAdapter.setOnItemSelectedListener(this::setAcceleration);

        List<Requirement> list = RequirementsProvider.getInstance().getCachedRequirements(false);
        accelerationsAdapter.setItems(list);
        accelerationsAdapter.notifyDataSetChanged();
        accelerationsRecycler.setAdapter(accelerationsAdapter);
        accelerationsRecycler.setVisibility(VISIBLE);
    }

    /**
     * Puts a fresh numeric editor in the container and keeps references to its children, which
     * setCanAccelerate() later enables and disables. Without singleRequirement the container is
     * hidden and no editor is created.
     */
    private void setupNumberView() {
        Requirement r = singleRequirement;
        int vis = GONE;
        if (r != null) {
            accelerationsRecycler.setVisibility(GONE);

            Context context = getContext();
            View numberInput = new AttributeNumber(context);
            replaceViewInGroup(attsContainer, numberInput);

            attrNameView = numberInput.findViewById(R.id.attr_name);
            valueMinusView = numberInput.findViewById(R.id.value_minus);
            numberValueField = numberInput.findViewById(R.id.number_value);
            valuePlusView = numberInput.findViewById(R.id.value_plus);
            bindNumberView();
            vis = VISIBLE;
        }

        attsContainer.setVisibility(vis);
    }

    /**
     * The order matters: the formatting watcher is added, then the current value is written, and
     * only then is the check watcher added, so filling the field does not schedule an
     * acceleration. The name is set before the null checks, so it can show even when the other
     * children are missing.
     */
    private void bindNumberView() {
        if (attrNameView != null) {
            attrNameView.setText(singleRequirement.getName());
        }

        if (valueMinusView == null || numberValueField == null || valuePlusView == null
                || singleRequirement == null) {
            return;
        }

        String decStr = NumberUtils.getDecimalSeparatorString();
        String grpStr = NumberUtils.getGroupingSeparatorString();

        bindStepButton(valueMinusView, numberValueField, StepDirection.SUB,
                singleRequirement, decStr);
        bindStepButton(valuePlusView, numberValueField, StepDirection.ADD,
                singleRequirement, decStr);
        setNumberFieldTouchHandlers(numberValueField);
        setNumberFieldMaxWidth(numberValueField);
        setupNumberInput(numberValueField, decStr, grpStr);
        setCurrentValueForStatusState(numberValueField);
        setNumberFieldTextWatcher(numberValueField);
    }

    /**
     * Shows the attribute's name and formatted value in a row; a tap opens RequirementDialog. The
     * copy from getSingleAccelerationAttr() serves only to check that an acceleration exists,
     * while the text comes from singleRequirement.
     */
    private void setupListView() {
        Requirement accelerationAttr = getSingleAccelerationAttr();
        int vis = GONE;
        if (accelerationAttr != null) {
            accelerationsRecycler.setVisibility(GONE);

            AttributeList attrList = new AttributeList(getContext());
            attrNameView = attrList.findViewById(R.id.attr_name);
            attrValueView = attrList.findViewById(R.id.attr_value);
            replaceViewInGroup(attsContainer, attrList);
            updateAttributeText();
            attrList.setOnClickListener(this::onAttributeClicked);

            vis = VISIBLE;
        }

        attsContainer.setVisibility(vis);
    }

    /**
     * Needs an AppCompatActivity context for the fragment manager, an existing requirement and
     * unlocked input. Any pending check is cancelled so it cannot fire while the dialog is open.
     * The dialog receives singleRequirement itself, and the choice comes back through
     * onRequirementSelected().
     */
    private void openAttributeDialog() {
        if (getContext() instanceof AppCompatActivity && singleRequirement != null && canAccelerate) {
            cancelScheduledCheck();

            AppCompatActivity activity = (AppCompatActivity) getContext();
            RequirementDialog dialog = new RequirementDialog();
            dialog.setRequirement(singleRequirement);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Updates the name and value labels of the list editor; it does nothing when the value view or
     * the value is missing.
     */
    private void updateAttributeText() {
        if (singleRequirement == null) {
            return;
        }

        if (attrNameView != null) {
            attrNameView.setText(singleRequirement.getName());
        }

        if (attrValueView == null) {
            return;
        }

        Requirement.Value value = singleRequirement.getValue();
        if (value == null) {
            return;
        }

        // A decimal value of 0 falls back to the integer value: a decimal 0 with an integer 5
        // gives 5.0, which counts as whole and is shown through integerFormat.
        double dValue = value.getDecimalValue() != 0 ? value.getDecimalValue() : value.getNumberValue();
        int dValueAsInt = (int) dValue;
        boolean dValueIsNumber = dValue - dValueAsInt == 0;
        if (dValueIsNumber) {
            attrValueView.setText(integerFormat.format(dValueAsInt));
        } else {
            String dValueFString = String.valueOf(dValue);

            if (!dValueFString.isEmpty()) {
                int scale = NumberUtils.countDecimalPlaces((float) dValue);
                DecimalFormatter formatter = new DecimalFormatter(decimalFormat, scale);
                attrValueView.setText(formatter.formatKeepingScale(dValueFString, dValue));
            }
        }
    }

    /**
     * Rebuilds the editor on every call and needs applyAccelerations() to have set attributeType
     * and singleRequirement first. Without a preliminary cost, the spinner and both cost labels
     * are hidden.
     */
    public void refreshState() {
        setupAttributeView();

        if (OrderProvider.getInstance().isPreliminaryCostAvailable()) {
            updatePreliminaryCost();
        } else {
            preliminaryCostStatus.setVisibility(View.INVISIBLE);
            preliminaryCostValue.setVisibility(View.INVISIBLE);
            costLoadProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Detaches the given view from its current parent, if any, and adds it to the specified
     * {@link ViewGroup} in place of the group's current children, then refreshes the group's layout.
     *
     * @param viewGroup the group that receives the view
     * @param newView   the view to move into the group
     */
    protected void replaceViewInGroup(ViewGroup viewGroup, View newView) {
        // A view that still has a parent cannot be added to another ViewGroup, so it is removed
        // from its old parent first.
        ViewParent currentParent = newView.getParent();
        if (currentParent instanceof ViewGroup) {
            ((ViewGroup) currentParent).removeView(newView);
        }

        viewGroup.removeAllViews();
        viewGroup.addView(newView);
        viewGroup.requestLayout();
        viewGroup.invalidate();
    }

    /**
     * Shows the cost labels again in place of the spinner and reports the failure. canAccelerate
     * is not changed here; input stays as it was until updatePreliminaryCost() or
     * setCanAccelerate() runs.
     */
    public void showError(Throwable throwable) {
        costLoadProgress.setVisibility(View.INVISIBLE);
        preliminaryCostStatus.setVisibility(View.VISIBLE);
        preliminaryCostValue.setVisibility(View.VISIBLE);

        Logger.getInstance().logException(throwable);

        Toast.makeText(getContext(), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only a requirement equal to singleRequirement is handled. position must be a valid index
     * into its numeric list values. The chosen number is stored as a double, the label is redrawn,
     * and a check is scheduled, which for NUM_LIST waits 100 ms.
     */
    @Override
    public void onRequirementSelected(Requirement r, int position) {
        if (r == null || !r.equals(singleRequirement)) {
            return;
        }

        Requirement.Value value = singleRequirement.getValue();
        List<Double> listValues = r.getValue().getTypeNumListValues();
        if (listValues == null || listValues.isEmpty()) {
            return;
        }

        value.setCurrentValue(listValues.get(position).doubleValue());
        updateAttributeText();
        scheduleAccelerationCheck();
    }

    /**
     * Runs once per load, and the order matters: the copy and cache need the loaded list, the type
     * needs the list, and applyOrderAccelerations() needs both the type and singleRequirement.
     * refreshState() has to be called afterwards to show the result.
     */
    public void applyAccelerations() {
        if (!accelerationsLoaded) {
            accelerationsLoaded = true;
            loadAccelerations();
            saveRequirementsCopy();
            resolveAttributeType();
            applyOrderAccelerations();
        }
    }

    /**
     * Parses the JSON again and runs the loading steps again; the views are not rebuilt until
     * refreshState() is called.
     */
    public void reload() {
        accelerationsLoaded = false;
        parseAccelerationsJson();

        applyAccelerations();
    }

    /**
     * Hides the spinner and, when a preliminary cost exists, fills both labels. A positive sum
     * gets a "≈" prefix until the order is finished and an empty prefix after that; a sum of zero
     * gets a single space. The amount uses the provider's format string and the app locale. Input
     * is always unlocked at the end.
     */
    public void updatePreliminaryCost() {
        costLoadProgress.setVisibility(View.INVISIBLE);

        if (OrderProvider.getInstance().isPreliminaryCostAvailable()) {
            preliminaryCostStatus.setText(null);
            preliminaryCostValue.setText(null);

            preliminaryCostStatus.setVisibility(View.VISIBLE);
            preliminaryCostValue.setVisibility(View.VISIBLE);

            OrderProvider orderProvider = OrderProvider.getInstance();
            PaymentProvider paymentProvider = PaymentProvider.getInstance();

            boolean isFinalCost = paymentProvider.getCost().getSum() > 0;
            if (isFinalCost) {
                boolean isOrderFinished = orderProvider.isOrderFinished();
                String finalStatusText = isOrderFinished ? "" : "≈";
                preliminaryCostStatus.setText(finalStatusText);
            } else {
                preliminaryCostStatus.setText(" ");
            }

            preliminaryCostValue.setText(String.format(LocaleProvider.getInstance().getLocale(),
                    paymentProvider.getCostFormat(), paymentProvider.getCost().getSum()));
        }

        setCanAccelerate(true);
    }

    public boolean isListenOrderStateUpdate() {
        return listenOrderStateUpdate;
    }

    public boolean isAccelerationInProgress() {
        return accelerationInProgress;
    }

    public void clearAccelerationInProgress() {
        this.accelerationInProgress = false;
    }

    /**
     * The order's getPassengers() value is used as a crew type id when it is positive. If there is
     * no order, the id is not positive or no crew type matches, the default crew type is used.
     */
    public List<Requirement> getAccelerationsList() {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        int crewTypeId = 0;
        CrewType crewType = null;
        if (order != null) {
            crewTypeId = order.getPassengers();

            if (crewTypeId > 0) {
                crewType = CrewTypesProvider.getInstance().getCrewTypeById(crewTypeId);
            }
        }

        if (crewType == null) {
            crewType = CrewTypesProvider.getInstance().getDefaultCrewType();
        }

        return RequirementsProvider.getInstance().getStoredRequirements(crewType);
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    public enum DisplayState {
        VISIBLE, HIDDEN;
    }

    /**
     * Hides the keyboard only if a numeric editor was created.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (numberValueField != null) {
            hideKeyboard(numberValueField);
        }

        super.onDetachedFromWindow();
    }

    /**
     * onAccelerateRequested() is sent when the button or the clickable area is tapped.
     * onAccelerationStarted() is sent from startAcceleration() after an edit has been applied.
     */
    public interface AccelerationListener {
        void onAccelerateRequested();

        void onAccelerationStarted();
    }

    public enum AttributeType {
        BOOLEAN,
        NUMBER,
        NUM_LIST
    }

    public interface DialogCloseListener {
        void doAfterClose();
    }

    /**
     * Sets the listener which is notified when an acceleration is requested or started. Only one
     * listener per {@link OrderAccelerationListView} object is supported.
     *
     * @param listener registered listener
     */
    public void setAccelerationCompletedListener(AccelerationListener listener) {
        this.listener = listener;
    }

    /**
     * Also enables or disables the numeric editor's field and step buttons when they exist; the
     * list dialog and the boolean list check the flag itself.
     */
    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        if (numberValueField != null) {
            numberValueField.setEnabled(canAccelerate);
        }

        if (valueMinusView != null) {
            valueMinusView.setEnabled(canAccelerate);
            valueMinusView.setClickable(canAccelerate);
        }

        if (valuePlusView != null) {
            valuePlusView.setEnabled(canAccelerate);
            valuePlusView.setClickable(canAccelerate);
        }
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setListenOrderStateUpdate(boolean listenOrderStateUpdate) {
        this.listenOrderStateUpdate = listenOrderStateUpdate;
    }
}
