/*
 * Gson-mapped base for server replies whose numeric code field signals success when zero.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("code")
    protected int code;

    public boolean isSuccess() {
        return code == 0;
    }
}
