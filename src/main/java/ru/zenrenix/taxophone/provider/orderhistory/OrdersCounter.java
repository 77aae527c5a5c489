package ru.zenrenix.taxophone.provider.orderhistory;

import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

/**
 * Класс, необходимый для работы со счетчиком количества заказов.
 */
public class OrdersCounter {
    /**
     * Функция позволяет получить сохранённое количество заказов.
     *
     * @return количество заказов.
     */
    public int getOrdersCount() {
        // Only reads the value stored under orders_count. This class never writes it.
        return PreferenceStore.getInstance().getInt("orders_count");
    }
}
