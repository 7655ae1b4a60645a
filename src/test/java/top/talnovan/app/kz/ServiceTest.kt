/*
 * Robolectric tests run Service against a local HTTP server that plays the update source. They
 * check what Service writes under filesDir/app_data, what it stores in preferences and the result
 * intent it sends back to Main. The server answers from a queue: first version.json, then each
 * file body, so serve must be called before a check starts, and each enqueued response is used
 * once. The update runs as an AsyncTask whose executor is swapped for a paused one, so nothing
 * happens until finishTask runs the background work and then drains the main looper. manualCheck
 * chains these steps and returns the Service and the intent it started.
 */
package top.talnovan.app.kz

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest

/** The update server is played by a MockWebServer on 127.0.0.1, which the update_url setting points at. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the same preferences that Main's bridge uses, and update_url stored here sends
     * Service to the mock server.
     */
    private val settings = app.getSharedPreferences("app_settings", 0)
    /**
     * Downloaded and bundled files go into this directory, and Main loads index.html from here
     * when that file exists.
     */
    private val appData = File(app.filesDir, "app_data")
    private val server = MockWebServer()
    /**
     * Queued tasks are held until runAll is called, so each test decides when the background work
     * runs.
     */
    private val background = PausedExecutorService()
    /**
     * The mock server returns these bytes as every downloaded file; tests serve their hash, or
     * another hash, to make the integrity check pass or fail.
     */
    private val page = "<p>新页面</p>".toByteArray()

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // commit writes synchronously, so the URL is in place before any Service reads it.
        settings.edit().putString("update_url", server.url("/version.json").toString()).commit()
        // This must run before any Service is built, so that its task lands on the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background)
    }

    @After
    fun tearDown() {
        background.shutdown()
        server.shutdown()
    }

    /**
     * Gives lowercase hex with two digits per byte, so 0x0a becomes 0a and the byte -1 becomes ff,
     * because %x formats a Byte as unsigned 8-bit.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The server's version.json listing one file, and that file's bytes: the new page. */
    private fun serve(version: String, path: String, hash: String) {
        // The first response is version.json, listing one file with its path, its expected hash
        // and a download address on the same server.
        server.enqueue(MockResponse().setBody(
            """{"latestVersion":"$version","files":[{"path":"$path","hash":"$hash","address":"${server.url("/$path")}"}]}"""))
        // The second response is the file body, always the page bytes whatever path or hash was
        // listed.
        server.enqueue(MockResponse().setBody(Buffer().write(page)))
    }

    /** Runs the update task on its background thread, then what it posted to the main looper. */
    private fun finishTask() {
        // Runs the queued background work of the update task on this thread.
        background.runAll()
        // Then runs what the task posted back to the main thread, such as starting Main with the
        // result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A manual check through Service; gives the Service and the result intent that it sends to Main. */
    private fun manualCheck(check: Intent = Intent().putExtra("manual_check", true)): Pair<Service, Intent> {
        // setup takes the Service through onCreate to onResume, which queues the update task but
        // does not run it.
        val service = Robolectric.buildActivity(Service::class.java, check).setup().get()
        finishTask()
        // The result intent is the next activity that Service started once the task finished.
        return service to shadowOf(service).nextStartedActivity
    }

    private fun assertResult(result: Intent, success: Boolean, message: String, hasNewVersion: Boolean) {
        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion instead of passing by default.
        assertEquals(success, result.getBooleanExtra("update_result", !success))
        // The message is checked by prefix only, so any detail after the prefix is ignored.
        assertTrue(result.getStringExtra("update_message"), result.getStringExtra("update_message")!!.startsWith(message))
        assertEquals(hasNewVersion, result.getBooleanExtra("has_new_version", !hasNewVersion))
    }

    @Test
    fun manualCheckDownloadsTheNewVersionAndReportsToMain() {
        // A stale file that the new version does not list; its directory is expected to be gone
        // after the update.
        File(appData, "old/unused.js").apply { parentFile!!.mkdirs(); writeText("old") }
        serve("1.1.0", "index.html", sha256(page))
        val main = Robolectric.buildActivity(Main::class.java).setup()
        val webView = shadowOf(main.get().findViewById<WebView>(R.id.webview))
        (webView.getJavascriptInterface("AndroidInterface") as Main.JSInterface).checkUpdateNow()
        val check = shadowOf(main.get()).nextStartedActivity
        assertTrue(check.getBooleanExtra("manual_check", false))

        val (service, result) = manualCheck(check)
        assertArrayEquals(page, File(appData, "index.html").readBytes())
        // The local version.json records the installed version under the key version, unlike the
        // server's latestVersion.
        assertTrue(File(appData, "version.json").readText().contains("\"version\":\"1.1.0\""))
        // The version is also stored in app_prefs, which is a different preferences file from
        // app_settings.
        assertEquals("1.1.0", app.getSharedPreferences("app_prefs", 0).getString("app_version", null))
        assertFalse(File(appData, "old").exists())

        assertEquals("1.1.0", service.getCurrentVersion())
        val shown = "if (window.showUpdateResult) { window.showUpdateResult(true, '成功更新到最新版本 1.1.0', true); }"
        // newIntent delivers the result to the running Main, which evaluates the script straight
        // away.
        main.newIntent(result)
        assertEquals(shown, webView.lastEvaluatedJavascript)

        // A Main that the result starts afresh shows it once its page has loaded, not before.
        val fresh = shadowOf(Robolectric.buildActivity(Main::class.java, result).setup().get().findViewById<WebView>(R.id.webview))
        assertNull(fresh.lastEvaluatedJavascript)
        // Calling the page-finished callback by hand stands in for the page finishing its load,
        // which is when the held result is evaluated.
        fresh.webViewClient.onPageFinished(null, fresh.lastLoadedUrl)
        assertEquals(shown, fresh.lastEvaluatedJavascript)
    }

    @Test
    fun failedChecksAreReportedAndWriteNothingOutsideAppData() {
        // The hash is of other bytes, so the downloaded page fails the check and nothing is
        // installed.
        serve("1.1.0", "index.html", sha256("other".toByteArray()))
        assertResult(manualCheck().second, false, "发现新版本但更新失败", true)
        assertFalse(File(appData, "index.html").exists())
        // version.json still records 1.0.0, so a failed download does not move the version
        // forward.
        assertTrue(File(appData, "version.json").readText().contains("\"version\":\"1.0.0\""))

        // A path that climbs out of app_data with .. is refused even though its hash matches.
        serve("1.1.0", "../x", sha256(page))
        assertResult(manualCheck().second, false, "发现新版本但更新失败", true)
        assertFalse(File(app.filesDir, "x").exists())

        // A 500 on version.json stops the check before any download, and the message carries the
        // status code.
        server.enqueue(MockResponse().setResponseCode(500))
        assertResult(manualCheck().second, false, "更新检查失败: 网络请求失败: 500", false)

        // A version of 1.1-beta with an empty file list makes the check fail and reports no new
        // version.
        server.enqueue(MockResponse().setBody("""{"latestVersion":"1.1-beta","files":[]}"""))
        assertResult(manualCheck().second, false, "更新检查失败: ", false)
    }

    @Test
    fun firstCheckCopiesTheBundledFilesAndKnowsTheCurrentVersion() {
        val bundled = app.assets.open("index.html").use { it.readBytes() }
        // The bundled asset's hash is served with the version 1.0.0.
        serve("1.0.0", "index.html", sha256(bundled))
        val (service, result) = manualCheck()
        assertEquals("1.0.0", service.getCurrentVersion())
        assertArrayEquals(bundled, File(appData, "index.html").readBytes())
        assertResult(result, true, "文件完整性检查完成，所有文件已是最新", false)
        // Only version.json was requested, because the copied file already matched its hash, so
        // the enqueued body stays unused.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun launchUpdatesSilentlyOnlyWhenAutoUpdateIsOn() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Service started by the launch intent with auto update off goes straight to Main and
        // makes no request.
        val off = Robolectric.buildActivity(Service::class.java, launch).setup().get()
        finishTask()
        assertEquals(0, server.requestCount)
        assertEquals(Main::class.java.name, shadowOf(off).nextStartedActivity.component!!.className)

        settings.edit().putBoolean("auto_update_enabled", true).commit()
        serve("1.1.0", "index.html", sha256(page))
        val on = Robolectric.buildActivity(Service::class.java, launch).setup().get()
        // With auto update on, Main is started at once, before the background task runs, and
        // carries no update_result.
        val main = shadowOf(on).nextStartedActivity
        assertFalse(main.hasExtra("update_result"))
        finishTask()
        assertArrayEquals(page, File(appData, "index.html").readBytes())
        // After the silent update finishes, Service starts no further activity, so no result is
        // reported.
        assertNull(shadowOf(on).nextStartedActivity)
    }
}
