package com.example.neondash

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.example.neondash.api.ApiClient
import com.example.neondash.api.SessionManager
import com.example.neondash.api.User
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/** Runs the app's own MainActivity under Robolectric against the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppHarness {
    protected val server = StubServer()
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var controller: ActivityController<MainActivity>

    @Before fun startServer() {
        ApiClient.BASE_URL = server.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // FileProvider caches each authority's folders for the process; every test has a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    /**
     * Ends the activity and lets replies still in flight land: a dispatch to the main looper that
     * arrives while the next test resets it, or a frame left queued, stalls Compose in later tests.
     */
    @After fun stopServer() {
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        repeat(10) { idle(1); Thread.sleep(30) }
        server.stop()
    }

    /** A user with a finished profile, made through the app's own client; returns token and user. */
    protected fun register(phone: String, name: String, username: String): Pair<String, User> = runBlocking {
        val code = ApiClient.sendCode(phone).getOrThrow().second!!
        val token = ApiClient.verifyCode(phone, code).getOrThrow().first
        token to ApiClient.completeProfile(token, name, username).getOrThrow()
    }

    protected fun logIn(token: String, user: User) = SessionManager(app).saveUser(user, token)

    protected fun launch(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller.get()
    }

    protected fun idle(times: Int = 3) = repeat(times) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }

    /** Steps the looper (network replies come back on it) until [check] holds. */
    protected fun waitFor(what: String, check: () -> Boolean) {
        repeat(600) { if (runCatching(check).getOrDefault(false)) return; idle(1) }
        fail("timed out waiting for $what; screen: ${texts()}")
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun activityOf(v: View): Context? {
        var c: Context? = v.context
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        return c
    }

    /** The top-most compose view of this test's activity: its dialog's while one is open, else its own. */
    protected val root: ViewRootForTest
        get() = WindowManagerGlobal.getInstance().windowViews
            .filter { it === controller.get().window.decorView || activityOf(it) === controller.get() }
            .reversed().firstNotNullOf(::composeRoot)

    /** Lays the screen out first (Robolectric runs no view traversals), so lazy lists have their items. */
    protected fun nodes(): List<SemanticsNode> {
        root.measureAndLayoutForTest()
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    protected fun text(n: SemanticsNode): String = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.EditableText)?.text,
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
    ).joinToString(" ")

    protected fun texts(): List<String> = nodes().map(::text).filter { it.isNotBlank() }

    protected fun has(part: String) = nodes().any { text(it).contains(part) }

    protected fun node(part: String): SemanticsNode = nodes().lastOrNull { text(it).contains(part) }
        ?: throw AssertionError("no node with '$part' in ${texts()}")

    protected fun click(part: String) {
        val n = nodes().lastOrNull { text(it).contains(part) && SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("nothing clickable with '$part' in ${texts()}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    protected fun longClick(part: String) {
        val n = nodes().lastOrNull { text(it).contains(part) && SemanticsActions.OnLongClick in it.config }
            ?: throw AssertionError("nothing long-clickable with '$part' in ${texts()}")
        n.config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
    }

    /**
     * A real long press: finger down on the node's centre, held in real time too (the long-press timeout
     * runs on a real-time delay) until a menu window opens, then lifted on the view it went down on.
     */
    protected fun longPress(part: String) {
        val c = node(part).boundsInRoot.center
        val v = root.view
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        var steps = 0
        while (root.view === v && steps++ < 100) { idle(1); Thread.sleep(20) }
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
    }

    /** The system back button. */
    protected fun activityBack() {
        controller.get().onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Types into the text field whose label or content contains [part]. */
    protected fun type(part: String, value: String) {
        val n = nodes().lastOrNull { text(it).contains(part) && SemanticsActions.SetText in it.config }
            ?: throw AssertionError("no text field '$part' in ${texts()}")
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Writes what the screen shows to target/screenshots/[name].png. */
    protected fun screenshot(name: String): File {
        val v = controller.get().window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val dir = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }
        return File(dir, "$name.png").also { f -> FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
