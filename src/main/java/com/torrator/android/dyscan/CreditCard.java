/*
 * Carries the scan result through an Intent as a Parcelable; a new card has a null number and a
 * month and year of 0, and the classifier reads month 0 as no expiry yet.
 */
package com.torrator.android.dyscan;

import android.os.Parcel;
import android.os.Parcelable;

/** A scanned card: the number (digits only), the expiry month (1-12) and the four-digit year. */
public final class CreditCard implements Parcelable {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;

    public CreditCard() { }

    /**
     * Fields must be read in the order writeToParcel writes them: number, month, year.
     */
    private CreditCard(Parcel in) {
        cardNumber = in.readString();
        expiryMonth = in.readInt();
        expiryYear = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardNumber);
        out.writeInt(expiryMonth);
        out.writeInt(expiryYear);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild cards from a parcel.
     */
    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
