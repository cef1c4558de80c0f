/*
 * Maps a decoded barcode's driver-license part onto the app's BarcodeDriverLicense model, field
 * for field under the same names.
 */
package barcode.parse

import barcode.result.BarcodeParseResult
import com.pelsavio.qrscan.model.BarcodeDriverLicense

/**
 * A null driverLicenseFields still yields a license object, with every field set to null.
 */
fun BarcodeParseResult.toBarcodeDriverLicense(): BarcodeDriverLicense {
    // Values pass through unchanged, so dates and gender keep the decoder's raw text; named
    // arguments make the argument order irrelevant.
    return BarcodeDriverLicense(
        addressCity = driverLicenseFields?.addressCity,
        addressState = driverLicenseFields?.addressState,
        addressStreet = driverLicenseFields?.addressStreet,
        addressZip = driverLicenseFields?.addressZip,
        birthDate = driverLicenseFields?.birthDate,
        expiryDate = driverLicenseFields?.expiryDate,
        firstName = driverLicenseFields?.firstName,
        gender = driverLicenseFields?.gender,
        issueDate = driverLicenseFields?.issueDate,
        issuingCountry = driverLicenseFields?.issuingCountry,
        lastName = driverLicenseFields?.lastName,
        licenseNumber = driverLicenseFields?.licenseNumber,
        middleName = driverLicenseFields?.middleName,
        documentType = driverLicenseFields?.documentType,
    )
}
