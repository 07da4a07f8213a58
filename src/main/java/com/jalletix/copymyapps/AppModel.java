/*
 * Carries one app's details as a mutable record that starts with isShared set to true and every
 * other field null, and is filled through setters. Install and update times can be given as epoch
 * milliseconds, which are turned into dd-MM-yyyy text at once, or as ready-made text. The icon can
 * be given as a Drawable or as URL-safe Base64 image bytes. toJson writes the text and flag fields
 * to a JSONObject but leaves out the icon, the icon URL and the Play Store launch value.
 */
package com.jalletix.copymyapps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppModel {

    /**
     * Pattern for both time fields: a two-digit day, a two-digit month and a four-digit year
     * joined by hyphens, so a formatted time is ten characters long.
     */
    public static final String TIMESTAMP_FORMAT = "dd-MM-yyyy";

    String playStoreLaunched;
    String appDescription;
    Boolean appInstalledViaWhichApp;
    String appIconUrl;
    String appUninstallTime;
    /**
     * These flags are Boolean objects, so each stays null until set, except isShared, which the
     * constructor sets; unboxing one that was never set throws NullPointerException.
     */
    Boolean isShared;
    Boolean appInstalled;
    Boolean isSystemApp;

    String appName;
    String appPackageName;
    String appPermission;
    String appPath;

    String appInstallTime;
    String appUpdateTime;

    Drawable appIcon;


    public AppModel() {
        setIsShared(true);
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getPlayStoreLaunched() {
        return playStoreLaunched;
    }

    /**
     * Stored as decimal text, so 3 becomes "3".
     */
    public void setPlayStoreLaunched(int launched) {
        this.playStoreLaunched = Integer.toString(launched);
    }

    public Boolean getAppInstalledViaWhichApp() {
        return appInstalledViaWhichApp;
    }

    public void setAppInstalledViaWhichApp(Boolean appInstalledViaWhichApp) {
        this.appInstalledViaWhichApp = appInstalledViaWhichApp;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public String getAppUninstallTime() {
        return appUninstallTime;
    }

    public void setAppUninstallTime(String timestamp) {
        this.appUninstallTime = timestamp;
    }

    public Boolean getIsShared() {
        return isShared;
    }

    public void setIsShared(Boolean shared) {
        this.isShared = shared;
    }

    public Boolean getAppInstalled() {
        return appInstalled;
    }

    public void setAppInstalled(Boolean installed) {
        this.appInstalled = installed;
    }

    public Boolean getIsSystemApp() {
        return isSystemApp;
    }

    public void setIsSystemApp(Boolean system) {
        this.isSystemApp = system;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String pkgName) {
        this.appPackageName = pkgName;
    }

    public String getAppPermission() {
        return appPermission;
    }

    public void setAppPermission(String permission) {
        this.appPermission = permission;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String path) {
        this.appPath = path;
    }

    public String getAppInstallTime() {
        return appInstallTime;
    }

    /**
     * The timestamp is in epoch milliseconds, and a new formatter is built per call using the
     * device's default time zone and locale. The same timestamp can therefore give a different day
     * on devices in different zones, and 0 still produces a date rather than null.
     */
    public void setAppInstallTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
        this.appInstallTime = sdf.format(date);
    }

    /**
     * Stores the text as given, with no check that it matches TIMESTAMP_FORMAT.
     */
    public void setAppInstallTime(String timestamp) {
        this.appInstallTime = timestamp;
    }

    public String getAppUpdateTime() {
        return appUpdateTime;
    }

    public void setAppUpdateTime(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
        this.appUpdateTime = sdf.format(date);
    }

    public void setAppUpdateTime(String timestamp) {
        this.appUpdateTime = timestamp;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppIcon(String strPhoto) {
        // strPhoto must not be null, and Base64.decode throws IllegalArgumentException on
        // malformed input; URL_SAFE expects '-' and '_' in place of '+' and '/'.
        byte[] byteArray = android.util.Base64.decode(strPhoto.getBytes(), Base64.URL_SAFE);
        if (byteArray != null) {
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            // If the bytes are not a decodable image, the previous icon is kept rather than
            // cleared.
            if (bitmapImage != null)
                this.appIcon = new BitmapDrawable(bitmapImage);
        }
    }

    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so fields that were never set are
        // absent from the result rather than written as JSON null.
        JSONObject json = new JSONObject();
        json.put("name", appName);
        json.put("package", appPackageName);
        json.put("permission", appPermission);
        json.put("path", appPath);
        json.put("install_time", appInstallTime);
        json.put("update_time", appUpdateTime);
        json.put("uninstall_time", appUninstallTime);
        json.put("via_whichapp", appInstalledViaWhichApp);
        json.put("description", appDescription);
        json.put("app_installed", appInstalled);
        json.put("system", isSystemApp);
        json.put("shared", isShared);
        return json;
    }
}
