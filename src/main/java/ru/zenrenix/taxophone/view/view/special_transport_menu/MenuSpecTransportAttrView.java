/*
 * Renders one Requirement as a single line: either its name alone for a true boolean, or "name -
 * value". setRequirement only stores the requirement. updateView reads its Value and picks a
 * formatting path by value type. Fractional numbers go through DecimalFormatter with zero-padding
 * to the counted scale, whole numbers go through the shared integer format, and enum or string
 * values are shown as text, with "-" for an empty one.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.util.DecimalFormatFactory;
import ru.zenrenix.taxophone.util.DecimalFormatter;
import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.util.StringUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSpecTransportAttrView extends BaseView {

    /**
     * Both formats are static, so every instance shares them, and a change such as
     * setMinimumFractionDigits below stays on the shared object for later calls.
     */
    private static final DecimalFormat integerFormat = DecimalFormatFactory.createIntegerFormat();

    private static final DecimalFormat decimalFormat = DecimalFormatFactory.createDecimalFormat();

    private TextView valueView;

    /**
     * This is the source of the text; while it is null, updateView leaves the view unchanged.
     */
    private Requirement requirement;

    public MenuSpecTransportAttrView(Context context) {
        super(context);

        initView();
    }

    public MenuSpecTransportAttrView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public MenuSpecTransportAttrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_menu_special_transport_attr_view, this, true);
        valueView = view.findViewById(R.id.work_attrs_name);
    }

    /**
     * Runs only on a requirement stored through setRequirement that has a value; otherwise the
     * previous text remains.
     */
    @Override
    protected void updateView() {
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                switch (value.getValueType()) {
                    case BOOL:
                        boolean boolValue = value.getBooleanValue();
                        // A false boolean sets no text, so whatever the view showed before stays.
                        if (boolValue) {
                            valueView.setText(requirement.getName());
                        }
                        break;
                    case NUM:
                        if (value.isDecimalValue()) {
                            double doubleValue = value.getDecimalValue();
                            String stringValue = String.valueOf(doubleValue);
                            if (!TextUtils.isEmpty(stringValue)) {
                                // The decimal-place count is taken from the float form of the
                                // value, and that count drives both the minimum fraction digits
                                // and the zero padding below.
                                float floatValue = (float) doubleValue;
                                final int digits = NumberUtils.countDecimalPlaces(floatValue);
                                if (digits > 0) {
                                    decimalFormat.setMinimumFractionDigits(digits);
                                    DecimalFormatter formatter =
                                        new DecimalFormatter(decimalFormat, digits);
                                    String parsedValue =
                                        formatter.formatKeepingScale(stringValue, doubleValue);
                                    // Counts the characters after the first decimal separator; if
                                    // no separator is found, indexOf gives -1 and the whole string
                                    // is counted.
                                    int fracSize = parsedValue
                                        .substring(parsedValue
                                            .indexOf(decimalFormat.getDecimalFormatSymbols()
                                                .getDecimalSeparator()) + 1)
                                        .length();
                                    // Pad the fractional part with zeros up to the required scale
                                    if (parsedValue.endsWith(NumberUtils.getDecimalSeparatorString())) {
                                        // For example, a result ending in the separator such as
                                        // "3." with digits 2 becomes "3.00".
                                        parsedValue += StringUtils.repeat("0", digits);
                                        valueView.setText(
                                            String.format("%1$s - %2$s", requirement.getName(),
                                                parsedValue));
                                    } else if (fracSize < digits) {
                                        // For example, "1.5" with digits 2 has fracSize 1 and gets
                                        // one zero, giving "1.50".
                                        parsedValue += StringUtils.repeat("0", digits - fracSize);
                                        valueView.setText(
                                            String.format("%1$s - %2$s", requirement.getName(),
                                                parsedValue));
                                    } else {
                                        // The fraction is already long enough here, so the
                                        // formatter output is used as it is.
                                        valueView.setText(String.format("%1$s - %2$s",
                                            requirement.getName(),
                                            formatter.formatKeepingScale(stringValue,
                                                doubleValue)));
                                    }
                                } else {
                                    // With no decimal places the value is shown through the int
                                    // cast; a double outside the int range would be clamped by
                                    // that cast.
                                    valueView.setText(String.format("%1$s - %2$s",
                                        requirement.getName(),
                                        integerFormat.format((int) doubleValue)));
                                }
                            }
                        } else {
                            // Integral numbers skip all scale handling and go straight to the
                            // integer format.
                            long longValue = value.getNumberValue();

                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                                integerFormat.format(longValue)));
                        }

                        break;
                    case NUM_LIST: {
                        double fractNum = value.getDecimalValue();
                        // A whole value such as 3.0 prints as "3", while 2.25 takes the decimal
                        // path with its counted scale and no padding.
                        if (fractNum - (int) fractNum == 0) {
                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                                integerFormat.format((int) fractNum)));
                        } else {
                            String stringValue = String.valueOf(fractNum);

                            if (!TextUtils.isEmpty(stringValue)) {
                                final int digits =
                                    NumberUtils.countDecimalPlaces((float) fractNum);
                                DecimalFormatter formatter =
                                    new DecimalFormatter(decimalFormat, digits);
                                valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                                    formatter.formatKeepingScale(stringValue, fractNum)));
                            }
                        }
                        break;
                    }
                    case ENUM:
                    case STR:
                        // ENUM and STR share one path, and an empty string is shown as "-".
                        valueView.setText(String.format("%1$s - %2$s", requirement.getName(),
                            TextUtils.isEmpty(value.getStringValue()) ? "-"
                                : value.getStringValue()));
                        break;
                }
            }
        }
    }

    /**
     * Does not redraw; updateView must run afterwards for the text to change.
     */
    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }
}
