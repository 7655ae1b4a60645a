/*
 * Robolectric tests drive the launcher activity, Main and the JavaScript bridge that Main
 * registers on its WebView, and they check results through shadows rather than on a device. Each
 * test builds Main with setup() and gets the bridge from the shadow WebView under the name
 * AndroidInterface. It then calls a bridge method and answers any document picker the bridge
 * started through answerPicker, which feeds a result back into Main as a user choice or a cancel.
 * Outcomes are read from the shadow WebView's last loaded URL and last evaluated script, from
 * files in the cache or files directory, and from the app_settings preferences.
 */
package top.talnovan.app.kz

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainTest {

    /**
     * The Robolectric application supplies the package manager, the preferences and the files and
     * cache directories that the tests read and write.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Main's WebView, found by R.id.webview, is wrapped in its shadow so that tests can read the
     * last loaded URL, the last evaluated script and the registered JavaScript interfaces.
     */
    private fun webView(main: Main) = shadowOf(main.findViewById<WebView>(R.id.webview))

    /**
     * The cast throws ClassCastException if the object registered as AndroidInterface is not a
     * Main.JSInterface.
     */
    private fun bridge(main: Main) = webView(main).getJavascriptInterface("AndroidInterface") as Main.JSInterface

    /** Answers the picker that the bridge opened with [uri], or cancels it when [uri] is null. */
    private fun answerPicker(main: Main, action: String, uri: Uri?): Intent {
        // Takes the oldest activity-for-result that Main started; if the bridge started no picker,
        // this is null and the next line throws.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // A null uri stands for the user cancelling, so the code is RESULT_CANCELED, and the data
        // intent then carries no uri.
        val code = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        // receiveResult matches the request by its intent and delivers the code and data to Main,
        // as the system would after the picker closes.
        shadowOf(main).receiveResult(request.intent, code, Intent().setData(uri))
        return request.intent
    }

    @Test
    fun launcherStartsMainWhichLoadsThePageAndRegistersTheBridge() {
        // The launcher activity is resolved from the manifest's launch intent rather than named,
        // so the test follows whichever activity the manifest marks.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcherClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val launcher = Robolectric.buildActivity(launcherClass, launch).setup().get()
        // The launcher is expected to start Main and to finish itself.
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(Main::class.java.name, started.component!!.className)
        assertTrue(launcher.isFinishing)

        // Main is built from the very intent the launcher sent, so any extras on it reach Main.
        val main = Robolectric.buildActivity(Main::class.java, started).setup().get()
        assertEquals("file:///android_asset/index.html", webView(main).lastLoadedUrl)
        assertTrue(webView(main).getJavascriptInterface("AndroidInterface") is Main.JSInterface)

        // A page under app_data, left there by an update, is shown in place of the bundled one.
        val updated = File(app.filesDir, "app_data/index.html").apply { parentFile!!.mkdirs(); writeText("<p>updated</p>") }
        // A second Main, built after the file exists, loads it; the choice of page is made when
        // the activity starts.
        val again = Robolectric.buildActivity(Main::class.java, started).setup().get()
        assertEquals("file://${updated.absolutePath}", webView(again).lastLoadedUrl)
    }

    @Test
    fun exportWritesTheJsonToTheChosenFile() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        // The JSON mixes non-ASCII text with an apostrophe, and it must come back unchanged after
        // passing through the bridge and the file.
        val json = """{"notes":["买牛奶","it's"]}"""
        val file = File(app.cacheDir, "backup.json")
        // exportDataToFile only opens a create-document picker; nothing is written until
        // answerPicker returns a uri.
        bridge(main).exportDataToFile(json, "笔记.json")
        val picker = answerPicker(main, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        assertEquals("application/json", picker.type)
        assertEquals("笔记.json", picker.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(json, file.readText())
        assertEquals("showAlert('全部数据导出完成', '数据导出')", webView(main).lastEvaluatedJavascript)

        bridge(main).exportDataToFile(json, "笔记.json")
        // The uri points into a directory that does not exist, so the write fails and the page
        // gets an alert starting with the export failure prefix.
        answerPicker(main, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(File(app.cacheDir, "missing/backup.json")))
        assertTrue(webView(main).lastEvaluatedJavascript.startsWith("showAlert('导出失败："))
    }

    @Test
    fun importHandsObjectsAndArraysToThePageAndRejectsOtherText() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        val file = File(app.cacheDir, "import.json")
        // Both a JSON object and a JSON array are passed into window.handleImportedData unquoted,
        // as literal script text.
        for (json in listOf("""{"notes":["a"]}""", """["a","b"]""")) {
            file.writeText(json)
            bridge(main).importDataFromFile()
            answerPicker(main, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
            assertEquals("window.handleImportedData($json)", webView(main).lastEvaluatedJavascript)
        }
        // Empty text and non-JSON text each lead to an error alert; the assertion message shows
        // the actual script when the check fails.
        for (text in listOf("", "not json")) {
            file.writeText(text)
            bridge(main).importDataFromFile()
            answerPicker(main, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
            val js = webView(main).lastEvaluatedJavascript
            assertTrue(js, js.startsWith("showAlert('导入失败：") && js.endsWith("', '错误')"))
        }
    }

    @Test
    fun cancelledImportDoesNothing() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        bridge(main).importDataFromFile()
        answerPicker(main, Intent.ACTION_OPEN_DOCUMENT, null)
        // On RESULT_CANCELED, Main evaluates no script at all.
        assertNull(webView(main).lastEvaluatedJavascript)
    }

    @Test
    fun autoUpdateSettingIsStored() {
        val bridge = bridge(Robolectric.buildActivity(Main::class.java).setup().get())
        // The setting reads false while nothing has been stored.
        assertFalse(bridge.isAutoUpdateEnabled())
        bridge.setAutoUpdateEnabled(true)
        assertTrue(bridge.isAutoUpdateEnabled())
        // The value is stored in the app_settings preferences under auto_update_enabled, the same
        // key that ServiceTest sets.
        assertTrue(app.getSharedPreferences("app_settings", 0).getBoolean("auto_update_enabled", false))
    }

    @Test
    fun checkUpdatesStartsAnAutomaticCheckAndFinishesMain() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        // checkUpdates hands over to Service without the manual_check extra and finishes Main.
        main.checkUpdates()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Service::class.java.name, started.component!!.className)
        assertFalse(started.hasExtra("manual_check"))
        assertTrue(main.isFinishing)
    }
}
