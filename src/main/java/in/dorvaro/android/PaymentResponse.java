/*
 * An immutable pair of an int status and a message that travels between activities inside an
 * Intent. writeToParcel and the Parcel constructor must use the same order, int first and then
 * string, or the values come back misread.
 */
package in.dorvaro.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a payment, returned under DorvaRoPaymentManager.PAYMENT_RESPONSE.
 */
public class PaymentResponse implements Parcelable {

    private int status;
    private String message;

    public PaymentResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected PaymentResponse(Parcel in) {
        status = in.readInt();
        message = in.readString();
    }

    /**
     * CREATOR is the public static field Android looks up to rebuild the object from a Parcel,
     * singly or as an array.
     */
    public static final Creator<PaymentResponse> CREATOR = new Creator<PaymentResponse>() {
        @Override
        public PaymentResponse createFromParcel(Parcel in) {
            return new PaymentResponse(in);
        }

        @Override
        public PaymentResponse[] newArray(int size) {
            return new PaymentResponse[size];
        }
    };

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(message);
    }
}
