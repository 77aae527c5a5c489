/*
 * Builds two fixed lists of feedback choices, one for a good rating and one for a bad one. Each
 * list holds four entries, and each entry pairs a string resource id with the flag false. Every
 * call returns a new mutable list, so a caller can change its copy without affecting later calls.
 */
package ru.zenrenix.taxophone.provider.order_provider.json;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteStop;

public class FinishOrderChoices {

    /**
     * The double-brace form creates an anonymous ArrayList subclass. Entries keep resource order 0
     * to 3, and the bad list below follows the same order.
     */
    public static List<RouteStop> goodFeedbackChoices() {
        return new ArrayList<RouteStop>() {{
            add(new RouteStop(R.string.finish_order_choice_0_good_msg, false));
            add(new RouteStop(R.string.finish_order_choice_1_good_msg, false));
            add(new RouteStop(R.string.finish_order_choice_2_good_msg, false));
            add(new RouteStop(R.string.finish_order_choice_3_good_msg, false));
        }};
    }

    public static List<RouteStop> badFeedbackChoices() {
        return new ArrayList<RouteStop>() {{
            add(new RouteStop(R.string.finish_order_choice_0_bad_msg, false));
            add(new RouteStop(R.string.finish_order_choice_1_bad_msg, false));
            add(new RouteStop(R.string.finish_order_choice_2_bad_msg, false));
            add(new RouteStop(R.string.finish_order_choice_3_bad_msg, false));
        }};
    }
}
