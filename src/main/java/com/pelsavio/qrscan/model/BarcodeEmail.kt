/*
 * Carries a parsed email barcode and flattens it to a Parcel. The nullable Int type is written
 * behind a presence flag because Parcel has no nullable int writer, and ParcelCreator reads
 * everything back in the exact write order.
 */
package com.pelsavio.qrscan.model

import android.os.Parcel
import android.os.Parcelable

data class BarcodeEmail(val type: Int?, val address: String?, val subject: String?,
                        val body: String?) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A leading 0 marks a missing type, 1 is followed by the type value
        if (type == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(type)
        }
        out.writeString(address)
        out.writeString(subject)
        out.writeString(body)
    }

    override fun describeContents() = 0

    class ParcelCreator : Parcelable.Creator<BarcodeEmail> {

        /**
         * The flag is read before the type because arguments evaluate left to right. For example,
         * a parcel starting 1, 3 yields type 3, while a leading 0 yields null and the strings
         * follow directly.
         */
        override fun createFromParcel(parcel: Parcel) = BarcodeEmail(if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString())


        override fun newArray(size: Int) = arrayOfNulls<BarcodeEmail>(size)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BarcodeEmail> = ParcelCreator()
    }
}
