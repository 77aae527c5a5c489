/*
 * Holds the money, time and distance figures of a finished ride, and derives from them a
 * payment-type code and display strings. The constructor stores the values and then picks the
 * payment type once, so the code reflects the sums passed in at construction. The two format
 * methods read the application context and the shared distance helpers each time they are called.
 */
package ru.zenrenix.taxophone.provider.order.data;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.util.DecimalFormatFactory;

public class Fare implements Serializable {
    private double totalCost;
    private double cashSum;
    private double cashlessSum;
    private double discount;
    private double cardSum;
    private long durationSeconds;
    private double distance;
    private String paymentType;
    private String label;

    public Fare(double totalCost, double cashSum, double cashlessSum, double discount, double cardSum, long durationSeconds, double distance) {
        this.totalCost = totalCost;
        this.cashSum = cashSum;
        this.cashlessSum = cashlessSum;
        this.discount = discount;
        this.cardSum = cardSum;
        this.durationSeconds = durationSeconds;
        this.distance = distance;

        resolvePaymentType();
    }

    /**
     * Checks the sums in priority order. Any positive card sum wins over everything else. Next
     * comes a mix of cash and cashless, then cashless alone. When none of the three sums is
     * positive the result is cash. Example: cardSum 0, cashSum 100 and cashlessSum 50 give
     * cashless_n_cash.
     */
    private void resolvePaymentType() {
        if (cardSum > 0) {
            paymentType = "card";
        } else if (cashSum > 0 && cashlessSum > 0) {
            paymentType = "cashless_n_cash";
        } else if (cashlessSum > 0) {
            paymentType = "cashless";
        } else {
            paymentType = "cash";
        }
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getLabel() {
        return label;
    }

    public double getTotalCost() {
        return totalCost;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getDiscount() {
        return discount;
    }

    public double getCardSum() {
        return cardSum;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public double getDistance() {
        return distance;
    }

    public String formatDuration() {
        long hours = TimeUnit.SECONDS.toHours(durationSeconds);
        // Minutes are what remains after the whole hours are taken out. For 3725 seconds,
        // toMinutes gives 62 and toHours gives 1, so minutes is 62 - 60 = 2. Leftover seconds are
        // dropped.
        long minutes = TimeUnit.SECONDS.toMinutes(durationSeconds) - (TimeUnit.SECONDS.toHours((durationSeconds)) * 60);

        // Under an hour only the minutes template is used, so 300 seconds renders through
        // time_minutes_abbr with the value 5.
        if (hours == 0) {
            return TaxophoneApplication.getAppContext().getString(R.string.time_minutes_abbr, minutes);
        }

        return TaxophoneApplication.getAppContext().getString(R.string.time_hours_minutes_abbr, hours, minutes);
    }

    public String formatDistance() {
        // The raw distance is passed through convertDistance before it is formatted.
        return DecimalFormatFactory.formatDistance(DecimalFormatFactory.convertDistance(distance));
    }
}
