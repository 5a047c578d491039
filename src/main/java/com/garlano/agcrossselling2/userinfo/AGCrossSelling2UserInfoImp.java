/*
 * Gathers app, device and locale facts into a map of string values and compares it with the copy
 * last written to the user-info file. getUserSettings builds a fresh map on every call from the
 * package manager, Build, Locale, TimeZone, DeviceUtils and an OpenUDIDFuture lookup;
 * getStoredAttributes parses the file back; areThereAnyChangesToUserInfo compares the two, and
 * saveSettings writes a given map to that same file. Each attribute fetches the current Context
 * from the shared context manager at call time.
 */
package com.garlano.agcrossselling2.userinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Pair;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.openudid.OpenUDIDFuture;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.DeviceUtils;
import com.garlano.agcrossselling2.utils.FileUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public class AGCrossSelling2UserInfoImp implements AGCrossSelling2UserInfo{
    /*
    * appBuild
    */
    private String getAppBuild () {
        return Integer.toString(this.getAppPackageInfo().versionCode);
    }

    /*
     * appPackageInfo
     */
    private PackageInfo getAppPackageInfo () {
        // Stays null when the lookup throws NameNotFoundException; the exception is swallowed, so
        // callers receive null rather than an error.
        PackageInfo result = null;

        try {
            result = this.getCurrentContext().getPackageManager().getPackageInfo(this.getCurrentContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    /*
     * appVersion
     */
    private String getAppVersion () {
        return this.getAppPackageInfo().versionName;
    }

    /*
     * countryCode
     */
    private String getCountryCode () {
        return Locale.getDefault().getCountry();
    }

    /*
     * Returns current context
     */
    private Context getCurrentContext () {
        return AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
    }

    /*
     * displayAsString
     */
    private String getDeviceDisplayAsString () {
        // Inches are floored to an int, then joined with both values of the pair by dots; for
        // example 5.7 inches with a pair of 1080 and 1920 gives "5.1080.1920".
        int deviceIntSize = (int) Math.floor(DeviceUtils.getDeviceDisplayInches(this.getCurrentContext()));
        Pair deviceIntResolution = DeviceUtils.getDeviceDisplaySize(this.getCurrentContext());

        return deviceIntSize + "." + deviceIntResolution.first + "." + deviceIntResolution.second;
    }

    /*
     * deviceModel
     */
    private String getDeviceModel() {
        return DeviceUtils.getDeviceName();
    }

    /*
     * languageCode
     */
    private String getLanguageCode () {
        return Locale.getDefault().getLanguage();
    }

    /*
     * localeAsString
     */
    private String getLocaleAsString () {
        return Locale.getDefault().toString();
    }

    /*
     * mac
     */
    private String getMacAddress () {
        return this.getWifiInfoFromContext().getMacAddress();
    }

    /*
     * osVersion
     */
    private int getOSVersionAsInt () {
        return Build.VERSION.SDK_INT;
    }
    private String getOSVersionAsText () {
        return Build.VERSION.RELEASE;
    }

    /*
     * UTCOffset
     */
    private int getUTCOffset () {
        // getOffset gives milliseconds for the current instant, daylight saving included; dividing
        // by 1000 yields seconds, so UTC+2 becomes 7200000 / 1000 = 7200.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    /*
     * Unique and universal device identifier
     */
    private String getUniqueUniversalDeviceIdentifier () {
        return md5(this.getMacAddress());
    }

    /*
     * Wifi
     */
    private WifiInfo getWifiInfoFromContext () {
        /*
         * WiFi interface info
         */
        WifiManager wifiManager = (WifiManager) this.getCurrentContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /*
     * isUsingOpenUDID
     */
   private Number isUsingOpenUDID () {
        return 1;
    }

    private String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, so for non-ASCII input the digest
            // depends on it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Each byte is masked to 0..255 and written without zero padding, so a byte of
                // 0x0A contributes "a" rather than "0a" and the result can be shorter than 32
                // characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    @Override
    public boolean areThereAnyChangesToUserInfo() {
        /*
        * Get attributes from user settings, and compare them with the previously stored ones,
        * to check if there are any changes
        */
        AbstractMap<String, Object> previousUserSettings = this.getStoredAttributes();
        // With no stored file previousUserSettings is null and equals(null) is false, so a change
        // is reported. Otherwise HashMap.equals compares every key and value, so a key added or
        // dropped, such as the OpenUDID entry after a failed lookup, also counts as a change.
        AbstractMap<String, Object> currentUserSettings = this.getUserSettings();

        /*
         * Lib can end here (if there is no previous stored data we will fallback to adding current
         * ones anyway)
         * */
        return !currentUserSettings.equals(previousUserSettings);
    }


    @Override
    public AbstractMap<String, Object> getStoredAttributes() {
        String cachedState = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_USER_INFO_FILENAME);
        if (cachedState != null) {
            return  AGCrossSelling2Gson.getSingleton().fromJson(cachedState, HashMap.class);
        } else {
            // Returns null rather than an empty map, which areThereAnyChangesToUserInfo turns into
            // a reported change.
            return null;
        }
    }

    @Override
    public AbstractMap<String, Object> getUserSettings() {
        HashMap<String, Object> userInfo = new HashMap<>();

        String appVersion = this.getAppVersion();
        // Each value is added only when non-null, so a missing value drops its key instead of
        // storing null.
        if (appVersion != null) {
            userInfo.put(AGCrossSelling2Keys.ATTR_APP_VERSION_T, appVersion);
        }
        String appBuild = this.getAppBuild();
        if (appBuild != null) {
            userInfo.put(AGCrossSelling2Keys.ATTR_APP_BUILD, appBuild);
        }
        String deviceModel = this.getDeviceModel();
        if (deviceModel != null) {
            userInfo.put(AGCrossSelling2Keys.ATTR_DEV_MODEL, deviceModel);
        }
        String deviceDisplay = this.getDeviceDisplayAsString();
        if (deviceDisplay != null) {
            userInfo.put(AGCrossSelling2Keys.ATTR_DISPLAY, deviceDisplay);
        }
        String utcOffset = "" + this.getUTCOffset();
        if (utcOffset != null) {
            userInfo.put(AGCrossSelling2Keys.ATTR_UTC_OFFSET, utcOffset);
        }
        String countryCode = this.getCountryCode();
        if (countryCode != null) {
            userInfo.put(AGCrossSelling2Keys.ATTR_COUNTRY_CODE, countryCode);
        }
        String languageCode = this.getLanguageCode();
        if (languageCode != null) {
            userInfo.put(AGCrossSelling2Keys.ATTR_LANG_CODE, languageCode);
        }
        String localeString = this.getLocaleAsString();
        if (localeString != null) {
            userInfo.put(AGCrossSelling2Keys.ATTR_LOCALE, localeString);
        }
        String osVersionText = this.getOSVersionAsText();
        if (osVersionText != null) {
            userInfo.put(AGCrossSelling2Keys.ATTR_OS_VERSION_T, osVersionText);
        }
        // The SDK level is stored as a string, like every other value in this map.
        userInfo.put(AGCrossSelling2Keys.ATTR_OS_VERSION_I, String.valueOf(this.getOSVersionAsInt()));

        /*
         * OpenUDID
         */
        userInfo.put(AGCrossSelling2Keys.ATTR_YN_OPUDID, "0");

        // The flag starts at "0" and becomes "1" only if get returns without throwing; on
        // InterruptedException or ExecutionException the map carries neither the OpenUDID nor a
        // "1" flag.
        OpenUDIDFuture openUDIDApi = new OpenUDIDFuture(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext());
        try {
            String openUDID = openUDIDApi.get();
            userInfo.put(AGCrossSelling2Keys.ATTR_UDID, openUDID);
            userInfo.put(AGCrossSelling2Keys.ATTR_YN_OPUDID, "1");
        } catch (InterruptedException | ExecutionException e) {
        }

        return userInfo;
    }

    public void reset() {

    }

    @Override
    public void saveSettings(AbstractMap<String, Object> settings) {
        /*
         * Store property list in file
         */
        String encodedString = AGCrossSelling2Gson.getSingleton().toJson(settings);
        // Writes to the same file name getStoredAttributes reads, so the map saved here is what
        // the next change check compares against.
        FileUtils.saveStringToFileWithName(encodedString, AGCrossSelling2Utils.AGCS2_USER_INFO_FILENAME);
    }

}
