/*
 * Runs an Android accessibility service that hosts child handlers built by reflection from the
 * static childClasses list. When the system connects the service, each class is instantiated with
 * this service and one shared AccessibilityServiceInfo. That info is then applied with
 * setServiceInfo, and a local broadcast reports that the service started. Each event that carries
 * a package name goes to every child in creation order. On destroy the children are told to shut
 * down and are dropped, the executor is stopped and a stopped status is broadcast.
 */
package com.pelsavio.android.base.accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.pelsavio.android.base.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.ListCopier;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TmA11yService extends android.accessibilityservice.AccessibilityService {
    /**
     * Static flag, set true at the end of onServiceConnected and false in onDestroy.
     */
    private static boolean running;
    /**
     * Classes to instantiate on connect; each needs a constructor taking (AccessibilityService,
     * AccessibilityServiceInfo) and must be a TmA11yChild.
     */
    private static List childClasses = new ArrayList();
    private ExecutorService executor;
    private List children = new ArrayList();
    private List packageNames = new ArrayList();
    private boolean clearPackages = false;
    private boolean started = false;
    
    public static boolean isSupported() {
        return true;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app get the
     * status.
     */
    private void sendStatusBroadcast(Context context, boolean started) {
        Intent intent = new Intent("ACTION_ACCESSIBILITY_STATUS_CHANGED");
        intent.putExtra("EXTRA_STATUS", started);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    public void createChild(Class cls, AccessibilityServiceInfo serviceInfo) {
        try {
            // A missing constructor, one that throws or a class that is no TmA11yChild is logged and
            // skipped, so one bad class does not stop the others from being created.
            Constructor constructor = cls.getDeclaredConstructor(new Class[]{android.accessibilityservice.AccessibilityService.class, AccessibilityServiceInfo.class});
            TmA11yChild child = (TmA11yChild) constructor.newInstance(new Object[]{this, serviceInfo});
            // Children keep their creation order, which is the order in which events and onDestroy
            // reach them.
            this.children.add(child);
        } catch (Exception e) {
            Log.d("TmA11yService", new StringBuffer().append("create child error: ").append(cls).toString());
            e.printStackTrace();
        }
    }
    
    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        // Events without a package name are ignored. children is null after onDestroy, so late
        // events do nothing.
        if ((isSupported()) && (event != null) && (this.children != null) && !TextUtils.isEmpty(event.getPackageName())) {
            Iterator localIterator = this.children.iterator();
            while (localIterator.hasNext()) {
                ((TmA11yChild) localIterator.next()).onAccessibilityEvent(event);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i("TmA11yService", "onDestroy");
        running = false;
        sendStatusBroadcast(this,false);
        if (this.children != null) {
            // Each child gets onDestroy before the list is cleared and nulled.
            Iterator localIterator = this.children.iterator();
            while (localIterator.hasNext()) {
                ((TmA11yChild) localIterator.next()).onDestroy();
            }
            this.children.clear();
            this.children = null;
        }
        if (this.executor != null) {
            try {
                this.executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.executor = null;
        }
    }

    @Override
    public void onInterrupt() {}

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        if (!isSupported()) {
            Log.d("TmA11yService", "onServiceConnected, not supported");
            return;
        }
        Log.i("TmA11yService", "onServiceConnected");
        // One info object is passed to every child, so whatever fields the children set on it are
        // combined into what setServiceInfo applies.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        Iterator iterator = TmA11yService.childClasses.iterator();
        while (iterator.hasNext()) {
            Class cls = (Class) iterator.next();
            createChild(cls, info);
        }
        // Copies the package filter as the children left it, before it may be removed below.
        if (info.packageNames != null) {
            this.packageNames = new ArrayList(ListCopier.toListOrEmpty(Arrays.asList(info.packageNames)));
        }
        // With clearPackages set, the applied info carries no package filter, while packageNames
        // still keeps the list.
        if (this.clearPackages) {
            info.packageNames = null;
        }
        try {
            // A failing setServiceInfo is only logged; the service still creates its executor and
            // reports started.
            setServiceInfo(info);
        } catch (Exception e) {
            Log.d("TmA11yService", "setServiceInfo error");
            e.printStackTrace();
        }
        this.executor = Executors.newFixedThreadPool(3);
        sendStatusBroadcast(this,true);
        running = true;
    }
}
