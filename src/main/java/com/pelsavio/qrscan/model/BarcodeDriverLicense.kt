/*
 * Holds the fields read from a driver license barcode, all as nullable strings, and makes them
 * Parcelable so an instance can be passed through a Parcel. writeToParcel writes the fourteen
 * fields in declaration order. The nested ParcelCreator reads them back in that same order into
 * positional constructor arguments, so the two lists must stay aligned. The companion's static
 * CREATOR field is what the Android Parcelable machinery looks up to rebuild the object.
 */
package com.pelsavio.qrscan.model

import android.os.Parcel
import android.os.Parcelable

data class BarcodeDriverLicense(
        val addressCity: String?,
        val addressState: String?,
        val addressStreet: String?,
        val addressZip: String?,
        val birthDate: String?,
        val documentType: String?,
        val expiryDate: String?,
        val firstName: String?,
        val gender: String?,
        val issueDate: String?,
        val issuingCountry: String?,
        val lastName: String?,
        val licenseNumber: String?,
        val middleName: String?
) : Parcelable {

    /**
     * Each field is written with writeString, which also accepts null, so absent values survive
     * the round trip. Adding, removing or reordering a field here needs the same change in
     * createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(addressCity)
        out.writeString(addressState)
        out.writeString(addressStreet)
        out.writeString(addressZip)
        out.writeString(birthDate)
        out.writeString(documentType)
        out.writeString(expiryDate)
        out.writeString(firstName)
        out.writeString(gender)
        out.writeString(issueDate)
        out.writeString(issuingCountry)
        out.writeString(lastName)
        out.writeString(licenseNumber)
        out.writeString(middleName)
    }

    override fun describeContents() = 0

    class ParcelCreator : Parcelable.Creator<BarcodeDriverLicense> {

        /**
         * Each readString consumes the next string in the parcel, and Kotlin evaluates arguments
         * left to right, so the nth argument receives the nth field written by writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel) = BarcodeDriverLicense(parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
        )


        override fun newArray(size: Int) = arrayOfNulls<BarcodeDriverLicense>(size)
    }


    companion object {
        /**
         * JvmField exposes CREATOR as a static field on the class, which is where the Parcelable
         * framework looks for the creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BarcodeDriverLicense> = ParcelCreator()
    }
}
