// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served on Maven Central): makes the PaymentsClient.
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {

    private Wallet() {
    }

    /**
     * The context is ignored here; the library's client is bound to the Context or Activity it is
     * given.
     */
    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient(options != null ? options.getEnvironment() : WalletConstants.ENVIRONMENT_PRODUCTION);
    }

    public static final class WalletOptions {

        private final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public int getEnvironment() {
            return environment;
        }

        public static final class Builder {

            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
