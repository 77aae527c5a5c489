/*
 * Gson fills code from the reply. code starts at -1, so a reply without a code reads as
 * unsuccessful.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.set_crew;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the set_crew request; only the result code is read.
 */
public class SetCrewResponse {
    @SerializedName("code")
    private int code = -1;

    public boolean isSuccessful() {
        return code == 0;
    }
}
