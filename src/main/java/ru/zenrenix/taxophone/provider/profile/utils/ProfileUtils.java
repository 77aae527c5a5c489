/*
 * Static-only helper that forwards the profile validity check to BaseModel, so callers can test a
 * ProfileInfo without using BaseModel directly.
 */
package ru.zenrenix.taxophone.provider.profile.utils;

import ru.zenrenix.taxophone.provider.base.models.BaseModel;
import ru.zenrenix.taxophone.provider.profile.models.ProfileInfo;

public final class ProfileUtils {

    /**
     * Private, so the class cannot be instantiated.
     */
    private ProfileUtils() {
    }

    /**
     * Same rule as BaseModel.isValid: non-null and loaded from the server.
     */
    public static boolean isValid(ProfileInfo profileInfo) {
        return BaseModel.isValid(profileInfo);
    }
}
