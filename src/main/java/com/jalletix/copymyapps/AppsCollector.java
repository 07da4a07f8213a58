/*
 * Gathers the non-system apps installed on the device into a list of AppModel records and hands
 * that list to a listener. run does all the work synchronously on whichever thread calls it, so
 * onAppsCollected is invoked on that same thread. Each app's name, paths, icon and update time
 * come from its ApplicationInfo and PackageManager, while the install time is fetched separately
 * through installTimeFromPackageManager.
 */
package com.jalletix.copymyapps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsCollector implements Runnable {

    private Context mContext;
    private AppsCollectorListener mListener;

    public AppsCollector(Context context, AppsCollectorListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public void run() {
        ArrayList<AppModel> arr = new ArrayList<>();

        // Get handle of application manager in the device and then traverse through all the
        // installed apps and get their information and add them to the list.
        PackageManager appManager = mContext.getPackageManager();
        List<ApplicationInfo> apps = appManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            // An exception for one app is printed and only that app is skipped, so a single
            // unreadable package does not abort the whole scan.
            try {
                // The app running this code is left out of its own list.
                if (app.packageName.equalsIgnoreCase(mContext.getPackageName())) {
                    continue;
                }
                AppModel appModel = new AppModel();
                appModel.setAppPackageName(app.packageName);

                String path = app.sourceDir;

                // A failed lookup yields 0 here, which is still formatted as a date.
                appModel.setAppInstallTime(installTimeFromPackageManager(appManager,
                        appModel.getAppPackageName()));
                // The update time is the last-modified time of the app's source file, and
                // File.lastModified returns 0 if that file cannot be read.
                appModel.setAppUpdateTime(new File(path).lastModified());

                // FLAG_SYSTEM is the lowest bit, so comparing the masked flags with 1 tests it.
                // This flag must be set before the unboxing check below, which drops system apps
                // after they are built.
                appModel.setIsSystemApp((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1);

                String appName = appManager.getApplicationLabel(app).toString();
                appModel.setAppName(appName);

                appModel.setAppPath(app.publicSourceDir);
                appModel.setAppIcon(app.loadIcon(appManager));
                appModel.setAppInstalled(true);
                if (!appModel.getIsSystemApp()) {
                    arr.add(appModel);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Without a listener, the list is built but neither sorted nor delivered.
        if (mListener != null) {
            // Sort the list
            Collections.sort(arr, new Comparator<AppModel>() {
                @Override
                public int compare(AppModel o1, AppModel o2) {
                    String appName1 = o1.getAppName();
                    String appName2 = o2.getAppName();
                    // Names compare case-insensitively, so "alpha" sorts before "Beta"; a null
                    // name makes the pair compare as equal.
                    if (appName1 != null && appName2 != null) {
                        return appName1.compareToIgnoreCase(appName2);
                    }
                    return 0;
                }
            });

            // Notify the listener that apps has been collected by sending list of apps to him.
            mListener.onAppsCollected(arr);
        }
    }


    /**
     * Reads PackageInfo.firstInstallTime through reflection and returns it in epoch milliseconds.
     * It returns 0 when the package is unknown or the field cannot be read, because each of those
     * exceptions is swallowed.
     */
    public static long installTimeFromPackageManager(PackageManager pm, String packageName) {
        long firstInstallTime = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            Field field = PackageInfo.class.getField("firstInstallTime");
            firstInstallTime = field.getLong(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        }
        return firstInstallTime;
    }

    public interface AppsCollectorListener {
        void onAppsCollected(ArrayList<AppModel> arr);
    }
}
