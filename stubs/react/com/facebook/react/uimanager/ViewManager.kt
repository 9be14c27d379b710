// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react.uimanager

import android.view.View

/** Makes and updates one kind of native view; named here for ReactPackage's signature. */
abstract class ViewManager<T : View, C>
