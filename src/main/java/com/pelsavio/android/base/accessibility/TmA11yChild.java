/*
 * Both callbacks return nothing, so a part only reacts to events and gives no result back to the
 * service.
 */
package com.pelsavio.android.base.accessibility;

import android.view.accessibility.AccessibilityEvent;

/**
 * A part of TmA11yService, created by the service from its child classes through a constructor
 * taking (AccessibilityService, AccessibilityServiceInfo). It gets each event the service gets,
 * and the service's destroy.
 */
public interface TmA11yChild {
    void onAccessibilityEvent(AccessibilityEvent event);

    void onDestroy();
}
