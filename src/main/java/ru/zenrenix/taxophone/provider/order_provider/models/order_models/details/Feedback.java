/*
 * Pairs a numeric rating with a text comment for an order, built through the constructor or by
 * Gson from the "rating" and "text" keys. It is Serializable so it can be passed where Java
 * serialization is needed.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Feedback implements Serializable {

    @SerializedName("rating")
    private int rating;

    @SerializedName("text")
    private String text;

    public Feedback(int rating, String text) {
        this.rating = rating;
        this.text = text;
    }

    public int getRating() {
        return rating;
    }

    public String getText() {
        return text;
    }
}
