/*
 * Binds a list of Requirement entries to a RecyclerView, building one of four custom attribute
 * views per value type: a checkbox for BOOL, a stepper with minus and plus buttons around an
 * editable number for NUM, a value with an arrow for NUM_LIST and ENUM, and a text field for STR.
 * A row's view type is the ordinal of its value type, which createRequirementHolder maps back to
 * choose the view, and RequirementViewHolder uses it to look up only that type's child views.
 * Edits made in a row write straight into the shared Requirement object and the requirements list.
 * The display mode set through setDisplayMode decides behaviour: only PARAMS allows editing, while
 * STATUS and HISTORY show values read-only with trimmed margins and padding.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.util.DecimalFormatFactory;
import ru.zenrenix.taxophone.util.DecimalFormatter;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.util.StringUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;
import ru.zenrenix.taxophone.view.view.base.ConfigurableSeparatorsFilter;
import ru.zenrenix.taxophone.view.view.base.DigitsAndSeparatorsFilter;
import ru.zenrenix.taxophone.view.view.base.NumberFormatWatcher;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeCheckbox;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeList;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeNumber;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeText;

public class RequirementsAdapter3 extends SelectableAdapter {

    /**
     * PARAMS is the only editable mode; STATUS and HISTORY count as read-only in isReadOnlyMode.
     */
    public enum RequirementsMode{PARAMS, STATUS, HISTORY}
    /**
     * Direction of a stepper press; ADD moves toward the maximum and SUB toward the minimum, and
     * each also picks the bound used when a step overshoots.
     */
    public enum StepDirection{ADD, SUB}

    /**
     * Held by reference, not copied; bound rows write edited values back into it with set, and
     * while it is null the adapter shows no rows.
     */
    private List<Requirement> requirements;

    /**
     * Null until setDisplayMode is called; a null mode is neither PARAMS nor read-only, so fields
     * are disabled but margins and padding are kept.
     */
    private RequirementsMode mode;
    /**
     * Used to build the attribute views and to read dimension and integer resources; getValueColor
     * takes its colours from the application context instead.
     */
    private final Context context;

    /**
     * Shared by all rows; showNumberValue sets decimalFormat's minimum fraction digits before use,
     * so that setting stays for later rows.
     */
    private final DecimalFormat integerFormat = DecimalFormatFactory.createIntegerFormat();
    private final DecimalFormat decimalFormat = DecimalFormatFactory.createDecimalFormat();

    /**
     * Only the child views matching its value type are looked up, so fields for other types stay
     * null and each bind path depends on the type that created the holder.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {

        private View root;

        private TextView nameView;

        private ImageView checkboxView;

        private View minusButton;
        private EditText numberEdit;
        private View plusButton;

        private TextView enumView;
        private ImageView arrowView;

        private EditText textEdit;

        /**
         * type is a ValueType ordinal as returned by getItemViewType; any other value leaves every
         * type-specific field null.
         */
        RequirementViewHolder(View view, int type) {
            super(view);

            root = view.findViewById(R.id.root);
            nameView = view.findViewById(R.id.attr_name);

            if(type == Requirement.ValueType.BOOL.ordinal()) {
                checkboxView = view.findViewById(R.id.image_view);
            } else if(type == Requirement.ValueType.NUM.ordinal()) {
                minusButton = view.findViewById(R.id.value_minus);
                numberEdit = view.findViewById(R.id.number_value);
                plusButton = view.findViewById(R.id.value_plus);
            } else if(type == Requirement.ValueType.NUM_LIST.ordinal() || type == Requirement.ValueType.ENUM.ordinal()) {
                enumView = view.findViewById(R.id.attr_value);
                arrowView = view.findViewById(R.id.layout_attr_arrow);
            } else if(type == Requirement.ValueType.STR.ordinal()) {
                textEdit = view.findViewById(R.id.attr_text);
            }
        }

        /**
         * PARAMS shows the plain checked icon; any other mode tints it with the disabled colour.
         */
        private Drawable getCheckedDrawable() {
            if(mode == RequirementsMode.PARAMS) {
                return DrawableUtils.getDrawable(R.drawable.ic_checkbox_checked);
            } else {
                return DrawableUtils.getTintedDrawable(R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
            }
        }

        /**
         * Removes all whitespace and the locale's grouping separator, and turns the locale's decimal
         * separator and any comma into a dot. A trailing dot is dropped only when
         * other characters precede it. Example: "1 234," becomes "1234." and then "1234". A lone
         * "." is kept as is.
         */
        private String normalizeInput(Editable editable) {
            String value = editable.toString().trim().replaceAll("[\\s]", "")
                    .replace(NumberUtils.getGroupingSeparatorString(), "")
                    .replace(NumberUtils.getDecimalSeparatorString(), ".")
                    .replaceAll("[,]", ".");
            if (value.length() > 1 && value.endsWith(".") || value.endsWith(",")) {
                value = value.substring(0, value.length() - 1);
            }

            return value;
        }

        /**
         * Does nothing when any argument or the value is null, leaving the button without a
         * listener; the listener captures this requirement, so each press steps the value it holds
         * at click time.
         */
        private void setupStepButton(View stepButton, EditText editText, StepDirection direction, Requirement requirement, String decimalSeparator) {
            if(stepButton == null || editText == null || direction == null || requirement == null || requirement.getValue() == null) {
                return;
            }

            stepButton.setOnClickListener(v -> stepValue(requirement, direction, editText, decimalSeparator, v));
        }

        /**
         * Caps the field at half the screen width minus two stepper buttons and four small
         * margins. For example, a 1080 px screen with 96 px buttons and 16 px margins gives 540 -
         * 192 - 64 = 284 px.
         */
        private void limitMaxWidth(EditText editText) {
            final int buttonSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            editText.setMaxWidth(ScreenUtils.getScreenWidth() / 2 - buttonSize * 2 - (int) context.getResources().getDimension(R.dimen.small_margin) * 4);
        }

        /**
         * Clearing focus before requesting it makes the focus listener fire again even when the
         * field already had focus, and selectAll then selects the whole value so a tap replaces
         * it.
         */
        private void focusAndSelectAll(EditText editText, View v) {
            if (editText.getText() != null) {
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        }

        private void selectAllOnFocus(final EditText editText, View view, boolean hasFocus) {
            if (hasFocus && editText.getText() != null) {
                editText.selectAll();
            }
        }

        /**
         * Waits for the first layout pass so line counts are known, then removes itself so it runs
         * once. If the text needs more than linesCount lines it is cut near the end of line
         * linesCount, trimmed, given an ellipsis and fixed at linesCount lines; otherwise the view
         * is fixed at its actual line count.
         */
        private void ellipsizeToLines(final TextView view, final int linesCount)
        {
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int lines = linesCount;
                        if (view.getLineCount() > linesCount)
                        {
                            int lineEndIndex = view.getLayout().getLineEnd(lines - 1);
                            String text = view.getText().subSequence(0, lineEndIndex-lines).toString().trim() + "\u2026";
                            view.setText(text);
                        }
                        else
                        {
                            lines = view.getLineCount();
                        }

                        view.setLines(lines);
                    }
                });
        }

        /**
         * Checked uses the mode-dependent drawable; unchecked uses the unchecked icon tinted with
         * the accent colour in every mode.
         */
        private void updateCheckboxImage(Requirement requirement) {
            final Drawable dw = requirement.getValue().getBooleanValue() ? getCheckedDrawable() : DrawableUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            checkboxView.setImageDrawable(dw);
        }

        /**
         * Flips the value in place and writes the same object back at position; the name colour is
         * refreshed because getValueColor dims unchecked booleans in PARAMS mode.
         */
        private void toggleBoolean(Requirement requirement, int position, View view) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (requirements != null) {
                requirements.set(position, requirement);
            }
            final Drawable dw = requirement.getValue().getBooleanValue() ? getCheckedDrawable() : DrawableUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);

            checkboxView.setImageDrawable(dw);

            if (nameView.getCurrentTextColor() != getValueColor(requirement))
                nameView.setTextColor(getValueColor(requirement));
        }

        /**
         * Each edit is normalized, parsed with the NumberUtils parse helpers as a double or a long
         * depending on the value's kind, and stored at position. The name and number colours are
         * set only when they differ from the current ones.
         */
        private void bindNumberWatcher(final Requirement requirement, final int position, final EditText editTextValue) {
            editTextValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (requirements != null) {
                        String value = normalizeInput(s);

                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils.parseDoubleSafe(value));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils.parseLongSafe(value));
                        }

                        requirements.set(position, requirement);

                        if (nameView.getCurrentTextColor() != getValueColor(requirement))
                            nameView.setTextColor(getValueColor(requirement));

                        if (editTextValue.getCurrentTextColor() != getValueColor(requirement))
                            editTextValue.setTextColor(getValueColor(requirement));
                    }
                }
            });
        }

        /**
         * Decimal values go through float, so the shown digits follow float precision. A value
         * with fraction digits is passed with its decimal-place count to
         * DecimalFormatter.formatKeepingScale; one counted as having none is truncated to int and
         * printed with integerFormat. Non-decimal values print the raw long.
         */
        private void showNumberValue(Requirement requirement, EditText editTextValue) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                String stringValue;

                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        stringValue = String.valueOf((float)value.getDecimalValue());

                        int decPlaces = NumberUtils.countDecimalPlaces((float)value.getDecimalValue());
                        if (decPlaces > 0) {
                            decimalFormat.setMinimumFractionDigits(0);
                            stringValue = new DecimalFormatter(decimalFormat, decPlaces).formatKeepingScale(stringValue, (float)value.getDecimalValue());
                        } else {
                            stringValue = integerFormat.format((int)(float)value.getDecimalValue());
                        }
                    } else {
                        stringValue = String.valueOf(requirement.getValue().getNumberValue());
                    }
                } else {
                    stringValue = String.valueOf(value.getNumberValue());
                }

                editTextValue.setText(stringValue);
            }
        }

        /**
         * Stores the trimmed text on every change, so the stored value drops leading and trailing
         * spaces the field still shows. The name colour is refreshed even while the list is null.
         */
        private void bindStringWatcher(Requirement requirement, EditText textEdit, int position) {
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (requirements != null) {
                        String value = s.toString().trim();
                        requirement.getValue().setCurrentValue(value);
                        requirements.set(position, requirement);
                    }
                    if (nameView.getCurrentTextColor() != getValueColor(requirement))
                        nameView.setTextColor(getValueColor(requirement));

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        /**
         * Used after integer steps; a non-decimal value is shown as its long. For a decimal value,
         * when the locale separator is not a dot, the dot in the float string is swapped for it
         * and zeros may be appended when the fraction part is shorter than getTypeNumFracLen.
         */
        private void formatDecimalText(Requirement requirement, EditText editText, String decimalSeparator) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    String tempDecimalStr = String.valueOf((float)value.getDecimalValue());
                    if (!TextUtils.isEmpty(tempDecimalStr) && !tempDecimalStr.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                        tempDecimalStr = tempDecimalStr.replaceAll("[.]", decimalSeparator);

                        int i = tempDecimalStr.indexOf(decimalSeparator);
                        String afterDotValue = tempDecimalStr.substring(i + 1);
                        int afterDotLength = afterDotValue.length();
                        int neededLength = value.getTypeNumFracLen();
                        if (afterDotLength < neededLength) {
                            tempDecimalStr = tempDecimalStr + StringUtils.repeat("0", neededLength - i);
                        }
                    }
                    editText.setText(tempDecimalStr);
                } else {
                    editText.setText(String.valueOf(value.getNumberValue()));
                }
            }
        }

        /**
         * Decimal values accept digits and separators and get a watcher limited to
         * getTypeNumFracLen fraction digits; integer values accept the grouping separator, plus a
         * minus sign only when negatives are allowed, and get a watcher with zero fraction digits.
         * Both watchers get the value's max and min. setFilters replaces earlier filters, but the
         * watcher is added alongside any already attached.
         */
        private void setupNumberFilters(Requirement requirement, EditText editTextValue, String decimalSeparator, String thousandsSeparator) {

            NumberFormatWatcher numFormatWatcher;

            if (requirement.getValue().isDecimalValue()) {
                editTextValue.setFilters(new InputFilter[] {new DigitsAndSeparatorsFilter()});

                numFormatWatcher = new NumberFormatWatcher(editTextValue,
                        thousandsSeparator, decimalSeparator,
                        requirement.getValue().getTypeNumFracLen(),
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            } else {
                String separatorsSet = requirement.getValue().negativeValuesAllowed() ? "-"+thousandsSeparator : thousandsSeparator;
                ConfigurableSeparatorsFilter separatorsFilter = new ConfigurableSeparatorsFilter();
                separatorsFilter.setSeparators(separatorsSet);
                editTextValue.setFilters(new InputFilter[] {separatorsFilter});

                numFormatWatcher = new NumberFormatWatcher(editTextValue,
                        thousandsSeparator, decimalSeparator,
                        0,
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            }

            editTextValue.addTextChangedListener(numFormatWatcher);
        }

        /**
         * Text is set only when non-empty, so an empty value leaves the field as created. The
         * watcher is added after setText so the initial value is not written back as an edit, and
         * length is capped at getTypeStrMaxLen.
         */
        private void bindStringValue(final Requirement requirement, final TextView nameTextView, EditText editTextString, int position) {
            if (requirement == null || requirement.getValue() == null || editTextString == null) {
                return;
            }

            nameTextView.setTextColor(getValueColor(requirement));

            final String stringValue = requirement.getValue().getStringValue();

            if (!TextUtils.isEmpty(stringValue)) {
                editTextString.setText(stringValue);
            }

            bindStringWatcher(requirement, editTextString, position);

            editTextString.setEnabled(mode == RequirementsMode.PARAMS);
            editTextString.setFilters(new InputFilter[] {new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});

            if (isReadOnlyMode()) {
                clearRightMargin(editTextString);
                clearTextPaddingRight(editTextString);
            }
        }

        /**
         * Decimal steps run in float and are clamped: a result strictly inside min and max is
         * kept, otherwise the value becomes max when adding or min when subtracting. Example: 1.5
         * plus increment 0.5 with max 2 gives 2.0, not below max, so 2 is stored. Integer steps
         * keep results within inclusive bounds, so 9 + 5 with max 10 stores 10. The new text then
         * fires the attached watchers.
         */
        private void stepValue(Requirement requirement, StepDirection direction, EditText editTextValue, String decimalSeparator, View v){
            if (requirement.getValue().isDecimalValue()) {
                final double value = requirement.getValue().getDecimalValue();
                final double maxVal = requirement.getValue().getTypeNumMaxValue();
                final double minVal = requirement.getValue().getTypeNumMinValue();
                final double inc = requirement.getValue().getTypeNumIncrement();

                float newValue = (float) ( (direction == StepDirection.ADD) ? (value + inc) : (value - inc) );
                requirement.getValue().setCurrentValue( (newValue < maxVal && newValue > minVal) ? (Number) newValue :
                                                        (Number) ((direction == StepDirection.ADD) ? maxVal : minVal) );

                showNumberValue(requirement, editTextValue);
            } else {
                final long value = requirement.getValue().getNumberValue();
                final long maxVal = (long) requirement.getValue().getTypeNumMaxValue();
                final long minVal = (long) requirement.getValue().getTypeNumMinValue();
                final long inc = (long) requirement.getValue().getTypeNumIncrement();

                long newValue = (direction == StepDirection.ADD) ? (value + inc) : (value - inc);

                requirement.getValue().setCurrentValue( (newValue <= maxVal && newValue >= minVal) ? newValue :
                        ((direction == StepDirection.ADD) ? maxVal : minVal) );

                formatDecimalText(requirement, editTextValue, decimalSeparator);
            }
        }

        /**
         * A tap reselects the whole value and so does gaining focus, so typing replaces the
         * current number.
         */
        private void setupFieldClicks(EditText number) {
            number.setOnClickListener(v -> focusAndSelectAll(number, v));
            number.setOnFocusChangeListener((view, hasFocus) -> selectAllOnFocus(number, view, hasFocus));
        }

        /**
         * NUM_LIST prints through the shared formats, with fraction digits only when the value is
         * not whole, so 4.0 goes through integerFormat; ENUM shows its string, or a dash when it
         * is empty. The arrow is visible only in PARAMS mode.
         */
        private void bindEnumValue(Requirement requirement) {
            if (requirement == null || requirement.getValue() == null) {
                return;
            }

            enumView.setTextColor(getValueColor(requirement));

            Requirement.Value value = requirement.getValue();
            if (value != null) {
                Requirement.ValueType valueType = value.getValueType();
                if (valueType == Requirement.ValueType.NUM_LIST) {
                    if (value.getDecimalValue() - (int)value.getDecimalValue() != 0) {
                        String stringValue = String.valueOf(value.getDecimalValue());
                        if (!TextUtils.isEmpty(stringValue)) {
                            int decPlaces = NumberUtils.countDecimalPlaces((float)value.getDecimalValue());
                            final DecimalFormatter formatter = new DecimalFormatter(decimalFormat, decPlaces);
                            enumView.setText(formatter.formatKeepingScale(stringValue, value.getDecimalValue()));
                        }
                    } else {
                        enumView.setText(integerFormat.format((int)value.getDecimalValue()));
                    }
                } else if (valueType == Requirement.ValueType.ENUM) {
                    String stringValue = value.getStringValue();
                    if (TextUtils.isEmpty(stringValue)) {
                        stringValue = "-";
                    }
                    enumView.setText(stringValue);
                }

                arrowView.setVisibility(mode == RequirementsMode.PARAMS ? View.VISIBLE : View.GONE);
            }

            if (isReadOnlyMode()) {
                clearRightMargin(enumView);
                clearTextPaddingRight(enumView);
            }
        }

        /**
         * A missing value or current value hides the checkbox but keeps its space; otherwise the
         * image is set and, in PARAMS mode only, a click toggles it.
         */
        private void bindBoolean(Requirement requirement, int position) {
            if (checkboxView != null) {
                if (requirement.getValue() == null || requirement.getValue().getCurrentValue() == null) {
                    checkboxView.setVisibility(View.INVISIBLE);
                } else {
                    updateCheckboxImage(requirement);

                    setCheckboxClick(requirement, position);
                }
            }
        }

        /**
         * In PARAMS mode an unchecked boolean or an empty non-null string uses the default
         * attribute colour; every other non-null requirement, in any mode, uses the primary text
         * colour, and a null requirement falls back to the default colour.
         */
        private int getValueColor(Requirement requirement) {
            Context context = TaxophoneApplication.getAppContext();
            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                Requirement.ValueType valueType = value.getValueType();

                if (mode == RequirementsMode.PARAMS && ((valueType == Requirement.ValueType.BOOL && !value.getBooleanValue()) ||
                        (valueType == Requirement.ValueType.STR && value.getStringValue() != null && value.getStringValue().isEmpty())))

                    return ContextCompat.getColor(context, R.color.attrs_default_text_color);
                    else
                        return ContextCompat.getColor(context, R.color.primary_text_color);
                }

            return ContextCompat.getColor(context, R.color.attrs_default_text_color);
        }

        private void setCheckboxClick(Requirement requirement, int position) {
            if (mode == RequirementsMode.PARAMS) {
                checkboxView.setOnClickListener(v -> toggleBoolean(requirement, position, v));
            }
        }

        /**
         * Needs all three stepper views, which exist only in NUM holders. Filters and the format
         * watcher go on before showNumberValue so that watcher also sees the initial text, while
         * bindNumberWatcher comes after it so the first setText is not written back into the
         * requirement.
         */
        private void bindNumber(Requirement requirement, int position) {
            if (minusButton == null ||
                numberEdit == null || plusButton == null) {

                return;
            }

            numberEdit.setTextColor(getValueColor(requirement));

            if (requirement.getValue() != null) {
                final String decimalSeparator = NumberUtils.getDecimalSeparatorString();
                final String thousandsSeparator = NumberUtils.getGroupingSeparatorString();

                if (mode == RequirementsMode.PARAMS) {
                    setupStepButton(minusButton, numberEdit, StepDirection.SUB, requirement, decimalSeparator);
                } else {
                    minusButton.setVisibility(View.GONE);
                }

                if (mode == RequirementsMode.PARAMS) {
                    setupStepButton(plusButton, numberEdit, StepDirection.ADD, requirement, decimalSeparator);
                } else {
                    plusButton.setVisibility(View.GONE);
                }

                setupFieldClicks(numberEdit);

                limitMaxWidth(numberEdit);

                setupNumberFilters(requirement, numberEdit, decimalSeparator, thousandsSeparator);

                showNumberValue(requirement, numberEdit);

                bindNumberWatcher(requirement, position, numberEdit);

                numberEdit.setEnabled(mode == RequirementsMode.PARAMS);

                // Read-only rows right-align the number and drop the right margin and padding,
                // since the stepper buttons are hidden there.
                if (isReadOnlyMode()) {
                    alignTextEnd(numberEdit);
                    clearRightMargin(numberEdit);
                    clearTextPaddingRight(numberEdit);
                }
            }
        }

        /**
         * The name is coloured and set before the ellipsis step, which measures it after layout.
         * Dispatch follows the value type, which matches the type this holder was built for
         * because view types are value type ordinals; list and enum rows get a row click only in
         * PARAMS mode.
         */
        void bind(final Requirement requirement, final int position) {
            nameView.setTextColor(getValueColor(requirement));
            nameView.setText(requirement.getName());

            final int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            ellipsizeToLines(nameView, maxLines);

            switch (requirement.getValue().getValueType()) {
                case BOOL:
                    bindBoolean(requirement, position);
                    break;

                case NUM:
                    bindNumber(requirement, position);
                    break;

                case NUM_LIST:
                case ENUM:
                    if (mode == RequirementsMode.PARAMS) {
                        bindClickListener(root, position);
                    }
                    bindEnumValue(requirement);
                    break;

                case STR:
                    bindStringValue(requirement, nameView, textEdit, position);
                    break;
            }
        }
    }

    /**
     * requirements and mode start unset and come from setRequirements and setDisplayMode.
     */
    public RequirementsAdapter3(Context context) {
        super();
        this.context = context;
    }

    /**
     * Casts the layout params to MarginLayoutParams, so the field's parent has to give it
     * margin-capable params; requesting layout lets the field take the freed space.
     */
    private void clearRightMargin(View field) {
        if (field !=null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) field.getLayoutParams();
            layoutParams.rightMargin = 0;
            field.setLayoutParams(layoutParams);
            field.requestLayout();
        }
    }

    private void alignTextEnd(EditText editText) {
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }
    }

    /**
     * Views that are not TextViews are left unchanged; the other padding sides are kept.
     */
    private void clearTextPaddingRight(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }
    }

    private boolean isReadOnlyMode() {
        return mode == RequirementsMode.STATUS || mode == RequirementsMode.HISTORY;
    }

    /**
     * A null list gives 0 rows, so no view type or bind call happens before setRequirements.
     */
    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    /**
     * Returns the value type's ordinal, which createRequirementHolder turns back into a type; -1
     * for a null entry has no mapping, so creating a holder for it throws.
     */
    @Override
    public int getItemViewType(int position){
        if (requirements != null) {
            final Requirement attribute = requirements.get(position);
            if (attribute != null) {
                return attribute.getValue().getValueType().ordinal();
            }
        }

        return -1;
    }

    /**
     * Создается ViewHolder без каких-либо привязок к данным
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int indexType) {
        return createRequirementHolder(parent, indexType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindRequirement((RequirementViewHolder) viewHolder, i);
    }

    /**
     * Must follow the ordinal order of Requirement.ValueType, since getItemViewType returns
     * ordinal(); any index outside 0 to 4 gives null.
     */
    private Requirement.ValueType valueTypeOf(int i) {
        switch (i) {
            case 0:
                return Requirement.ValueType.BOOL;
            case 1:
                return Requirement.ValueType.NUM;
            case 2:
                return Requirement.ValueType.NUM_LIST;
            case 3:
                return Requirement.ValueType.STR;
            case 4:
                return Requirement.ValueType.ENUM;
        }

        return null;
    }

    /**
     * No notify call is made here, so the caller has to refresh the adapter after replacing the
     * list.
     */
    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    /**
     * Rows already bound keep their old mode until they are bound again.
     */
    public void setDisplayMode(RequirementsMode mode) {
        this.mode = mode;
    }

    /**
     * Each bind adds listeners and text watchers without removing earlier ones, so the holder is
     * kept out of the recycle pool to stop them piling up on reused views.
     */
    public void bindRequirement(RequirementViewHolder viewHolder, int i) {
        if(requirements != null) {
            viewHolder.setIsRecyclable(false);
            viewHolder.bind(requirements.get(i), i);
        }
    }

    /**
     * An unknown type index throws before any view is built; every view gets match-parent width
     * and wrap-content height before the holder looks up its children.
     */
    public RequirementViewHolder createRequirementHolder(ViewGroup parent, int indexType) {

        final Requirement.ValueType valueType = valueTypeOf(indexType);
        if (valueType == null) {
            throw new RuntimeException();
        }

        View view = null;

        switch (valueType) {
            case BOOL:
                view = new AttributeCheckbox(this.context);
                break;

            case NUM:
                view = new AttributeNumber(this.context);
                break;

            case ENUM:
            case NUM_LIST:
                view = new AttributeList(this.context);
                break;

            case STR:
                AttributeText attributeText = new AttributeText(this.context);

                view = attributeText;
                break;
        }

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new RequirementViewHolder(view, indexType);
    }
}
