/*
 * Shows order requirements in a RecyclerView, with one row view per value type: a checkbox, a
 * number field with steppers, a picker-style value or free text. It also shows link rows for the
 * order comment and the other phone. setRequirements inserts those service rows, and the holder
 * then binds each row and hooks its input listeners. Every edit writes the new value into the
 * shared Requirement, stores it back into the list and pushes it into a subject. The subject is
 * debounced and delivered on the main thread to the listener, once setDisposables has subscribed
 * it. Rows accept input only in PARAMS mode, and STATUS or HISTORY mode also trims right margins
 * and padding.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.mask.PhoneMaskConstants;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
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
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeCheckbox;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeList;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeNumber;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeText;

public class RequirementsAdapter extends SelectableAdapter {

    /**
     * Used to build every row view and to read strings and dimensions. Nothing in this class
     * assigns it, so it must be set before onCreateViewHolder or setRequirements runs, because
     * both dereference it.
     */
    Context context;
    /**
     * Backing list, shared with the caller and changed in place. Holders write each edited
     * Requirement back into it at their position.
     */
    private List<Requirement> requirements;
    /**
     * Receives the debounced changes. It also gates emission, since notifyRequirementChanged drops
     * changes while it is null.
     */
    private OnRequirementChangedListener listener2;
    /**
     * Decides editability. PARAMS enables inputs, steppers, click handlers and the muted colors.
     * STATUS and HISTORY also strip right margins and padding. It is null until setMode is called.
     */
    private RequirementsAdapter3.RequirementsMode mode;
    /**
     * Read only once, inside setRequirements, to decide whether the comment and phone rows are
     * inserted.
     */
    private MenuSelectRequirementsListView.WorkMode listType = MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER;
    /**
     * Both formats are shared by every holder. setNumberText resets decimalFormat's minimum
     * fraction digits in place, so that setting carries over to later formatting in bindList.
     */
    private final DecimalFormat integerFormat = DecimalFormatFactory.createIntegerFormat();
    private final DecimalFormat decimalFormat = DecimalFormatFactory.createDecimalFormat();
    /**
     * Carries every edited requirement to the subscription built in subscribeChanges. A
     * PublishSubject keeps no history, so values pushed before that subscription exists are lost.
     */
    private final io.reactivex.subjects.PublishSubject<Requirement> requirementSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Owned by the caller. The change subscription is added to it, so disposing it stops delivery
     * to the listener.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Captured on attach and read by onTouchScroll. While it is null, touching a field does not
     * scroll the list.
     */
    private RecyclerView recyclerView;

    /**
     * Hands this adapter to the application's adapter component for injection before any other
     * member runs.
     */
    public RequirementsAdapter() {
        TaxophoneApplication.getApplication().getInjector().getComponent().getAdapterComponent().inject(this);
    }

    /**
     * Returns zero while no list is set, so the adapter draws nothing.
     */
    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    /**
     * View types double as layout keys. A requirement whose hasId is true yields its value-type
     * ordinal (0 to 4); otherwise its id is the type, so the comment row gives -100 and the phone
     * row -200. A null item gives -1, which valueTypeOf maps to null and so to a link row with no
     * text.
     */
    @Override
    public int getItemViewType(int position) {
        if (requirements != null) {
            Requirement requirement = requirements.get(position);
            if (requirement != null) {
                return requirement.hasId() ? requirement.getValue().getValueType().ordinal() : (int) requirement.getId();
            }
        }

        return -1;
    }

    /**
     * Delegates so that createRequirementViewHolder can also be called directly with a chosen view
     * type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRequirementViewHolder(parent, viewType);
    }

    /**
     * The cast holds because every holder of this adapter comes from createRequirementViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((RequirementViewHolder) holder, position);
    }

    /**
     * Keeps the list so onTouchScroll can reach its layout manager.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    /**
     * Each call adds one more subscription to the given container. Calling it twice therefore
     * delivers every change twice. Without a call, no change ever reaches the listener.
     */
    public void setDisposables(io.reactivex.disposables.CompositeDisposable disposables) {
        this.disposables = disposables;
        subscribeChanges();
    }

    public void setRequirements(List<Requirement> requirements) {
        // The given list is changed in place, since the service items are inserted into it, so it
        // must be mutable. setWorkMode has to be called before this, because the service items are
        // added only if the list type is UNCREATED_ORDER at this moment.
        this.requirements = requirements;
        // Running this again on the same list adds no second copy of a service row, because
        // contains is checked before each insert.
        addSpecialRequirements();
    }

    /**
     * The listener is called on the main thread, 250 ms after the last change in a burst, and
     * receives only that last requirement.
     */
    public void setOnRequirementChangedListener(OnRequirementChangedListener listener) {
        this.listener2 = listener;
    }

    /**
     * Holders are marked non-recyclable because each bind adds text watchers and click, touch and
     * layout listeners to the row views and never removes them, so a reused holder would stack
     * them. Nothing happens while the list is null.
     */
    public void bindViewHolder(RequirementViewHolder holder, int position) {
        if (requirements != null) {
            holder.setIsRecyclable(false);
            holder.bind(requirements.get(position), position);
        }
    }

    public void setMode(RequirementsAdapter3.RequirementsMode mode) {
        this.mode = mode;
    }

    public void setWorkMode(MenuSelectRequirementsListView.WorkMode listType) {
        this.listType = listType;
    }

    /**
     * Turns the view type back into a value type. Value types get their attribute view. Anything
     * else (-100, -200 or -1) gets a link view in REQUIREMENT display mode, whose text resource is
     * chosen by the id. The view type is passed on so the holder knows which child views to look
     * up.
     */
    public RequirementViewHolder createRequirementViewHolder(ViewGroup parent, int viewType) {
        Requirement.ValueType type = valueTypeOf(viewType);

        View view = null;

        if (type != null) {
            switch (type) {
                case BOOL:
                    view = new AttributeCheckbox(context);
                    break;
                case NUM:
                    view = new AttributeNumber(context);
                    break;
                case NUM_LIST:
                case ENUM:
                    view = new AttributeList(context);
                    break;
                case STR:
                    view = new AttributeText(context);
                    break;
            }
        } else {
            view = new LinkToOtherViewView(context);

            final LinkToOtherViewView linkToOtherViewView = (LinkToOtherViewView) view;
            linkToOtherViewView.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);

            // A view type of -1 matches neither branch, so that link row keeps whatever text the
            // view shows by default.
            if (viewType == -100) {
                linkToOtherViewView.setTextResource(R.string.finish_order_comment_hint);
            } else if (viewType == -200) {
                linkToOtherViewView.setTextResource(R.string.menu_select_other_phone_desc);
            }

            linkToOtherViewView.setArrowColor(R.color.accent);
        }

        // Every row is full width and wraps its height, whatever its type.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new RequirementViewHolder(view, viewType);
    }

    /**
     * Returns the live list, including the inserted service rows and every value edited through
     * the rows.
     */
    public List<Requirement> getRequirements() {
        return requirements;
    }

    /**
     * Метод, который применяет маску к введенному номеру телефона
     */
    private String applyMask(String phoneNumber) {
        // Builds a Decoro mask from the auth provider's phone mask, after swapping the server's
        // digit placeholder for the local one. Without a mask, the library's SINGLE_SLOT is used.
        // The mask is terminated, so it does not grow past its slots. Null or empty input returns
        // null.
        if (!TextUtils.isEmpty(phoneNumber)) {
            String mask = AuthProvider.getInstance().getPhoneMask();

            ru.tinkoff.decoro.Mask maskDecoro = ru.tinkoff.decoro.MaskImpl.createTerminated(
                    mask == null ? ru.tinkoff.decoro.slots.PredefinedSlots.SINGLE_SLOT : new ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots(mask.replace(
                            PhoneMaskConstants.SERVER_DIGIT_PLACEHOLDER, PhoneMaskConstants.DIGIT_PLACEHOLDER))
            );

            maskDecoro.insertFront(phoneNumber);
            return maskDecoro.toString();
        }

        return null;
    }

    /**
     * Сбрасывает правый отступ
     */
    private void resetRightMargin(View view) {
        // Precondition: the view's layout params must be MarginLayoutParams, or the cast throws
        // ClassCastException. The call to requestLayout makes the zero margin take effect.
        if (view != null) {
            final ViewGroup.MarginLayoutParams displayMarginLayoutParams =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            displayMarginLayoutParams.rightMargin = 0;
            view.setLayoutParams(displayMarginLayoutParams);
            view.requestLayout();
        }
    }

    /**
     * Выставляет обработчик касания, который с задержкой прокручивает список к позиции поля ввода
     *
     * @param view     представление поля ввода
     * @param position позиция в списке
     */
    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchScroll(View view, final int position) {
        // A negative position, such as NO_POSITION, leaves the view without the scroll handler.
        if (view != null && position >= 0) {
            view.setOnTouchListener((v, event) -> onTouchScroll(position, v, event));
        }
    }

    /**
     * Выравнивает текст представления по правому краю
     *
     * @param editText поле ввода
     */
    private void alignTextEnd(EditText editText) {
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }
    }

    /**
     * An offset of 0 aligns the item's top edge with the top of the list.
     */
    private static void scrollWithOffset(LinearLayoutManager lManager, int position) {
        lManager.scrollToPositionWithOffset(position, 0);
    }

    private void notifyRequirementChanged(Requirement requirement) {
        // Changes are emitted only while a listener is set. Edits made before
        // setOnRequirementChangedListener never reach it.
        if (listener2 != null) {
            requirementSubject.onNext(requirement);
        }
    }

    /**
     * Posts the scroll 500 ms later on a Handler bound to the current thread's looper, which is
     * the main thread for touch events. The layout manager must be a LinearLayoutManager for the
     * cast to hold. Returning false leaves the event unconsumed, so the field still gets its usual
     * focus and cursor handling.
     */
    private boolean onTouchScroll(final int position, View v, MotionEvent event) {
        if (recyclerView != null) {
            final LinearLayoutManager lManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (lManager != null) {
                new Handler().postDelayed(() -> scrollWithOffset(lManager, position), 500);
            }
        }

        return false;
    }

    /**
     * Убирает отступ справа у текста представления
     *
     * @param view представление
     */
    private void removeTextPaddingRight(View view) {
        // Views that are not TextViews are ignored, and only the right padding changes.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }
    }

    /**
     * Runs on the main thread from the debounced subscription. The listener is checked again here
     * because setOnRequirementChangedListener(null) may run during the 250 ms window.
     */
    private void dispatchRequirement(Requirement requirement) throws Exception {
        if (requirement != null && listener2 != null) {
            listener2.onRequirementChanged(requirement);
        }
    }

    // Служебные пункты списка: комментарий к заказу (-100) и другой телефон (-200)
    private void addSpecialRequirements() {
        // Creates an empty list when none was given, so the service rows still show. Example: with
        // comments and the other phone both enabled, [A, B] becomes [comment, phone, A, B]; with
        // only the phone enabled, it becomes [phone, A, B]. Duplicates are detected with contains,
        // which uses Requirement's equals.
        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        if (listType == MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER) {
            if (OrderProvider.getInstance().isCommentEnabled()) {
                Requirement commentRequirement = new Requirement();
                commentRequirement.setId(-100);
                commentRequirement.setName(context.getString(R.string.finish_order_comment_hint));
                if (!requirements.contains(commentRequirement)) {
                    requirements.add(0, commentRequirement);
                }
            }

            if (OrderProvider.getInstance().isOtherPhoneEnabled()) {
                Requirement phoneRequirement = new Requirement();
                phoneRequirement.setId(-200);
                phoneRequirement.setName(context.getString(R.string.menu_select_other_phone_desc));
                if (!requirements.contains(phoneRequirement)) {
                    requirements.add(OrderProvider.getInstance().isCommentEnabled() ? 1 : 0, phoneRequirement);
                }
            }
        }
    }

    /**
     * This table must agree with the ValueType ordinals returned by getItemViewType and compared
     * in the holder's constructor. Any other number, including the negative service ids, yields
     * null.
     */
    private Requirement.ValueType valueTypeOf(int ordinal) {
        switch (ordinal) {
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
            default:
                return null;
        }
    }

    /**
     * Groups the two read-only modes that share the margin and padding trimming.
     */
    private boolean isStatusOrHistory() {
        return mode == RequirementsAdapter3.RequirementsMode.STATUS || mode == RequirementsAdapter3.RequirementsMode.HISTORY;
    }

    /**
     * Does nothing when no container was given. The debounce keeps only the last emission of a
     * burst, even when earlier ones were for another requirement. For example, ticking two
     * checkboxes 100 ms apart delivers only the second. An error, including one thrown by the
     * listener, is logged and ends the stream.
     */
    private void subscribeChanges() {
        if (disposables != null) {
            disposables.add(requirementSubject
                    .debounce(250, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            (io.reactivex.functions.Consumer<Requirement>) requirement -> dispatchRequirement(requirement),
                            (io.reactivex.functions.Consumer<Throwable>) Logger.getInstance()::logException
                    ));
        }
    }

    /**
     * Matches the two service ids that getItemViewType returns as view types.
     */
    private boolean isLinkItem(int type) {
        return type == -100 || type == -200;
    }

    /**
     * Receives one edited requirement at a time, on the main thread, after the debounce.
     */
    public interface OnRequirementChangedListener {
        void onRequirementChanged(Requirement requirement);
    }

    /**
     * Holds the child views of one row. Which of them are found depends on the view type, and the
     * rest stay null. Binding changes the shared Requirement and the adapter list directly.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView nameView;
        private EditText textEdit;
        private TextView subTitleView;
        private TextView valueView;
        private ImageView arrowImage;
        private ImageView checkImage;
        private View minusButton;
        private View plusButton;
        private EditText numberEdit;

        /**
         * Link rows look up only link_root, link_view and sub_title. Value rows look up root and
         * attr_name plus the children for their type.
         */
        RequirementViewHolder(View itemView, int viewType) {
            super(itemView);

            if (isLinkItem(viewType)) {
                rootView = itemView.findViewById(R.id.link_root);
                nameView = (TextView) itemView.findViewById(R.id.link_view);
                subTitleView = (TextView) itemView.findViewById(R.id.sub_title);
                return;
            }

            rootView = itemView.findViewById(R.id.root);
            nameView = (TextView) itemView.findViewById(R.id.attr_name);

            if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                checkImage = (ImageView) itemView.findViewById(R.id.image_view);
            } else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                minusButton = itemView.findViewById(R.id.value_minus);
                numberEdit = (EditText) itemView.findViewById(R.id.number_value);
                plusButton = itemView.findViewById(R.id.value_plus);
            } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal()
                    || viewType == Requirement.ValueType.ENUM.ordinal()) {
                valueView = (TextView) itemView.findViewById(R.id.attr_value);
                arrowImage = (ImageView) itemView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.STR.ordinal()) {
                textEdit = (EditText) itemView.findViewById(R.id.attr_text);
            }
        }

        /**
         * Returns an empty string instead of null, so callers can call isEmpty and setText on the
         * result directly.
         */
        private String getOrderComment() {
            String comment = OrderProvider.getInstance().getComment();

            return comment != null ? comment : "";
        }

        private String getOrderPhone() {
            String orderPhone = OrderProvider.getInstance().getPhoneToDial();

            return orderPhone != null ? orderPhone : "";
        }

        /**
         * PARAMS mode gets the plain checked icon. Every other mode gets the icon tinted with the
         * disabled secondary accent color.
         */
        private Drawable checkedDrawable() {
            Drawable resultDrawable;

            if (mode == RequirementsAdapter3.RequirementsMode.PARAMS) {
                resultDrawable = DrawableUtils.getDrawable(R.drawable.ic_checkbox_checked);
            } else {
                resultDrawable = DrawableUtils.getTintedDrawable(R.drawable.ic_checkbox_checked,
                        R.color.secondary_accent_disabled_color);
            }

            return resultDrawable;
        }

        /**
         * Whitespace and the locale's grouping separator are stripped, and the locale's decimal
         * separator and commas become dots, for example "1 234,5" becomes "1234.5" and "12."
         * becomes "12". The result is parsed by NumberUtils.
         */
        private String getNumberText(Editable s) {
            String editText = s.toString().trim().replaceAll("[\\s]", "")
                    .replace(NumberUtils.getGroupingSeparatorString(), "")
                    .replace(NumberUtils.getDecimalSeparatorString(), ".")
                    .replaceAll("[,]", ".");
            // Because && binds tighter than ||, this reads as (longer than one character and
            // ending with a dot) or ending with a comma. Commas were already turned into dots, so
            // a lone "." passes through unchanged.
            final boolean endsWithCommaOrDot = editText.length() > 1 && editText.endsWith(".") || editText.endsWith(",");

            String editTextWithoutLastDot = endsWithCommaOrDot ? editText.substring(0, editText.length() - 1) : editText;

            return editTextWithoutLastDot;
        }

        /**
         * The listener is attached only when the button, the field, the direction, the requirement
         * and its value all exist; otherwise the button stays inert.
         */
        private void setupStepClick(View stepButton, EditText numberEdit,
                                    final RequirementsAdapter3.StepDirection dir, final Requirement requirement,
                                    final String separator) {
            if (stepButton != null && numberEdit != null && dir != null && requirement != null &&
                    requirement.getValue() != null) {
                stepButton.setOnClickListener(v -> applyStep(requirement, dir, numberEdit, separator, v));
            }
        }

        /**
         * Если нужно, то переставляет фокус с поля ввода на текущий рут-вью после того, как скрывается клавиатура
         *
         * @param editText поле ввода
         */
        private void observeLayout(final EditText editText) {
            // The listener is never removed. It runs after every layout pass of the field's tree,
            // for example when the keyboard closes and the window resizes.
            editText.getViewTreeObserver().addOnGlobalLayoutListener(() -> refocusIfKeyboardHidden(editText));
        }

        /**
         * Выбирает (фокусирует и выделяет) текст в поле ввода
         *
         * @param editText поле ввода
         * @param view     представление
         */
        private void focusAndSelectAll(EditText editText, View view) {
            // Clearing focus first makes requestFocus report a focus gain again, so the selection
            // is applied even if the field was already focused.
            if (editText.getText() != null) {
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        }

        /**
         * Выбирает (выделяет) текст, если поле ввода имеет фокус
         *
         * @param editText поле ввода
         * @param v        представление
         * @param hasFocus флаг фокуса
         */
        private void selectAllIfFocused(EditText editText, View v, boolean hasFocus) {
            if (hasFocus && editText.getText() != null) {
                editText.selectAll();
            }
        }

        private void ellipsizeLines(final TextView textView, final int maxLines) {
            // Counting lines needs a finished layout, so the work runs on the next global layout,
            // and the listener removes itself at once so it fires once per bind. Example with
            // maxLines 2: if the second line ends at offset 40, characters 0 to 37 are kept,
            // trimmed, and "…" is appended. setLines then fixes the height to that count.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int linesCount;

                    if (textView.getLineCount() > maxLines) {
                        int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);

                        String text = textView
                                .getText()
                                .subSequence(0, lineEndIndex - maxLines)
                                .toString()
                                .trim() + "…";

                        textView.setText(text);
                        linesCount = maxLines;
                    } else {
                        linesCount = textView.getLineCount();
                    }

                    textView.setLines(linesCount);
                }
            });
        }

        /**
         * The phone row shows the masked number to dial, or nothing. The comment row shows the
         * comment, or an empty string. bindClickListener receives the row's id (-100 or -200)
         * instead of its list position.
         */
        private void bindSubTitle(final Requirement requirement) {
            if (requirement != null) {
                if (requirement.getId() == -200) {
                    final String phone = getOrderPhone();

                    if (!TextUtils.isEmpty(phone)) {
                        subTitleView.setText(applyMask(phone));
                    } else {
                        subTitleView.setText(null);
                    }
                } else if (requirement.getId() == -100) {
                    subTitleView.setText(getOrderComment());
                }

                View clickableView = rootView.findViewById(R.id.clickable);
                bindClickListener(clickableView, (int) requirement.getId());
            }
        }

        /**
         * Flips the value and writes it back to the list slot. It then swaps the icon, updates the
         * name's color and typeface only when the color changes, and emits the change. It is
         * attached only in PARAMS mode.
         */
        private void toggleBoolean(Requirement requirement, final int attrPosition, View v) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());

            if (requirements != null) {
                requirements.set(attrPosition, requirement);
            }

            final Drawable checkDrawable;

            if (requirement.getValue().getBooleanValue()) {
                checkDrawable = checkedDrawable();
            } else {
                checkDrawable = DrawableUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            }

            checkImage.setImageDrawable(
                    checkDrawable
            );

            final int valueColor = getValueColor(requirement);
            final Typeface textTypeface = getTextTypeface(valueColor);

            if (nameView.getCurrentTextColor() != valueColor) {
                nameView.setTextColor(valueColor);
                if (textTypeface != null) {
                    nameView.setTypeface(textTypeface);
                }
            }

            notifyRequirementChanged(requirement);
        }

        /**
         * On every edit, the normalized text is parsed as a double or a long according to the
         * value kind and stored, then the name and field colors are refreshed and the change is
         * emitted. Edits made while the list is null change nothing.
         */
        private void addNumberWatcher(final Requirement requirement, final int attrPosition, final EditText editText) {
            TextWatcher numberWatcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    if (requirements != null) {
                        final String numberText = getNumberText(s);

                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils.parseDoubleSafe(numberText));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils.parseLongSafe(numberText));
                        }

                        requirements.set(attrPosition, requirement);

                        final int valueColor = getValueColor(requirement);
                        final Typeface textTypeface = getTextTypeface(valueColor);

                        if (nameView.getCurrentTextColor() != valueColor) {
                            nameView.setTextColor(valueColor);
                        }

                        if (textTypeface != null) {
                            nameView.setTypeface(textTypeface);
                        }

                        if (editText.getCurrentTextColor() != valueColor) {
                            editText.setTextColor(valueColor);
                        }

                        notifyRequirementChanged(requirement);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // nothing
                }

            };

            editText.addTextChangedListener(numberWatcher);
        }

        /**
         * Example for a decimal value: 2.5 has one decimal place and is formatted keeping that
         * scale, while 3.0 has none and goes through integerFormat as "3". An integer value
         * prefers a nonzero decimal value, truncated, so 7.9 shows "7"; otherwise the number value
         * is used. setText runs every watcher already attached to the field.
         */
        private void setNumberText(Requirement requirement, EditText editText) {
            final Requirement.Value value = requirement.getValue();

            if (value != null) {
                String strValue = "";

                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        float flValue = (float) value.getDecimalValue();
                        String decimalString = String.valueOf(flValue);
                        int decimalPlacesCount = NumberUtils.countDecimalPlaces(flValue);

                        if (decimalPlacesCount > 0) {
                            // Changes the shared format, so later formatting in this adapter also
                            // starts from zero minimum fraction digits.
                            decimalFormat.setMinimumFractionDigits(0);

                            final DecimalFormatter formatter = new DecimalFormatter(decimalFormat, decimalPlacesCount);
                            strValue = formatter.formatKeepingScale(decimalString, flValue);
                        } else {
                            strValue = integerFormat.format((int) flValue);
                        }
                    } else {
                        long longValue = requirement.getValue().getNumberValue();
                        strValue = String.valueOf(longValue);
                    }
                } else {
                    long longValue;

                    double currentDoubleValue = value.getDecimalValue();

                    if (currentDoubleValue != 0) {
                        longValue = (long) currentDoubleValue;
                    } else {
                        longValue = value.getNumberValue();
                    }

                    strValue = String.valueOf(longValue);
                }

                editText.setText(strValue);
            }
        }

        /**
         * Stores the trimmed text in onTextChanged, writes it back and emits it while a list is
         * set. The name color and typeface are refreshed even when no list is set.
         */
        private void addStringWatcher(final Requirement requirement, final EditText editText, final int attrPosition) {
            TextWatcher watcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (requirements != null) {
                        String newValue = s.toString().trim();
                        requirement.getValue().setCurrentValue(newValue);

                        requirements.set(attrPosition, requirement);
                        notifyRequirementChanged(requirement);
                    }

                    int valueColor = getValueColor(requirement);
                    Typeface textTypeface = getTextTypeface(valueColor);

                    if (nameView.getCurrentTextColor() != valueColor) {
                        nameView.setTextColor(valueColor);

                        if (textTypeface != null) {
                            nameView.setTypeface(textTypeface);
                        }
                    }
                }

            };

            editText.addTextChangedListener(watcher);
        }

        /**
         * Example: 2.5 with separator "," and two fraction digits becomes "2,5". Its tail of
         * length 1 is below 2, so one zero is added, giving "2,50". With "." as the separator, or
         * when the text already contains the separator, the float string is shown as is.
         * Non-decimal values show the number value.
         */
        private void setNumberWithSeparator(Requirement requirement, EditText editText, String separator) {
            final Requirement.Value value = requirement.getValue();

            if (value != null) {
                if (value.isDecimalValue()) {
                    String newStringValue = String.valueOf((float) value.getDecimalValue());

                    if (!TextUtils.isEmpty(newStringValue) && !newStringValue.contains(separator) && !separator
                            .equalsIgnoreCase(".")) {
                        newStringValue = newStringValue.replaceAll("[.]", separator);
                        int decimalSeparatorPosition = newStringValue.indexOf(separator);
                        int decimalTailLength = newStringValue.substring(decimalSeparatorPosition + 1).length();
                        int precision = value.getTypeNumFracLen();

                        if (decimalTailLength < value.getTypeNumFracLen()) {
                            int repeatCount = precision - decimalTailLength;
                            newStringValue += StringUtils.repeat("0", repeatCount);
                        }
                    }

                    editText.setText(newStringValue);
                } else {
                    String newLongStringValue = String.valueOf(value.getNumberValue());
                    editText.setText(newLongStringValue);
                }
            }
        }

        /**
         * Decimal values get DigitsAndSeparatorsFilter and a NumberFormatWatcher with the field's
         * fraction length and bounds. Integers get a filter allowing the grouping separator, plus
         * "-" when negatives are allowed, and a watcher with zero fraction digits. setFilters
         * replaces any earlier filters.
         */
        private void setupNumberInput(Requirement requirement, EditText editText, String separator,
                                      String separatorLong) {
            TextWatcher textWatcher;

            if (requirement.getValue().isDecimalValue()) {
                editText.setFilters(new InputFilter[]{new DigitsAndSeparatorsFilter()});

                textWatcher = new NumberFormatWatcher(editText,
                        separatorLong,
                        separator,
                        requirement.getValue().getTypeNumFracLen(),
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            } else {
                String inputSeparators = separatorLong;

                if (requirement.getValue().negativeValuesAllowed()) {
                    inputSeparators = "-" + separatorLong;
                }

                ConfigurableSeparatorsFilter filter = new ConfigurableSeparatorsFilter();
                filter.setSeparators(inputSeparators);

                editText.setFilters(new InputFilter[]{filter});

                textWatcher = new NumberFormatWatcher(editText,
                        separatorLong,
                        separator,
                        0,
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            }

            editText.addTextChangedListener(textWatcher);
        }

        @SuppressLint("ClickableViewAccessibility")
        private void bindStringField(final Requirement requirement, TextView nameView, EditText editText, int position) {
            if (requirement != null && requirement.getValue() != null && editText != null) {
                final int valueColor = getValueColor(requirement);
                final Typeface textTypeface = getTextTypeface(valueColor);

                nameView.setTextColor(valueColor);

                if (textTypeface != null) {
                    nameView.setTypeface(textTypeface);
                }

                final String stringValue = requirement.getValue().getStringValue();
                if (!TextUtils.isEmpty(stringValue)) {
                    editText.setText(stringValue);
                }

                addStringWatcher(requirement, editText, position);

                editText.setEnabled(mode == RequirementsAdapter3.RequirementsMode.PARAMS);

                InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(requirement
                        .getValue()
                        .getTypeStrMaxLen());

                editText.setFilters(new InputFilter[]{lengthFilter});

                if (isStatusOrHistory()) {
                    resetRightMargin(editText);
                    removeTextPaddingRight(editText);
                }

                editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(editText, v, actionId, event));

                attachTouchScroll(editText, position);
            }
        }

        /**
         * Decimal example: current 1.5, step 0.5 and bounds 0 to 2 give 2.0, which is not below
         * the maximum, so the maximum 2 is stored. Decimal bounds are exclusive and integer bounds
         * are inclusive. Integer example: 3 plus 1 with maximum 5 stores 4 and emits. The setText
         * that follows runs the watcher from addNumberWatcher, which re-parses the shown text into
         * the value and emits again.
         */
        private void applyStep(Requirement requirement, RequirementsAdapter3.StepDirection direction,
                               EditText numberEdit, String separator, View v) {
            if (requirement.getValue().isDecimalValue()) {
                double currentValue = requirement.getValue().getDecimalValue();

                double maxValue = requirement.getValue().getTypeNumMaxValue();
                double minValue = requirement.getValue().getTypeNumMinValue();

                final double increment = requirement.getValue().getTypeNumIncrement();

                float changedValue;

                if (direction == RequirementsAdapter3.StepDirection.ADD) {
                    changedValue = (float) (currentValue + increment);
                } else {
                    changedValue = (float) (currentValue - increment);
                }

                if (changedValue < maxValue && changedValue > minValue) { // значение попало в рабочий диапазон (не
                    // выходит за min и max границы параметра)
                    requirement.getValue().setCurrentValue(changedValue);
                } else if (direction == RequirementsAdapter3.StepDirection.ADD) { // попытка превысить максимальное
                    // значение параметра
                    requirement.getValue().setCurrentValue(maxValue);
                } else { // попытка выйти за минимальное значение параметра
                    requirement.getValue().setCurrentValue(minValue);
                }

                notifyRequirementChanged(requirement);

                setNumberText(requirement, numberEdit);

            } else {
                long currentValue = requirement.getValue().getNumberValue();

                long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                long minValue = (long) requirement.getValue().getTypeNumMinValue();

                long increment = (long) requirement.getValue().getTypeNumIncrement();

                long changedValue = 0;

                if (direction == RequirementsAdapter3.StepDirection.ADD) {
                    changedValue = currentValue + increment;
                } else {
                    changedValue = currentValue - increment;
                }

                if (changedValue <= maxValue && changedValue >= minValue) { // значение попало в рабочий диапазон (не
                    // выходит за min и max границы параметра)
                    requirement.getValue().setCurrentValue(changedValue);

                    notifyRequirementChanged(requirement);
                } else if (direction == RequirementsAdapter3.StepDirection.ADD) { // попытка превысить максимальное
                    // значение параметра
                    requirement.getValue().setCurrentValue(maxValue);
                } else { // попытка выйти за минимальное значение параметра
                    requirement.getValue().setCurrentValue(minValue);
                }

                setNumberWithSeparator(requirement, numberEdit, separator);
            }
        }

        /**
         * Compares the root view's bottom with the bottom of the visible window frame. A gap above
         * 100 dp counts as an open keyboard; at density 2.0 that means more than 200 px.
         */
        private boolean isKeyboardShown(View rootView) {
            final int softKeyboardHeight = 100;

            final Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            final DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
            int heightDiff = rootView.getBottom() - r.bottom;

            return heightDiff > softKeyboardHeight * dm.density;
        }

        /**
         * Returns true for every action, so the input method's default handling, such as moving
         * focus on Next, never runs. Done and Next both drop focus and hide the keyboard.
         */
        private boolean onEditorAction(EditText editText, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                refocusEditText(editText);
                hideKeyboard(v);
            }

            return true;
        }

        private void hideKeyboard(View view) {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        /**
         * The width is half the screen minus two stepper buttons and four small margins. Example:
         * a 1080 px screen, 96 px buttons and a 16 px margin give 540 - 192 - 64 = 284 px.
         */
        private void limitWidth(EditText editText) {
            int buttonSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            int maxWidth = ScreenUtils.getScreenWidth() / 2 - buttonSize * 2 - (int) context
                    .getResources()
                    .getDimension(R.dimen.small_margin) * 4;

            editText.setMaxWidth(maxWidth);
        }

        /**
         * A missing value hides the box but keeps its space in the layout.
         */
        private void bindCheckbox(Requirement requirement, int attrPosition) {
            if (checkImage != null) {
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    updateCheckbox(requirement);
                    setCheckboxClick(requirement, attrPosition);
                } else {
                    checkImage.setVisibility(View.INVISIBLE);
                }
            }
        }

        private boolean isCommentItem(Requirement requirement) {
            return requirement.getId() == -100;
        }

        /**
         * Text in the muted default color gets the light font and everything else regular
         * sans-serif. The choice is made by exact comparison of color ints.
         */
        private Typeface getTextTypeface(int valueColor) {
            final String fontFamily =
                    valueColor == ContextCompat.getColor(context, R.color.attrs_default_text_color) ?
                            "sans-serif-light" : "sans-serif";
            int textStyle = Typeface.NORMAL;

            return Typeface.create(fontFamily, textStyle);
        }

        /**
         * A tap and a focus gain both select the whole text, so typing replaces the old number.
         */
        private void setupClickFocus(final EditText editText) {
            editText.setOnClickListener(v -> focusAndSelectAll(editText, v));
            editText.setOnFocusChangeListener((v, hasFocus) -> selectAllIfFocused(editText, v, hasFocus));
        }

        /**
         * Outside PARAMS mode no click listener is set, so the box only displays the value.
         */
        private void setCheckboxClick(Requirement requirement, int attrPosition) {
            if (mode == RequirementsAdapter3.RequirementsMode.PARAMS) {
                checkImage.setOnClickListener(v -> toggleBoolean(requirement, attrPosition, v));
            }
        }

        private boolean isPhoneItem(Requirement requirement) {
            return requirement.getId() == -200;
        }

        /**
         * Clears focus from the whole window, then turns focusability off and on again, so the
         * field loses focus but can take it on the next tap. The window is cleared only when the
         * context is an AppCompatActivity; otherwise only the toggle runs.
         */
        private void refocusEditText(EditText editText) {
            if (editText != null) {
                if (context instanceof AppCompatActivity) {
                    Window win = ((AppCompatActivity) context).getWindow();
                    if (win != null) {
                        View decorView = win.getDecorView();
                        if (decorView != null) {
                            decorView.clearFocus();
                        }
                    }
                }

                editText.setFocusableInTouchMode(false);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
            }
        }

        private void updateCheckbox(Requirement requirement) {
            Drawable drawable;

            if (requirement.getValue().getBooleanValue()) {
                drawable = checkedDrawable();
            } else {
                drawable = DrawableUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            }

            checkImage.setImageDrawable(drawable);
        }

        /**
         * Order matters here. The filters and the formatting watcher go on first, then the stored
         * number is written, then the requirement watcher is added, so the initial setText is
         * formatted but not emitted as a change. Outside PARAMS mode the steppers are removed and
         * the field is disabled.
         */
        private void bindNumber(Requirement requirement, int attrPosition) {
            if (minusButton != null && numberEdit != null && plusButton != null) {
                int valueColor = getValueColor(requirement);
                Typeface textTypeface = getTextTypeface(valueColor);

                numberEdit.setTextColor(valueColor);

                if (textTypeface != null) {
                    nameView.setTypeface(textTypeface);
                }

                if (requirement.getValue() != null) {
                    final String separator = NumberUtils.getDecimalSeparatorString();
                    final String separatorLong = NumberUtils.getGroupingSeparatorString();

                    if (mode == RequirementsAdapter3.RequirementsMode.PARAMS) {
                        setupStepClick(minusButton, numberEdit, RequirementsAdapter3.StepDirection.SUB, requirement, separator);
                    } else {
                        minusButton.setVisibility(View.GONE);
                    }

                    if (mode == RequirementsAdapter3.RequirementsMode.PARAMS) {
                        setupStepClick(plusButton, numberEdit, RequirementsAdapter3.StepDirection.ADD, requirement, separator);
                    } else {
                        plusButton.setVisibility(View.GONE);
                    }

                    setupClickFocus(numberEdit);
                    limitWidth(numberEdit);
                    setupNumberInput(requirement, numberEdit, separator, separatorLong);
                    setNumberText(requirement, numberEdit);
                    addNumberWatcher(requirement, attrPosition, numberEdit);

                    numberEdit.setEnabled(mode == RequirementsAdapter3.RequirementsMode.PARAMS);

                    if (isStatusOrHistory()) {
                        alignTextEnd(numberEdit);
                        resetRightMargin(numberEdit);
                        removeTextPaddingRight(numberEdit);
                    }
                }

                attachTouchScroll(numberEdit, attrPosition);
            }
        }

        /**
         * Called on every layout pass registered by observeLayout, so focus is dropped whenever
         * the keyboard is found closed.
         */
        private void refocusIfKeyboardHidden(EditText editText) {
            final boolean keyboardShown = isKeyboardShown(editText.getRootView());
            if (!keyboardShown) {
                refocusEditText(editText);
            }
        }

        /**
         * NUM_LIST example: 2.5 has a fraction and is formatted keeping one decimal place, while
         * 3.0 shows "3" through integerFormat. ENUM shows its string, or "-" when that is empty.
         * The arrow is visible only in PARAMS mode.
         */
        private void bindList(Requirement requirement) {
            if (requirement != null) {
                if (requirement.getValue() != null) {
                    final int valueColor = getValueColor(requirement);
                    final Typeface textTypeface = getTextTypeface(valueColor);

                    valueView.setTextColor(valueColor);

                    if (textTypeface != null) {
                        nameView.setTypeface(textTypeface);
                    }

                    final Requirement.Value value = requirement.getValue();

                    if (value != null) {
                        final Requirement.ValueType valueType = value.getValueType();

                        if (valueType == Requirement.ValueType.NUM_LIST) {
                            final double decimalValue = value.getDecimalValue();
                            final int intValue = (int) decimalValue;
                            final double modulo = decimalValue - intValue;

                            String valueViewText;

                            if (modulo != 0) {
                                final String valueString = String.valueOf(decimalValue);
                                final int decimalLength = NumberUtils.countDecimalPlaces((float) decimalValue);

                                if (!TextUtils.isEmpty(valueString)) {
                                    final DecimalFormatter formatter = new DecimalFormatter(decimalFormat,
                                            decimalLength);

                                    valueViewText = formatter.formatKeepingScale(valueString, decimalValue);

                                    valueView.setText(valueViewText);
                                }
                            } else {
                                valueViewText = integerFormat.format(intValue);

                                valueView.setText(valueViewText);
                            }

                        } else if (valueType == Requirement.ValueType.ENUM) {
                            final String text = value.getStringValue();
                            final String valueViewText = TextUtils.isEmpty(text) ? "-" : text;

                            valueView.setText(valueViewText);
                        }

                        final int arrowImageVisibility;

                        if (mode == RequirementsAdapter3.RequirementsMode.PARAMS) {
                            arrowImageVisibility = View.VISIBLE;
                        } else {
                            arrowImageVisibility = View.GONE;
                        }

                        arrowImage.setVisibility(arrowImageVisibility);
                    }

                    if (isStatusOrHistory()) {
                        resetRightMargin(valueView);
                        removeTextPaddingRight(valueView);
                    }
                }
            }
        }

        /**
         * Picks between the muted default color and the primary color. In PARAMS mode, a row is
         * muted for a false boolean, an empty string, or a number, list or enum whose
         * isValueChanged is false. Outside PARAMS mode every row with a value is primary. Service
         * rows without a value are primary only in PARAMS mode with a non-empty comment or phone.
         * A null requirement is muted.
         */
        private int getValueColor(Requirement requirement) {
            final Context appContext = TaxophoneApplication.getAppContext();
            final boolean requirementExists = requirement != null;
            final Requirement.Value requirementValue = requirementExists ? requirement.getValue() :
                    null;

            if (requirementExists && requirementValue != null) {

                if (mode == RequirementsAdapter3.RequirementsMode.PARAMS) {
                    final Requirement.ValueType valueType = requirementValue.getValueType();
                    final boolean isBooleanAndFalse = valueType == Requirement.ValueType.BOOL
                            && !requirementValue.getBooleanValue();

                    final String stringValue = requirementValue.getStringValue();
                    final boolean isStringAndEmpty = valueType == Requirement.ValueType.STR && stringValue != null &&
                            stringValue.isEmpty();

                    final boolean isNumber = valueType == Requirement.ValueType.NUM;
                    final boolean isNumList = valueType == Requirement.ValueType.NUM_LIST;
                    final boolean isEnum = valueType == Requirement.ValueType.ENUM;

                    final boolean isNumberValueCleared = isNumber && !requirementValue.isValueChanged();
                    final boolean isNumListValueCleared = isNumList && !requirementValue.isValueChanged();
                    final boolean isEnumValueCleared = isEnum && !requirementValue.isValueChanged();

                    final boolean valueCleared = isNumberValueCleared || isNumListValueCleared || isEnumValueCleared;

                    if (isBooleanAndFalse || isStringAndEmpty || valueCleared) {
                        return ContextCompat.getColor(appContext, R.color.attrs_default_text_color);
                    }
                }

                return ContextCompat.getColor(appContext, R.color.primary_text_color);
            } else if (requirementExists) {
                if (mode == RequirementsAdapter3.RequirementsMode.PARAMS) {
                    final boolean commentItem = isCommentItem(requirement) && !getOrderComment().isEmpty();

                    final boolean phoneItem = isPhoneItem(requirement) && !getOrderPhone().isEmpty();

                    if (commentItem || phoneItem) {
                        return ContextCompat.getColor(appContext, R.color.primary_text_color);
                    }
                }
            }

            return ContextCompat.getColor(appContext, R.color.attrs_default_text_color);
        }

        /**
         * Styles and names the row, trims the name to the configured line count, then dispatches
         * by value type. Rows without a value are the service rows and get their subtitle.
         * NUM_LIST and ENUM rows become clickable only in PARAMS mode.
         */
        void bind(final Requirement requirement, final int attrPosition) {
            final int valueColor = getValueColor(requirement);
            final Typeface textTypeface = getTextTypeface(valueColor);

            nameView.setTextColor(valueColor);

            if (textTypeface != null) {
                nameView.setTypeface(textTypeface);
            }

            // subTitleView is looked up only for link rows, so this branch relies on rows without
            // an id being the -100 and -200 service rows.
            if (!requirement.hasId()) {
                subTitleView.setTextColor(valueColor);
                subTitleView.setTypeface(textTypeface);
            }

            nameView.setText(requirement.getName());

            final int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            ellipsizeLines(nameView, maxLines);

            if (requirement.getValue() != null) {
                switch (requirement.getValue().getValueType()) {
                    case BOOL:
                        bindCheckbox(requirement, attrPosition);
                        break;

                    case NUM:
                        bindNumber(requirement, attrPosition);
                        break;

                    case NUM_LIST:
                    case ENUM:

                        if (mode == RequirementsAdapter3.RequirementsMode.PARAMS) {
                            RequirementsAdapter.this.bindClickListener(rootView, attrPosition);
                        }

                        bindList(requirement);
                        break;

                    case STR:
                        bindStringField(requirement, nameView, textEdit, attrPosition);
                        // Adds the layout listener that drops focus from the text field once the
                        // keyboard closes.
                        observeLayout(textEdit);
                        break;
                }
            } else {
                bindSubTitle(requirement);
            }
        }

    }
}
