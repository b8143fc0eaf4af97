/*
 * Exposes one native module, DPDNotifications, to React Native and no views.
 */
package com.seldero.yourdpd.notifications.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers DPDNotifications with React Native, so JavaScript reaches it as
 * NativeModules.DPDNotifications.
 */
public class DPDNotificationsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the given context; callers in the tests take
        // element 0.
        return Collections.singletonList(new DPDNotifications(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds no native UI components, so the list is empty.
        return Collections.emptyList();
    }
}
