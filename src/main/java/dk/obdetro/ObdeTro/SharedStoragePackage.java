/*
 * Hands React Native one native module, SharedStorage, built on the given context, and no view
 * managers.
 */
package dk.obdetro.ObdeTro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers SharedStorage with React Native. The app adds it to its list of packages.
 */
public class SharedStoragePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The tests take element 0 of this list as the SharedStorage, so it must stay the only
        // module, or at least the first.
        return Collections.singletonList(new SharedStorage(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
