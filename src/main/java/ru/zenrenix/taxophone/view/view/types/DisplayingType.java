/*
 * Eighteen panel states covering crew type, requirements, payment, pre-order time, partner frames,
 * the special transport steps, comments, phone, addresses and crew choice. NOTHING_SELECTED has
 * ordinal 0.
 */
package ru.zenrenix.taxophone.view.view.types;

/**
 * What the menu tabs and the footer button are showing. MenuTabsAndButtonView switches on
 * ordinal(), so new constants go at the end only.
 */
public enum DisplayingType {
    NOTHING_SELECTED,
    SELECTING_CREW_TYPE,
    SELECTING_REQUIREMENTS,
    SELECTING_PAYMENT_OPTIONS,
    SELECTING_PRE_ORDER_TIME,
    FRAME_PARTNER,
    SELECTING_SPECIAL_TRANSPORT_REQUEST,
    SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
    ADDING_SPECIAL_TRANSPORT,
    SELECTING_WORK_TYPE,
    SELECTING_WORK_ATTRS,
    SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT,
    SELECTING_WORK_TIME,
    ADDING_COMMENT,
    ADDING_PHONE,
    EDITING_ALL_ADDRESS,
    SELECTING_CREW,
    PARTNER
}
