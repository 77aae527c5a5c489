/*
 * Lazily created singleton holding one volatile flag. The flag is false until setShown is called
 * and is not persisted here, so it lasts only as long as this instance.
 */
package ru.zenrenix.taxophone.provider.ripple;

/**
 * Whether the pulse ("ripple") animation around the pickup point has been shown.
 */
public class RippleProvider {

    private static RippleProvider instance;

    private volatile boolean shown;

    private RippleProvider() {
    }

    public static RippleProvider getInstance() {
        if (instance == null) {
            synchronized (RippleProvider.class) {
                if (instance == null) {
                    instance = new RippleProvider();
                }
            }
        }
        return instance;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
