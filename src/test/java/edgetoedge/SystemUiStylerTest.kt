/*
 * Checks how SystemUiStyler, added as a plugin to a Flutter engine, answers setSystemUIStyle calls
 * on the edgetoedge channel and applies bar colors and icon brightness to an activity window. The
 * style helper sends the call, drains the main looper and records each answer in answers as "ok",
 * an error code or "none". A style sent while no activity is attached is held in pendingStyle
 * until attachToActivity applies it. On newer SDK levels the styler uses WindowInsetsController
 * appearance flags, and when SDK_INT is below 30 it uses the legacy systemUiVisibility flags.
 */
@file:Suppress("DEPRECATION")

package edgetoedge

import android.app.Activity
import android.os.Build
import android.os.Looper
import android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR as LEGACY_NAV
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR as LEGACY_STATUS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS as LIGHT_NAV
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS as LIGHT_STATUS
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.torrolix.vinchat.MainActivity

@RunWith(RobolectricTestRunner::class)
class SystemUiStylerTest {
  private val styler = SystemUiStyler()
  /**
   * engine is a var so that a test can swap in MainActivity's own engine; the default engine gets
   * the styler added when it is built.
   */
  private var engine = FlutterEngine(RuntimeEnvironment.getApplication()).apply { plugins.add(styler) }
  private val answers = mutableListOf<Any?>()

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

  private fun style(vararg args: Pair<String, Any>) {
    MethodChannel(engine.dartExecutor, "edgetoedge").invokeMethod("setSystemUIStyle", mapOf(*args),
      object : MethodChannel.Result {
        override fun success(result: Any?) { answers += "ok" }
        override fun error(code: String, message: String?, details: Any?) { answers += code }
        override fun notImplemented() { answers += "none" }
      })
    idle()
  }

  @Test
  fun styleCallFromMainActivitySetsBarsAndIcons() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    engine = a.flutterEngine
    // The status color is passed as a Long, and 0xFF112233L.toInt() is the same ARGB value as an
    // Int, so that int is what the window should carry.
    style("statusBarColor" to 0xFF112233L, "navigationBarColor" to 0x11223344,
      "lightStatusIcons" to false, "lightNavIcons" to true)
    assertEquals(listOf("ok"), answers)
    assertEquals(0xFF112233L.toInt(), a.window.statusBarColor)
    assertEquals(0x11223344, a.window.navigationBarColor)
    // The flag sense is inverted: lightStatusIcons false sets LIGHT_STATUS (dark icons), while
    // lightNavIcons true leaves LIGHT_NAV clear.
    assertEquals(LIGHT_STATUS, a.window.insetsController!!.systemBarsAppearance and (LIGHT_STATUS or LIGHT_NAV))
    // At this SDK level the legacy light flags stay clear.
    assertEquals(0, a.window.decorView.systemUiVisibility and (LEGACY_STATUS or LEGACY_NAV))
  }

  @Test
  fun styleBeforeActivityIsKeptAndAppliedOnAttach() {
    style("statusBarColor" to 0x55)
    assertEquals(listOf("ok"), answers)
    assertNotNull(styler.pendingStyle)
    val a = activity()
    engine.attachToActivity(a)
    idle()
    assertNull(styler.pendingStyle)
    assertEquals(0x55, a.window.statusBarColor)
  }

  @Test
  fun failureAnswersStyleFailed() {
    // An Activity made with its constructor is never attached and has no window, so applying the
    // style fails and the call answers STYLE_FAILED.
    engine.attachToActivity(Activity())
    style("statusBarColor" to 1)
    assertEquals(listOf("STYLE_FAILED"), answers)
  }

  @Test
  fun nullColorLeftAloneAndLegacyFlagsBelowApi30() {
    val a = activity()
    engine.attachToActivity(a)
    val nav = a.window.navigationBarColor
    // SDK_INT is forced to 29 only for this call and reset in finally, so later tests are not
    // affected.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
    try {
      style("statusBarColor" to 7)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertEquals(7, a.window.statusBarColor)
    // The navigation color was not part of the call, so it must be left as it was.
    assertEquals(nav, a.window.navigationBarColor)
    // With no icon keys in the call, both legacy light flags are expected to be set.
    assertEquals(LEGACY_STATUS or LEGACY_NAV, a.window.decorView.systemUiVisibility and (LEGACY_STATUS or LEGACY_NAV))
  }
}
