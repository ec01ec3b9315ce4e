/*
 * Holds the purchase identifier for disabling advertising and the license key constant.
 */
package kz.meltarex.uspevayka.helper;

public class Purchases {
    public static String PURCHASE_ID_DISABLE_ADVERTISING = "disable_advertising";

    public final static String PURCHASE_LICENSE_KEY = "YOUR_BASE64_LICENSE_KEY";
}
