// Stand-ins for what the host app and React Native's JNI library give this code on a device:
// the app's launcher activity, which the notifications open, and Arguments.createMap, whose
// WritableNativeMap needs React Native's native library. React Native's own pure-Java JavaOnlyMap
// takes its place while the returned MockedStatic is open (on the thread that opened it).
package com.dalviria.memberpush

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Shadows.shadowOf

/**
 * Other Arguments statics, such as createArray, give null under this mock, unlike React Native,
 * which returns real objects.
 */
fun javaOnlyArguments(): MockedStatic<Arguments> =
  Mockito.mockStatic(Arguments::class.java).also { it.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() } }

fun registerLauncher(app: Application) {
  val launcher = ComponentName(app, Activity::class.java)
  shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
  shadowOf(app.packageManager).addIntentFilterForActivity(
    launcher,
    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
  )
}
