/*
 * Lets each server-loaded model carry whether it reflects a successful load; callers set the state
 * after loading and test it with the null-safe isValid.
 */
package ru.zenrenix.taxophone.provider.base.models;

/**
 * Base of the models loaded from the server. It records whether the model came from a successful
 * load (NETWORK_VALID) or is missing, outdated or failed (NETWORK_INVALID).
 */
public class BaseModel {

    public enum NetworkState {
        NETWORK_VALID,
        NETWORK_INVALID
    }

    /**
     * Transient, so Gson neither reads nor writes it. A model made by Gson therefore starts with
     * null, which isValid treats like NETWORK_INVALID.
     */
    private transient NetworkState networkState = NetworkState.NETWORK_INVALID;

    /**
     * Can return null, for example after setNetworkState(null), so checks for validity should go
     * through isValid.
     */
    public NetworkState getNetworkState() {
        return networkState;
    }

    public void setNetworkState(NetworkState networkState) {
        this.networkState = networkState;
    }

    /**
     * True only for a non-null model whose state is NETWORK_VALID.
     */
    public static boolean isValid(BaseModel model) {
        // Identity comparison is exact for enum constants; a null state gives false, just like
        // NETWORK_INVALID.
        return model != null && model.networkState == NetworkState.NETWORK_VALID;
    }
}
