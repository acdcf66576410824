/*
 * Registers MemberPushModule with React Native as the package's only native module and supplies no
 * view managers.
 */
package com.dalviria.memberpush

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MemberPushPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext) =
    listOf<NativeModule>(MemberPushModule(context))

  override fun createViewManagers(context: ReactApplicationContext) =
    emptyList<ViewManager<*, *>>()
}
