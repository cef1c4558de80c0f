/*
 * Keeps the list from AppContextHolder.getConfigList() in step with package broadcasts. An added
 * package joins the list unless it is already there or PackageInfos.isSystemPackage reports it. A
 * removed package leaves the list only when the removal is not part of a replace and
 * PackageManager can no longer find it. Every read and write of the list happens while holding
 * PackageInfos.LOCK.
 */
package com.pelsavio.android.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.util.AppContextHolder;
import app.util.PackageInfos;

import java.util.List;

public class PackageListReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // A missing context, intent, action or data URI ends handling with no change.
        if (context == null || intent == null || intent.getAction() == null || intent.getData() == null) {
            return;
        }
        String action = intent.getAction();
        // For a package URI the scheme-specific part is the package name.
        String schemeSpecificPart = intent.getData().getSchemeSpecificPart();
        synchronized (PackageInfos.LOCK) {
            List<String> itemList = AppContextHolder.getConfigList();
            if (itemList != null && schemeSpecificPart != null) {
                if (action.equals("android.intent.action.PACKAGE_ADDED") && !itemList.contains(schemeSpecificPart) && !PackageInfos.isSystemPackage(context, schemeSpecificPart)) {
                    itemList.add(schemeSpecificPart);
                }
                if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                    // A replace sends a removal with this extra set, so the package stays in the
                    // list.
                    if (intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                        Log.debug("For replacing, ignore it.");
                    } else {
                        try {
                            // If the lookup succeeds, PackageManager still knows the package and
                            // the list is left as is; only NameNotFoundException removes the
                            // entry.
                            PackageInfos.getPackageManager().getPackageInfo(schemeSpecificPart, 8704);
                            Log.info("Partly uninstalled app package name: " + schemeSpecificPart);
                        } catch (PackageManager.NameNotFoundException unused) {
                            itemList.remove(schemeSpecificPart);
                            Log.info("Uninstalled app package name: " + schemeSpecificPart);
                        }
                    }
                }
            }
        }
    }
}
