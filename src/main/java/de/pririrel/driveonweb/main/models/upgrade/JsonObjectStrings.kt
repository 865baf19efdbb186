package de.pririrel.driveonweb.main.models.upgrade

/**
 * Keys of the upgrade JSON objects. toString() gives the key: the server's field names
 * for the account answer (user, address, accountRate and their fields), and own keys
 * for the values the upgrade steps keep in UpgradeConstants.upgradeData.
 */
enum class JsonObjectStrings(private val key: String) {
    OBJECT_USER("user"),
    OBJECT_ADDRESS("address"),
    OBJECT_ACCOUNTRATE("accountRate"),
    UMSTID("umstidNr"),
    ACCOUNTTYPE("accountType"),
    QUOTA("quota"),
    NUMBEROFUSERS("users"),
    COUNTRY("country"),
    SALUTATION("salutation"),
    FIRSTNAME("firstname"),
    LASTNAME("lastname"),
    EMAIL("email"),
    STREET("street"),
    HOUSENR("houseNr"),
    ZIPCODE("zipCode"),
    CITY("city"),
    COMPANY("company"),
    LASTSTEP("lastStep"),
    STEP1STORAGESIZE("step1StorageSize"),
    STEP1NUMBEROFUSERS("step1NumberOfUsers"),
    STEP1COUNTRY("step1Country"),
    STEP1TOTALAMOUNT("step1TotalAmount"),
    STEP1PACKAGEID("step1PackageId"),
    AGB_ACCEPTED("agbAccepted"),
    DATA_PRIVACY_ACCEPTED("dataPrivacyAccepted"),
    ADV_DOWNLOADED("advDownloaded"),
    ADV_ACCEPTED("advAccepted"),
    STEP2SALUTATION("step2Salutation"),
    STEP2FIRSTNAME("step2Firstname"),
    STEP2LASTNAME("step2Lastname"),
    STEP2EMAIL("step2Email"),
    STEP2STREET("step2Street"),
    STEP2HOUSENR("step2HouseNr"),
    STEP2ZIPCODE("step2ZipCode"),
    STEP2CITY("step2City"),
    STEP2COMPANY("step2Company"),
    STEP2PHONE("step2Phone");

    override fun toString(): String = key
}
