package ru.zenrenix.taxophone.provider.orderhistory;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order.data.Order;

/**
 * Класс в обязанности которого входит преобразование информации о заказе в читабельный вид,
 * для последующего отображения в списке заказов (либо их деталях).
 */
public class OrderHistoryFormatter {
    private static OrderHistoryFormatter instance;

    public static OrderHistoryFormatter getInstance() {
        if (instance == null) {
            synchronized (OrderHistoryFormatter.class) {
                if (instance == null) {
                    instance = new OrderHistoryFormatter();
                }
            }
        }
        return instance;
    }

    /**
     * Функция для сравнения двух заказов из истории. Сравнение происходит по параметру даты.
     */
    private static int compareByDate(
            SimpleDateFormat simpleDateFormat,
            Order order1,
            Order order2) {
        // Returns 0 (treated as equal) when either order is null or either date fails to parse.
        int comparison = 0;

        if (order1 != null && order2 != null) {
            try {
                Date date1 = simpleDateFormat.parse(order1.getFinishTime());
                Date date2 = simpleDateFormat.parse(order2.getFinishTime());
                // The arguments are reversed on purpose, so a later date sorts before an earlier
                // one and the newest orders come first.
                comparison = date2.compareTo(date1);
            } catch (ParseException ignored) {
            }
        }

        return comparison;
    }

    /**
     * Создать шаблон для парсинга даты в строке, формат должен быть таким же, как на сервере.
     */
    private SimpleDateFormat createServerFormat() {
        // The server pattern is 14 digits, year to seconds, with no separators. Locale.US keeps
        // parsing the same whatever the device locale is.
        return new SimpleDateFormat(
                "yyyyMMddHHmmss",
                Locale.US);
    }

    /**
     * Создать шаблон для форматирования даты в строке, который будет использоваться
     * при формировании заголовка истории.
     */
    private SimpleDateFormat createDisplayFormat() {
        return new SimpleDateFormat(
                "dd.MM.yyyy  HH:mm",
                Locale.getDefault());
    }

    /**
     * Преобразует информацию о заказе в формат, который будет показан пользователю.
     *
     * @param date информация о заказе - дата.
     */
    public String formatTitle(String date) {
        // A null or empty date gives null, and so does a date that does not match the server
        // pattern.
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        SimpleDateFormat serverFormat = createServerFormat();
        SimpleDateFormat displayFormat = createDisplayFormat();
        try {
            return String.format(
                    TaxophoneApplication.getAppContext().getString(
                            R.string.activity_orders_history_item_title),
                    displayFormat.format(serverFormat.parse(date))
            );
        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * The date alone, in the display format; null for an empty date or one that does not match the
     * server pattern.
     */
    public String formatDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            return createDisplayFormat().format(createServerFormat().parse(date));
        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * Функция для получения объекта Comparator, необходимого для сравнения двух заказов.
     * Для сравнения используется параметр даты.
     */
    public Comparator<Order> getDateComparator() {
        // One SimpleDateFormat is shared by every call of this comparator. SimpleDateFormat is not
        // thread-safe, so use one comparator per thread.
        SimpleDateFormat serverFormat = createServerFormat();
        return (order1, order2) -> {
            return OrderHistoryFormatter.compareByDate(serverFormat, order1, order2);
        };
    }
}
