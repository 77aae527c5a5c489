/*
 * Lets the user pick one value of a crew requirement from a list built row by row from the
 * requirement's numeric or enumerated values. onCreateView styles the window, fills the header and
 * cancel button, then appends one bordered TextView per value. Clicking a row reports the
 * requirement and the value's index in the source list to the listener, then closes the dialog.
 * Row heights are summed as rows are laid out. When the fifth row appears, the list's parent is
 * fixed to that total height. rowCount and contentHeight are shared between onCreateView and these
 * layout callbacks.
 */
package ru.zenrenix.taxophone.view.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.util.DecimalFormatFactory;
import ru.zenrenix.taxophone.util.DecimalFormatter;
import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.view.dialog.base.BaseDialog;

/**
 * Диалог для выбора в одном из значений списка определенного требования к экипажу/такси
 */
public class RequirementDialog extends BaseDialog {

    /**
     * Интерфейс колбеков изменения выбора значения пользователем в диалоге
     */
    public interface RequirementDialogListener {
        /**
         * Вызыввается в связи с тем, что пользователь выбрал одно значение из списка
         * @param requirement требование, аттрибут, по которому пользователь выбрал значение
         * @param selectedIndex индекс выбранного пользователем значения в списке
         */
        void onRequirementSelected(@NonNull Requirement requirement, int selectedIndex);
    }

    @NonNull
    private final DecimalFormat integerFormat = DecimalFormatFactory.createIntegerFormat();

    @NonNull
    private final DecimalFormat decimalFormat = DecimalFormatFactory.getFractionalFormat();

    @Nullable
    private Requirement requirement; // Требование, для которого надо показать варианты

    @Nullable
    private RequirementDialogListener listener; // Слушатель изменения значения

    /**
     * These are the counters for the height calculation. They are reset in every onCreateView, so
     * a recreated view starts from zero.
     */
    private int rowCount;
    private int contentHeight;

    /**
     * Задаёт требование, для которого надо показать диалог выбора одиного из возможных значений
     * @param requirement требование, для которого надо показать диалог выбора одиного из возможных значений
     */
    public void setRequirement(@NonNull Requirement requirement) {
        this.requirement = requirement;
    }

    /**
     * Задаёт экземпляр слушателя колбеков изменения выбора значения пользователем в диалоге
     * @param listener экземпляр слушателя колбеков изменения выбора значения пользователем в диалоге
     */
    public void setListener(@Nullable RequirementDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        contentHeight = 0;
        rowCount = 0;
        Dialog dialog = getDialog();
        // Without a dialog or window there is nothing to style, so a null view is returned.
        if (dialog == null) {
            return null;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }

        // The no-title feature must be requested before the dialog gets its content view, which a
        // DialogFragment sets only after onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(
                R.layout.layout_attr_list_dialog,
                container,
                false);

        // The minimum width is three quarters of the screen width, for example 810 pixels on a
        // 1080-pixel screen.
        view.setMinimumWidth((int)(ScreenUtils.getScreenWidth() * 0.75));
        bindHeader(view);

        View listView = view.findViewById(R.id.list);
        populateItems(listView);

        return view;
    }

    private void bindHeader(@NonNull View parent) {
        Context context = getContext();
        // Without a requirement or context, the header and cancel button keep their layout
        // defaults, and cancel gets no click handler.
        if (requirement == null || context == null) {
            return;
        }

        TextView header = (TextView) parent.findViewById(R.id.header);
        header.setText(requirement.getName());
        header.setClickable(false);
        header.setFocusable(false);
        header.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        header.setTypeface(null, Typeface.BOLD);

        header.setMaxLines(2);

        TextView cancelButton = (TextView) parent.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.app_cancel);
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void populateItems(@NonNull View listView) {
        // Only NUM_LIST and ENUM values produce rows. Other types, a null value and null or empty
        // lists leave the list empty.
        if (requirement == null) {
            return;
        }

        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }

        Requirement.ValueType valueType = value.getValueType();
        if (valueType == Requirement.ValueType.NUM_LIST) {
            List<Double> numbers = value.getTypeNumListValues();
            if (numbers != null && !numbers.isEmpty()) {
                addNumberItems(numbers, listView);
            }
        } else if (valueType == Requirement.ValueType.ENUM) {
            List<String> strings = value.getTypeStrListValues();
            if (strings != null && !strings.isEmpty()) {
                addStringItems(strings, listView);
            }
        }
    }

    private void addNumberItems(@NonNull List<Double> numbers, @NonNull View listView) {
        int count = numbers.size();
        int decimalPlaces;
        for (int i = 0; i < count; i++) {
            Double value = numbers.get(i);
            // A null entry produces no row, but i keeps counting, so the indexes of later rows
            // still match their positions in the source list.
            if (value == null) {
                continue;
            }
            // A value counts as whole when removing its int part leaves exactly zero. For example,
            // 3.0 goes through the integer format and shows as 3, while 2.5 leaves 0.5 and takes
            // the fractional branch.
            int integerValue = value.intValue();
            double fractionalPart = value - integerValue;
            if (fractionalPart == 0) {
                View itemView = createItemView();
                if (itemView instanceof TextView) {
                    TextView numberItem = (TextView) itemView;
                    if (getContext() != null) {
                        numberItem.setTextColor(ContextCompat.getColor(getContext(),
                                R.color.attrs_default_text_color));
                    }

                    numberItem.setText(integerFormat.format(integerValue));
                    numberItem.setClickable(true);
                    numberItem.setFocusable(true);

                    addItemView(listView, numberItem, i);
                }

            } else {
                View itemView = createItemView();
                if (itemView instanceof TextView) {
                    TextView numberItem = (TextView) itemView;
                    if (getContext() != null) {
                        numberItem.setTextColor(ContextCompat.getColor(getContext(),
                                R.color.attrs_default_text_color));
                    }

                    String rawText = String.valueOf(value);
                    // The digit count comes from the fractional part cast to float. The formatter
                    // receives both the raw String.valueOf text and the number itself.
                    decimalPlaces = NumberUtils.countDecimalPlaces((float) fractionalPart);
                    numberItem.setText(
                            new DecimalFormatter(decimalFormat,
                                    decimalPlaces)
                                .formatKeepingScale(rawText, value));
                    numberItem.setClickable(true);
                    numberItem.setFocusable(true);

                    addItemView(listView, numberItem, i);
                }
            }
        }
    }

    private void addStringItems(@NonNull List<String> strings, @NonNull View listView) {
        int count = strings.size();
        for (int i = 0; i < count; i++) {
            String string = strings.get(i);
            // A null or empty string still gets a row, shown as "-", so every entry stays
            // selectable by its original index.
            if (TextUtils.isEmpty(string)) {
                string = "-";
            }

            View itemView = createItemView();
            if (itemView instanceof TextView) {
                TextView stringItem = (TextView) itemView;
                if (getContext() != null) {
                    stringItem.setTextColor(ContextCompat.getColor(getContext(),
                            R.color.attrs_default_text_color));
                }
                stringItem.setMaxLines(2);
                stringItem.setText(string);
                stringItem.setClickable(true);
                stringItem.setFocusable(true);

                addItemView(listView, stringItem, i);
            }
        }
    }

    /**
     * Only a LinearLayout list receives rows. Any other view type gets nothing. Each row is
     * appended, so rows keep the order of the source list.
     */
    private void addItemView(@NonNull View listView, @NonNull View itemView, int itemIndex) {
        if (listView instanceof LinearLayout) {
            final LinearLayout linearLayout = (LinearLayout) listView;
            linearLayout.addView(itemView);

            // The listener removes itself on its first call, so each row adds its height only
            // once. The heights of the first four rows are summed. The fifth row adds its own
            // height plus the medium margin, and the total is written into the parent's layout
            // params. For example, five rows of 48 pixels with a 16-pixel margin give a height of
            // 256. Later rows change nothing, and with fewer than five rows the parent keeps its
            // own height.
            itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    //Устанавливаем высоту диалогового окна
                    rowCount++;
                    if (rowCount < 5) {
                        contentHeight += itemView.getHeight();

                    } else if (rowCount == 5) {
                        contentHeight += itemView.getHeight();
                        contentHeight += (int)getResources().getDimension(R.dimen.medium_margin);

                        View viewParent = (View)linearLayout.getParent();
                        ViewGroup.LayoutParams layoutParams = viewParent.getLayoutParams();
                        if (layoutParams != null) {
                            layoutParams.height = contentHeight;
                            viewParent.setLayoutParams(layoutParams);
                        }
                    }
                }
            });

            // With no listener set, tapping a row neither reports nor dismisses, so only the
            // cancel button closes the dialog.
            itemView.setOnClickListener((view) -> {
                if (listener != null) {
                    listener.onRequirementSelected(requirement, itemIndex);
                    dismissDialog();
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    private View createItemView() {
        // Rows are inflated from the application context with no parent. If the inflater is null
        // or the root is not a TextView, the callers skip that row.
        LayoutInflater inflater = (LayoutInflater) TaxophoneApplication.getAppContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            return inflater.inflate(R.layout.layout_list_attr_item_bordered, null);
        }
        return null;
    }

    private void dismissDialog() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void onCancelClicked(View view) {
        dismissDialog();
    }
}
