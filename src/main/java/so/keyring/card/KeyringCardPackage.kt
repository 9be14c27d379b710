/*
 * Gives React Native one native module, a KeyringCardModule built on the host's context, and no
 * view managers; every createNativeModules call builds a fresh module.
 */
package so.keyring.card

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Lists [KeyringCardModule] for the app's React Native host. */
class KeyringCardPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(KeyringCardModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
