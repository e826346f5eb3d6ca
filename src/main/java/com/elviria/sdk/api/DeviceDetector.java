/*
 * Identifies the running Android device and its network connection, and turns both into short text
 * labels. detectDevice matches Build.MANUFACTURER and Build.MODEL against fixed strings and stores
 * a Manufacturer value and an integer id in static fields. A static flag makes getDeviceId,
 * getDeviceManufacturer and manufacturer run that detection lazily on their first call, and again
 * after reset clears the flag. The integer ids also serve as indexes into the DEVICE_NAMES table,
 * which name uses to build a readable label. carrier and model read system services and display
 * metrics through Config.getContext, so they depend on that context having been set.
 */
package com.elviria.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.elviria.core.Utils.LogSdk;

/**
 * Has only static state and methods, so every caller in the process shares one detection result.
 */
class DeviceDetector {
    /**
     * Set to true only at the very end of detectDevice. If detection throws part way, the flag
     * stays false and the next getter call runs detection again.
     */
    private static boolean deviceDetected = false;
    /**
     * Holds the last id that detectDevice assigned and starts at OTHER. Only a model branch that
     * matches writes it, so an unmatched model keeps whatever value was stored before.
     */
    private static int sDeviceId = 0;
    /**
     * OTHER is 0 and is also index 0 of DEVICE_NAMES, the entry that name uses as its fallback
     * prefix.
     */
    public static final int OTHER = 0;

    /**
     * Every device id is an index into DEVICE_NAMES, so a new id must stay below that array's
     * length of 120 and needs a name entry to be labelled. Values are grouped by maker and are not
     * contiguous: Samsung spans 20 to 38, for example, while 16 to 19 are unused.
     */
    public final static int HTC_EVO = 1;
    public final static int HTC_DESIRE = 2;
    public final static int HTC_HERO = 3;
    public final static int HTC_DESIRE_HD = 4;
    public final static int HTC_DESIRE_Z = 5;
    public final static int HTC_WILDFIRE = 6;
    public final static int HTC_MYTOUCH_4G = 7;
    public final static int NEXUS_ONE = 8;
    public final static int HTC_EVO_SHIFT = 9;
    public final static int HTC_THUNDERBOLT = 10;
    public final static int HTC_INCREDIBLE_2 = 11;
    public final static int HTC_INCREDIBLE = 12;
    public final static int HTC_SENSATION = 13;
    public final static int HTC_EVO_3D = 14;
    public final static int HTC_INSPIRE_4G = 15;
    public final static int NEXUS_S = 31;
    public final static int GALAXY_NEXUS = 37;

    // SAMSUNG
    public final static int SAMSUNG_GALAXY_S_NO_FFC = 20;
    public final static int SAMSUNG_GALAXY_S_FFC = 21;
    public final static int SAMSUNG_GALAXY_S_INT = 22;
    public final static int SAMSUNG_EPIC = 23;
    public final static int SAMSUNG_VIBRANT_TMOBILE = 24;
    public final static int SAMSUNG_GALAXY_S_4G = 25;
    public final static int SAMSUNG_GALAXY_TAB_NO_FFC = 26;
    public final static int SAMSUNG_GALAXY_TAB_FFC = 27;
    public final static int SAMSUNG_GALAXY_TAB_FFC_RC = 28;
    public final static int SAMSUNG_GALAXY_TAB_INT = 29;
    public final static int SAMSUNG_GALAXY_TAB_TMOBILE = 30;
    public final static int SAMSUNG_GALAXY_TAB_10_1 = 34;

    public final static int SAMSUNG_SIDEKICK = 33;
    public final static int SAMSUNG_INFUSE_4G = 35;
    public final static int SAMSUNG_GALAXY_S_II = 36;
    public final static int SAMSUNG_GALAXY_S_IV = 38;
    public final static int SAMSUNG_CHARGE = 32;

    public final static int NEXUS_7_FIRST_GEN = 39;

    // MOTOROLA
    public final static int MOTOROLA_DROID = 40;
    public final static int MOTOROLA_MILESTONE = 41;
    public final static int MOTOROLA_MILESTONE_XT720 = 42;
    public final static int MOTOROLA_DROID_2 = 43;
    public final static int MOTOROLA_DROID_X = 44;
    public final static int MOTOROLA_DROID_PRO = 45;
    public final static int MOTOROLA_ATRIX_4G = 46;
    public final static int MOTOROLA_DROID_BIONIC = 47;
    public final static int MOTOROLA_XOOM = 48;
    public final static int MOTOROLA_DROID_X2 = 49;

    // DELL
    public final static int DELL_STREAK = 60;
    public final static int DELL_STREAK_7 = 61;
    public final static int DELL_STREAK_10PRO = 62;

    // Sony
    public final static int SONY_ERICSSON_X10 = 100;
    public final static int SONY_ERICSSON_XPERIA_PLAY = 101;
    public final static int SONY_XPERIA_Z = 102;

    // LG
    public final static int LG_ALLY = 80;
    public final static int LG_OPTIMUS_2X = 81;
    public final static int LG_REVOLUTION_4G = 82;
    public final static int LG_THRILL_4G = 83;
    public final static int LG_OPTIMUS_BLACK = 84;

    // LENOVO
    public final static int LENOVO_VENTANA = 70;
    public final static int LENOVO_INDIGO = 71;
    public final static int LENOVO_A7 = 72;

    // VIZIO
    public final static int VIZIO_VTAB = 104;

    // Tablets
    public final static int ARCHOS_101_AND_80 = 110;
    public final static int XYBOARD_8_AND_10 = 111;


    /**
     * Starts as OTHER. detectDevice writes it only when the manufacturer string is empty or
     * matches one of its checks, so an unmatched maker keeps the earlier value.
     */
    private static Manufacturer sDeviceManufacturer = Manufacturer.OTHER;

    /**
     * Coarse maker categories. manufacturer() reports the lower-cased constant name, so renaming a
     * constant changes that output; for example SAMSUNG is reported as "samsung".
     */
    public enum Manufacturer {
        OTHER,
        HTC,
        SAMSUNG,
        MOTOROLA,
        DELL,
        LG,
        NVIDIA,
        VIZIO,
        HUAWEI,
        SONY,
        ASUS
    }

    /**
     * Builds a connection label. A Wi-Fi network gives "WiFi", any other active network gives
     * "<operator>:<generation>", no active network gives "undefined", and any exception along the
     * way gives "Carrier:UNKNOWN".
     */
    public static String carrier() {
        String ret;
        try {
            // If Config.getContext() returns null, this line throws, and the catch below turns
            // that into "Carrier:UNKNOWN".
            ConnectivityManager cm = (ConnectivityManager) Config.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when no network is active, and that case is
            // reported as "undefined" rather than as an error.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo != null) {
                int type = networkInfo.getType();
                int subType = networkInfo.getSubtype();

                // Every type other than Wi-Fi, not only mobile, goes to the telephony branch, so
                // its label is built from the operator name and the subtype.
                if (type == ConnectivityManager.TYPE_WIFI) {
                    ret = "WiFi";
                } else {
                    ret = ((TelephonyManager) Config.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                    // An empty operator name is replaced by the literal "Carrier", so the label
                    // always has text before the colon. For example, an empty name on an LTE
                    // subtype yields "Carrier:LTE".
                    if (ret.isEmpty()) {
                        ret = "Carrier";
                    }
                    // Example: operator "Op" with an HSPA subtype gives "Op:3G", and a subtype not
                    // listed in getNetworkTypeName gives "Op:UNKNOWN".
                    ret = ret + ":" + getNetworkTypeName(subType);
                }
            } else {
                ret = "undefined";
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers always get a string back instead
            // of an exception.
            LogSdk.e("DeviceDetector", e.getMessage());
            ret = "Carrier:UNKNOWN";
        }
        return ret;
    }

    /**
     * Maps a TelephonyManager network type constant to a generation label, with several radio
     * technologies sharing each label. Any value not listed, including unknown types, returns
     * "UNKNOWN" after an info log.
     */
    static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G"; // 2G
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G"; // 3G
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE"; // 4G
            default:
                LogSdk.i("DeviceDetector", " cannot detect network type: " + networkType);
                return "UNKNOWN";
        }
    }

    /**
     * Returns the table name followed by the raw manufacturer and model in parentheses. An id
     * whose slot is null falls back to the OTHER entry: HTC_INCREDIBLE (12) has no name, so it
     * yields "Other(<manufacturer> <model>)". An id outside 0 to 119 throws inside the try and
     * yields "Unknown(<manufacturer> <model>)".
     */
    static String name(int deviceId) {
        String ret;

        try {
            // The OTHER branch and the named-entry branch build the same string; only a null slot
            // changes the prefix.
            if (deviceId == OTHER) {
                ret = DEVICE_NAMES[deviceId] + "(" + Build.MANUFACTURER + " " + Build.MODEL + ")";
            } else if (DEVICE_NAMES[deviceId] != null) {
                ret = DEVICE_NAMES[deviceId] + "(" + Build.MANUFACTURER + " " + Build.MODEL + ")";
            } else {
                ret = DEVICE_NAMES[OTHER] + "(" + Build.MANUFACTURER + " " + Build.MODEL + ")";
            }
        } catch (Exception e) {
            ret = "Unknown(" + Build.MANUFACTURER + " " + Build.MODEL + ")";
        }
        return ret;
    }

    /**
     * Triggers detection if needed through getDeviceId, then appends the API level, giving for
     * example "Other(<manufacturer> <model>) SDK: 19".
     */
    static String name() {
        return name(getDeviceId()) + " SDK: " + android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns the lower-cased enum name for a recognised maker. When the category is OTHER it
     * returns the raw Build.MANUFACTURER text in its original case.
     */
    static String manufacturer() {
        if (!deviceDetected) {
            detectDevice();
        }
        return (sDeviceManufacturer != Manufacturer.OTHER) ? sDeviceManufacturer.toString().toLowerCase() : Build.MANUFACTURER;
    }

    /**
     * Returns Build.MODEL, with " 2013" appended for a Nexus 7 whose display reports a density
     * above 1.5 and exactly 320 dpi. For example, density 2.0 at 320 dpi gives "Nexus 7 2013",
     * while a 160 dpi screen gives the plain model.
     */
    static String model() {
        DisplayMetrics metrics;

        // DisplayMetrics is read only above API level 8 and once the SDK context is set. Otherwise
        // the plain model name is returned.
        if (android.os.Build.VERSION.SDK_INT > 8 && Config.getContext() != null) {
            metrics = Config.getContext().getResources().getDisplayMetrics();
            if (android.os.Build.MODEL.equalsIgnoreCase("nexus 7")) { // tell the 2013 Nexus 7 apart by its screen density
                if (metrics.density > 1.5f && metrics.densityDpi == 320) {
                    return android.os.Build.MODEL + " 2013";
                }
            }
        }

        return android.os.Build.MODEL;
    }


    /**
     * Returns the user-visible release string, not the numeric API level that name() appends.
     */
    public static String os() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Clears only the flag. sDeviceId and sDeviceManufacturer keep their values until the next
     * detectDevice call overwrites them, and it does so only on branches that match.
     */
    public static void reset() {
        deviceDetected = false;
    }

    /**
     * Runs detection lazily on first use or after reset, then returns the cached id.
     */
    public static int getDeviceId() {
        if (!deviceDetected)
            detectDevice();

        return sDeviceId;
    }

    /**
     * Uses the same lazy pattern as getDeviceId, so both getters share one detection pass and one
     * cached result.
     */
    static Manufacturer getDeviceManufacturer() {
        if (!deviceDetected)
            detectDevice();

        return sDeviceManufacturer;
    }

    /**
     * Classifies the device in two independent passes: first the manufacturer by substring checks,
     * then the model by mostly exact, case-insensitive matches. Both results go into static fields
     * before the flag is set. In each chain the first matching branch wins, so placing a new check
     * earlier can shadow later ones.
     */
    private static void detectDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        LogSdk.d("DeviceDetector", "try to detect device manufacturer " + manufacturer);

        if (manufacturer != null)
            manufacturer = manufacturer.toLowerCase();
        // Manufacturer checks use contains, so a value such as "htc corporation" still maps to
        // HTC. LG is the exception: the value must equal "lg" or "lge" exactly, so a name that
        // merely contains those letters is not counted as LG.
        if (manufacturer == null || manufacturer.length() == 0)
            sDeviceManufacturer = Manufacturer.OTHER;
        else if (manufacturer.contains("htc"))
            sDeviceManufacturer = Manufacturer.HTC;
        else if (manufacturer.contains("samsung"))
            sDeviceManufacturer = Manufacturer.SAMSUNG;
        else if (manufacturer.contains("dell"))
            sDeviceManufacturer = Manufacturer.DELL;
        else if (manufacturer.equalsIgnoreCase("lg") || manufacturer.equalsIgnoreCase("lge"))
            sDeviceManufacturer = Manufacturer.LG;
        else if (manufacturer.contains("motorola"))
            sDeviceManufacturer = Manufacturer.MOTOROLA;
        else if (manufacturer.contains("nvidia"))
            sDeviceManufacturer = Manufacturer.NVIDIA;
        else if (manufacturer.contains("vizio"))
            sDeviceManufacturer = Manufacturer.VIZIO;
        else if (manufacturer.contains("huawei"))
            sDeviceManufacturer = Manufacturer.HUAWEI;
        else if (manufacturer.contains("sony"))
            sDeviceManufacturer = Manufacturer.SONY;
        else if (manufacturer.contains("asus"))
            sDeviceManufacturer = Manufacturer.ASUS;

        // The model is used with its original case. Most checks below compare with
        // equalsIgnoreCase, so casing differences in the reported model do not matter for them.
        String model = Build.MODEL;

        // A null or empty model sets OTHER. The Galaxy Nexus check compares against
        // DEVICE_NAMES[GALAXY_NEXUS], so editing that table entry changes which model is
        // recognised. In the Galaxy S II group, startsWith("GT-I9100") is case-sensitive and
        // catches any model beginning with that prefix.
        if (model == null || model.length() == 0)
            sDeviceId = OTHER;
        else if (model.equalsIgnoreCase(DEVICE_NAMES[GALAXY_NEXUS]))
            sDeviceId = GALAXY_NEXUS;
        else if (model.equalsIgnoreCase("GT-P1000"))
            sDeviceId = SAMSUNG_GALAXY_TAB_INT;
        else if (model.equalsIgnoreCase("SGH-T849"))
            sDeviceId = SAMSUNG_GALAXY_TAB_TMOBILE;
        else if (model.equalsIgnoreCase("SPH-P100") ||
                model.equalsIgnoreCase("GT-P1000L") ||
                model.equalsIgnoreCase("GT-P1000M") ||
                model.equalsIgnoreCase("GT-P1000N") ||
                model.equalsIgnoreCase("GT-P1000R") ||
                model.equalsIgnoreCase("GT-P1000T") ||
                model.equalsIgnoreCase("SCH-I800") ||
                model.equalsIgnoreCase("SGH-I987") ||
                model.equalsIgnoreCase("SHW-M180S") ||
                model.equalsIgnoreCase("SHW-M180K") ||
                model.equalsIgnoreCase("SHW-M180L") ||
                model.equalsIgnoreCase("SC-01C"))
            sDeviceId = SAMSUNG_GALAXY_TAB_FFC;
        else if (model.equalsIgnoreCase("GT-P1010"))
            sDeviceId = SAMSUNG_GALAXY_TAB_FFC_RC;
        else if (model.equalsIgnoreCase("SMT-i9100"))
            sDeviceId = SAMSUNG_GALAXY_TAB_NO_FFC;
        else if (model.equalsIgnoreCase("GT-P7510") ||
                model.equalsIgnoreCase("GT-P7500") ||
                model.equalsIgnoreCase("SHW-M380K") ||
                model.equalsIgnoreCase("SHW-M380S") ||
                model.equalsIgnoreCase("SHW-M380W") ||
                model.equalsIgnoreCase("GT-P7300") ||
                model.equalsIgnoreCase("GT-P7310") ||
                model.equalsIgnoreCase("SCH-I905"))
            sDeviceId = SAMSUNG_GALAXY_TAB_10_1;
        else if (model.equalsIgnoreCase("GT-I9000"))
            sDeviceId = SAMSUNG_GALAXY_S_INT;
        else if (model.equalsIgnoreCase("SPH-D700"))
            sDeviceId = SAMSUNG_EPIC;
        else if (model.equalsIgnoreCase("Nexus S"))
            sDeviceId = NEXUS_S;
        else if (model.equalsIgnoreCase("GT-I9000M") ||
                model.equalsIgnoreCase("GT-I9000B") ||
                model.equalsIgnoreCase("GT-I9000L") ||
                model.equalsIgnoreCase("GT-I9003") ||
                model.equalsIgnoreCase("GT-I9003L") ||
                model.equalsIgnoreCase("SPH-M920"))
            sDeviceId = SAMSUNG_GALAXY_S_FFC;
        else if (model.equalsIgnoreCase("SGH-T959V"))
            sDeviceId = SAMSUNG_GALAXY_S_4G;
        else if (model.equalsIgnoreCase("SGH-T959"))
            sDeviceId = SAMSUNG_VIBRANT_TMOBILE;
        else if (model.equalsIgnoreCase("SGH-T839"))
            sDeviceId = SAMSUNG_SIDEKICK;
        else if (model.equalsIgnoreCase("SAMSUNG-SGH-I997"))
            sDeviceId = SAMSUNG_INFUSE_4G;
        else if (model.equalsIgnoreCase("SGH-I897") ||
                model.equalsIgnoreCase("SAMSUNG-SGH-I896") ||
                model.equalsIgnoreCase("SAMSUNG-SGH-I897") ||
                model.equalsIgnoreCase("SCH-I500") ||
                model.equalsIgnoreCase("SC-02B") ||
                model.equalsIgnoreCase("SPH-M910"))
            sDeviceId = SAMSUNG_GALAXY_S_NO_FFC;
        else if (model.equalsIgnoreCase("SCH-I510"))
            sDeviceId = SAMSUNG_CHARGE;
        else if (model.equalsIgnoreCase("GT-I9100") ||
                model.equalsIgnoreCase("GT-I9100G") ||
                model.equalsIgnoreCase("GT-I9100M") ||
                model.equalsIgnoreCase("GT-I9100T") ||
                model.startsWith("GT-I9100") ||
                model.equalsIgnoreCase("GT-I9103") ||
                model.equalsIgnoreCase("SC-02C") ||
                model.equalsIgnoreCase("SHW-M250L") ||
                model.equalsIgnoreCase("SHW-M250K") ||
                model.equalsIgnoreCase("SHW-M250S") ||
                model.equalsIgnoreCase("GT-I9103") ||
                model.equalsIgnoreCase("SGH-i708")||
                model.equalsIgnoreCase("SPH-D710"))
            sDeviceId = SAMSUNG_GALAXY_S_II;
        else if ((model.equalsIgnoreCase("GT-I9500") ||
                model.equalsIgnoreCase("GT-I9505")))
            sDeviceId = SAMSUNG_GALAXY_S_IV;
        else if (model.equalsIgnoreCase("Nexus 7")) {
            // This tablet can be of 2 types regarding to specification
            // first type has a screen resolution is 1280x800 and density is 160dpi
            // second type resolution is 1920x1200 and density is 320dpi
            Context baseContext = Config.getContext();
            // With no context, or with a 320 dpi screen, this branch leaves sDeviceId unchanged,
            // so it assigns no separate id to the 320 dpi Nexus 7. model() tells that device apart
            // instead by appending " 2013".
            if (baseContext != null) {
                DisplayMetrics metrics = baseContext.getResources().getDisplayMetrics();
                // Any density other than exactly 320 dpi counts as first generation, so both 160
                // dpi and 240 dpi map to NEXUS_7_FIRST_GEN.
                if (metrics.densityDpi != 320)
                    sDeviceId = NEXUS_7_FIRST_GEN;
            }
        } else if (model.equalsIgnoreCase("Dell Streak"))
            sDeviceId = DELL_STREAK;
        else if (model.equalsIgnoreCase("Dell Streak 7") ||
                model.equalsIgnoreCase("streak7"))
            sDeviceId = DELL_STREAK_7;
        else if (model.equalsIgnoreCase("Streak10Pro") ||
                model.equalsIgnoreCase("Dell Streak 10 Pro") ||
                model.equalsIgnoreCase("Dell Streak Pro"))
            sDeviceId = DELL_STREAK_10PRO;
        else if (model.equalsIgnoreCase("PC36100"))
            sDeviceId = HTC_EVO;
        else if (model.equalsIgnoreCase("HTC Glacier"))
            sDeviceId = HTC_MYTOUCH_4G;
        else if (model.equalsIgnoreCase("Nexus One"))
            sDeviceId = NEXUS_ONE;
        else if (model.equalsIgnoreCase("HTC Desire"))
            sDeviceId = HTC_DESIRE;
        else if (model.equalsIgnoreCase("HTC Hero"))
            sDeviceId = HTC_HERO;
        else if (model.equalsIgnoreCase("PG06100"))
            sDeviceId = HTC_EVO_SHIFT;
        else if (model.equalsIgnoreCase("ADR6400L"))
            sDeviceId = HTC_THUNDERBOLT;
        else if (model.equalsIgnoreCase("Desire HD"))
            sDeviceId = HTC_DESIRE_HD;
        else if (model.equalsIgnoreCase("ADR6300"))
            sDeviceId = HTC_INCREDIBLE;
        else if (model.equalsIgnoreCase("ADR6350"))
            sDeviceId = HTC_INCREDIBLE_2;
        else if (model.equalsIgnoreCase("HTC Sensation 4G") ||
                model.equalsIgnoreCase("HTC Sensation Z710e") ||
                model.equalsIgnoreCase("HTC Sensation 4G Z710e"))
            sDeviceId = HTC_SENSATION;
        else if (model.equalsIgnoreCase("PG86100"))
            sDeviceId = HTC_EVO_3D;
        else if (model.equalsIgnoreCase("HTC Inspire 4G"))
            sDeviceId = HTC_INSPIRE_4G;
        else if (model.equalsIgnoreCase("Droid") || model.equalsIgnoreCase("A855"))
            sDeviceId = MOTOROLA_DROID;
        else if (model.equalsIgnoreCase("Milestone") ||
                model.equalsIgnoreCase("A853"))
            sDeviceId = MOTOROLA_MILESTONE;
        else if (model.equalsIgnoreCase("droidx"))
            sDeviceId = MOTOROLA_DROID_X;
        else if (model.equalsIgnoreCase("Milestone XT720"))
            sDeviceId = MOTOROLA_MILESTONE_XT720;
        else if (model.equalsIgnoreCase("MB860"))
            sDeviceId = MOTOROLA_ATRIX_4G;
        else if (model.equalsIgnoreCase("DROID BIONIC"))
            sDeviceId = MOTOROLA_DROID_BIONIC;
        else if (model.equalsIgnoreCase("Xoom"))
            sDeviceId = MOTOROLA_XOOM;
        else if (model.equalsIgnoreCase("DROID PRO"))
            sDeviceId = MOTOROLA_DROID_PRO;
        else if (model.equalsIgnoreCase("DROID X2"))
            sDeviceId = MOTOROLA_DROID_X2;
        else if (model.equalsIgnoreCase("Ally"))
            sDeviceId = LG_ALLY;
        else if (model.equalsIgnoreCase("LG-P999") ||
                model.equalsIgnoreCase("LG-P990") ||
                model.equalsIgnoreCase("LG-P990H") ||
                model.equalsIgnoreCase("LG-P993") ||
                model.equalsIgnoreCase("LG-SU660"))
            sDeviceId = LG_OPTIMUS_2X;
        else if (model.equalsIgnoreCase("LG-P970h") || model.equalsIgnoreCase("LG-P970"))
            sDeviceId = LG_OPTIMUS_BLACK;
        else if (model.equalsIgnoreCase("VS910 4G"))
            sDeviceId = LG_REVOLUTION_4G;
        else if (model.equalsIgnoreCase("LG-P920") ||
                model.equalsIgnoreCase("LG-P925") ||
                model.equalsIgnoreCase("LG-P920H") ||
                model.equalsIgnoreCase("LG-P929"))
            sDeviceId = LG_THRILL_4G;
        else if (model.equalsIgnoreCase("Ventana") ||
                model.equalsIgnoreCase("K1") ||
                model.equalsIgnoreCase("Lenovo"))
            sDeviceId = LENOVO_VENTANA;
        else if (model.equalsIgnoreCase("ThinkPad_Tablet") ||
                model.equalsIgnoreCase("ThinkPad Tablet"))
            sDeviceId = LENOVO_INDIGO;
        else if (model.equalsIgnoreCase("A1_07") ||
                model.equalsIgnoreCase("A1072"))
            sDeviceId = LENOVO_A7;
        else if (model.equalsIgnoreCase("X10i") ||
                model.equalsIgnoreCase("SO-01B") ||
                model.equalsIgnoreCase("X10A"))
            sDeviceId = SONY_ERICSSON_X10;
        else if (model.equalsIgnoreCase("R800i") ||
                model.equalsIgnoreCase("R800x") ||
                model.equalsIgnoreCase("R800a") ||
                model.equalsIgnoreCase("R800at") ||
                model.equalsIgnoreCase("R88i"))
            sDeviceId = SONY_ERICSSON_XPERIA_PLAY;
        else if (model.equalsIgnoreCase("C6603") ||
                model.equalsIgnoreCase("C6602"))
            sDeviceId = SONY_XPERIA_Z;
        else if (model.equalsIgnoreCase("ARCHOS 101G9") ||
                model.equalsIgnoreCase("ARCHOS 80G9"))
            sDeviceId = ARCHOS_101_AND_80;
        else if (model.equalsIgnoreCase("XOOM 2 ME") ||
                model.equalsIgnoreCase("XOOM 2") ||
                model.equalsIgnoreCase("MZ617"))
            sDeviceId = XYBOARD_8_AND_10;
        else if (model.equalsIgnoreCase("VTAB1008"))
            sDeviceId = VIZIO_VTAB;

        // Only a warning is logged here. The manufacturer category found in the first pass still
        // stands, and it is what manufacturer() reports.
        if (sDeviceId == OTHER)
            LogSdk.w("DeviceDetector", "Cannot detect device by id. Will try by manufacturer = " + manufacturer + " and model = " + model);

        // Set after both passes, so from now on the getters return the stored values without
        // reading Build again.
        deviceDetected = true;

        // Logs the numeric id and the enum constant, not the readable name from DEVICE_NAMES.
        LogSdk.i("DeviceDetector", "detected device: " + sDeviceId + " manufacturer: " + sDeviceManufacturer + " from: " + model + " " + manufacturer);
    }


    /**
     * Indexed by device id and filled once in the static block below, which runs at class
     * initialisation before any method can read it. Several ids have no entry, among them
     * HTC_INCREDIBLE, SAMSUNG_GALAXY_TAB_FFC_RC, MOTOROLA_XOOM, MOTOROLA_DROID_X2, LG_THRILL_4G,
     * LG_OPTIMUS_BLACK, LENOVO_A7, ARCHOS_101_AND_80 and XYBOARD_8_AND_10. name() labels those as
     * "Other".
     */
    private final static String[] DEVICE_NAMES;

    static {
        // The 120 slots cover the highest id, 111. Slots that are never assigned stay null, which
        // name() maps to the "Other" prefix.
        DEVICE_NAMES = new String[120];

        // Other device
        DEVICE_NAMES[OTHER] = "Other";

        // HTC device
        DEVICE_NAMES[HTC_EVO] = "HTC Evo";
        DEVICE_NAMES[HTC_DESIRE] = "HTC Desire";
        DEVICE_NAMES[HTC_HERO] = "HTC Hero";
        DEVICE_NAMES[HTC_DESIRE_HD] = "Desire HD";
        DEVICE_NAMES[HTC_DESIRE_Z] = "HTC Desire Z";
        DEVICE_NAMES[HTC_WILDFIRE] = "HTC Wildfire";
        DEVICE_NAMES[HTC_MYTOUCH_4G] = "HTC MyTouch";
        DEVICE_NAMES[HTC_EVO_SHIFT] = "HTC Evo Shift";
        DEVICE_NAMES[HTC_THUNDERBOLT] = "HTC Thunderbolt";
        DEVICE_NAMES[HTC_INCREDIBLE_2] = "HTC Incredible 2";
        DEVICE_NAMES[HTC_SENSATION] = "HTC Sensation";
        DEVICE_NAMES[HTC_INSPIRE_4G] = "HTC Inspire";
        DEVICE_NAMES[HTC_EVO_3D] = "HTC Evo 3D";

        // PHONES - Google device
        DEVICE_NAMES[NEXUS_ONE] = "Nexus One";
        DEVICE_NAMES[NEXUS_S] = "Nexus S";
        DEVICE_NAMES[GALAXY_NEXUS] = "Galaxy Nexus";

        // SAMSUNG phones
        DEVICE_NAMES[SAMSUNG_GALAXY_S_NO_FFC] = "Samsung Galaxy S";
        DEVICE_NAMES[SAMSUNG_GALAXY_S_INT] = "Samsung Galaxy S (international)";
        DEVICE_NAMES[SAMSUNG_GALAXY_S_FFC] = "Samsung Galaxy S with FFC";

        DEVICE_NAMES[SAMSUNG_GALAXY_TAB_NO_FFC] = "Samsung Galaxy Tab (w/o FFC)";
        DEVICE_NAMES[SAMSUNG_GALAXY_TAB_FFC] = "Samsung Galaxy Tab (FFC)";
        DEVICE_NAMES[SAMSUNG_GALAXY_TAB_INT] = "Samsung Galaxy Tab (international)";
        DEVICE_NAMES[SAMSUNG_GALAXY_TAB_10_1] = "Samsung Galaxy Tab 10.1";
        DEVICE_NAMES[SAMSUNG_GALAXY_TAB_TMOBILE] = "Samsung Galaxy Tab (T-Mobile, US)";

        DEVICE_NAMES[SAMSUNG_EPIC] = "Samsung Epic 4G";
        DEVICE_NAMES[SAMSUNG_VIBRANT_TMOBILE] = "Samsung Vibrant (T-Mobile, US)";
        DEVICE_NAMES[SAMSUNG_GALAXY_S_4G] = "Samsung Galaxy S 4G";
        DEVICE_NAMES[SAMSUNG_CHARGE] = "Samsung Charge";
        DEVICE_NAMES[SAMSUNG_SIDEKICK] = "Samsung Sidekick (T-Mobile, US)";
        DEVICE_NAMES[SAMSUNG_INFUSE_4G] = "Samsung Infucse 4G (AT&T, US)";
        DEVICE_NAMES[SAMSUNG_GALAXY_S_II] = "Samsung Galaxy S II";
        DEVICE_NAMES[SAMSUNG_GALAXY_S_IV] = "Samsung Galaxy S IV";

        //GOOGLE tablets
        DEVICE_NAMES[NEXUS_7_FIRST_GEN] = "Nexus 7 First Gen";

        // MOTOROLA
        DEVICE_NAMES[MOTOROLA_DROID] = "Motorola Droid";
        DEVICE_NAMES[MOTOROLA_MILESTONE] = "Motorola Milestone";
        DEVICE_NAMES[MOTOROLA_MILESTONE_XT720] = "Milestone XT720";
        DEVICE_NAMES[MOTOROLA_DROID_2] = "Motorola Droid 2";
        DEVICE_NAMES[MOTOROLA_DROID_X] = "Motorola Droid X";
        DEVICE_NAMES[MOTOROLA_DROID_PRO] = "Motorola Droid Pro";
        DEVICE_NAMES[MOTOROLA_ATRIX_4G] = "Motorola Atrix 4G";
        DEVICE_NAMES[MOTOROLA_DROID_BIONIC] = "Motorola Droid Bionic";

        // DELL
        DEVICE_NAMES[DELL_STREAK] = "Dell Streak";
        DEVICE_NAMES[DELL_STREAK_7] = "Dell Streak 7";
        DEVICE_NAMES[DELL_STREAK_10PRO] = "Streak10Pro";

        // Sony
        DEVICE_NAMES[SONY_ERICSSON_X10] = "Sony X10";
        DEVICE_NAMES[SONY_ERICSSON_XPERIA_PLAY] = "SonyEricsson XPeria Play";
        DEVICE_NAMES[SONY_XPERIA_Z] = "Sony Xperia Z";

        // LG
        DEVICE_NAMES[LG_ALLY] = "LG Ally";
        DEVICE_NAMES[LG_OPTIMUS_2X] = "LG Optimus 2x";
        DEVICE_NAMES[LG_REVOLUTION_4G] = "LG Revolution 4G (VS910 4G)";

        // LENOVO
        DEVICE_NAMES[LENOVO_VENTANA] = "Ventana aka K1";
        DEVICE_NAMES[LENOVO_INDIGO] = "Lenovo Indigo aka ThinkPat_Tablet";

        // VIZIO
        DEVICE_NAMES[VIZIO_VTAB] = "Vizio VTab";
    }

}
