/*
 * Collects the merchant code, encrypted data, checksum and payment URL through a fluent builder
 * into one object that DorvaRoPaymentManager reads when it launches the payment screen.
 */
package in.dorvaro.android;

import android.support.annotation.NonNull;

/**
 * Holds the four values passed to the payment screen. Fields are package-private so
 * DorvaRoPaymentManager can read them directly.
 */
public class DorvaRoParams {

    String mcode;
    String encData;
    String checksum;
    String paymentUrl;

    public static class Builder {

        /**
         * Each builder holds one instance and build() hands out that same object, so setters
         * called after build() still change it, and any field never set stays null.
         */
        private DorvaRoParams params;

        public Builder() {
            this.params = new DorvaRoParams();
        }

        public Builder setMcode(@NonNull String mcode) {
            this.params.mcode = mcode;
            return this;
        }

        public Builder setEncData(@NonNull String encData) {
            this.params.encData = encData;
            return this;
        }

        public Builder setCheckSum(@NonNull String checkSum) {
            this.params.checksum = checkSum;
            return this;
        }

        public Builder setPaymentUrl(@NonNull String paymentUrl){
            this.params.paymentUrl = paymentUrl;
            return this;
        }

        public DorvaRoParams build() {
            return this.params;
        }
    }
}
