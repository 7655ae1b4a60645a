/*
 * Hosts a full-screen WebView that loads index.html from the internal app_data directory when
 * present, and from the bundled assets otherwise. JSInterface is exposed as "AndroidInterface", so
 * the page can export and import JSON through the system document picker, read and write the
 * auto_update_enabled preference, and start a manual update check. Export is a two-step flow:
 * exportDataToFile caches the text, then opens the picker, and saveFileLauncher writes the cached
 * text to the chosen URI. Update outcomes arrive as intent extras and are forwarded to
 * window.showUpdateResult once a page finishes loading or a new intent arrives.
 */
package top.talnovan.app.kz

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class Main : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Private "app_settings" file holding the auto_update_enabled flag that JSInterface reads and
     * writes.
     */
    private lateinit var sharedPreferences: SharedPreferences
    
    // 缓存导出数据，供文件保存回调使用
    private var cachedExportData: String = ""
    
    // 内部存储目录
    private val internalStorageDir: File by lazy {
        // Resolved on first access under filesDir; nothing here creates the directory, it is only
        // read from.
        File(filesDir, "app_data")
    }
    
    // 文件保存Launcher（使用ActivityResultContracts.StartActivityForResult）
    private val saveFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Runs after the user picks a destination; on cancel or a missing URI nothing is
            // written and no alert is shown. It writes whatever cachedExportData holds at that
            // moment, so a second export request made before this returns replaces the data.
            result.data?.data?.let { uri ->
                // 使用缓存数据写入文件
                writeJsonToFile(uri, cachedExportData)
            }
        }
    }
    
    // 文件选择Launcher（使用ActivityResultContracts.StartActivityForResult）
    private val importFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // The chosen document is read and handed to the page; cancelling does nothing.
            result.data?.data?.let { uri ->
                readJsonFromFile(uri)
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置窗口充满状态栏和导航栏
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 控制状态栏和导航栏图标颜色（浅色图标）
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // With the decor not fitting system windows, content is drawn behind the bars, and false
        // asks for light icons over it.
        windowInsetsController.isAppearanceLightStatusBars = false // false=浅色图标
        windowInsetsController.isAppearanceLightNavigationBars = false

        setContentView(R.layout.init)
        webView = findViewById(R.id.webview)
        sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE)
        
        // WebView 设置
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        
        // 禁用长按菜单和复制功能
        webView.setOnLongClickListener { true }
        // Returning false lets touches still reach the WebView for scrolling and taps;
        // performClick on ACTION_UP keeps click semantics for accessibility.
        webView.setOnTouchListener { view, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                view.performClick()
            }
            false
        }
        
        // 清除缓存、历史和表单数据
        webView.clearCache(true)
        webView.clearHistory()
        webView.clearFormData()
        
        // 清除查找结果和 SSL 偏好设置
        webView.clearMatches()
        webView.clearSslPreferences()
        
        // 尝试删除 WebView 数据库文件
        try {
            deleteDatabase("webview.db")
            deleteDatabase("webviewCache.db")
        } catch (e: Exception) {
            // 如果删除失败，继续执行
        }
        
        // 清理缓存目录
        try {
            // On the right-hand side, cacheDir still means the Activity's cache directory, because
            // the local it shadows is not yet in scope.
            val cacheDir = File(cacheDir, "webviewCache")
            if (cacheDir.exists() && cacheDir.isDirectory) {
                cacheDir.deleteRecursively()
            }
        } catch (e: Exception) {
            // 如果删除失败，继续执行
        }
        
        // 优先从内部存储加载index.html
        val indexFile = File(internalStorageDir, "index.html")
        // A directory named index.html fails isFile, so the asset copy is loaded instead.
        if (indexFile.exists() && indexFile.isFile) {
            // 使用文件协议加载本地存储的文件
            webView.loadUrl("file://${indexFile.absolutePath}")
        } else {
            // 如果内部存储不存在文件，则从assets加载
            webView.loadUrl("file:///android_asset/index.html")
        }

        // The WebViewClient keeps link navigation inside this WebView instead of handing it to a
        // browser.
        webView.webViewClient = object : WebViewClient() {
            // Runs after each finished page load, so the update result carried by the activity's
            // intent is delivered to every page that loads.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 页面加载完成后再处理从更新界面返回的结果，此时页面已定义 showUpdateResult
                handleUpdateResult(intent)
            }
        }
        
        // 添加 JavaScript Interface
        webView.addJavascriptInterface(JSInterface(), "AndroidInterface")
    }
    
    /**
     * The new intent is passed straight through; getIntent() is not replaced here, so later
     * onPageFinished calls still read the original intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // 处理从更新界面返回的结果
        handleUpdateResult(intent)
    }
    
    // 处理从更新界面返回的结果
    private fun handleUpdateResult(intent: Intent?) {
        // Acts only when update_result is present; missing companion extras default to false and
        // "".
        if (intent != null && intent.hasExtra("update_result")) {
            val updateSuccess = intent.getBooleanExtra("update_result", false)
            val message = intent.getStringExtra("update_message") ?: ""
            val hasNewVersion = intent.getBooleanExtra("has_new_version", false)
            
            // 通过 JavaScript 通知页面更新结果
            val js = "if (window.showUpdateResult) { window.showUpdateResult($updateSuccess, '${escapeJSString(message)}', $hasNewVersion); }"
            // The booleans interpolate as bare true/false literals and the message sits inside
            // single quotes. For example, success true, message It's ok and no new version give
            // window.showUpdateResult(true, 'It\'s ok', false). The window guard avoids an error
            // if the page has not defined the function.
            webView.evaluateJavascript(js, null)
        }
    }
    
    // 转义 JavaScript 字符串
    private fun escapeJSString(str: String): String {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; for example, a'b becomes a\'b rather than a\\'b.
        return str.replace("\\", "\\\\")
                  .replace("'", "\\'")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
    }
    
    // 读取JSON文件并解析
    private fun readJsonFromFile(fileUri: Uri) {
        try {
            // The text is read in the platform default charset, and use closes the stream.
            contentResolver.openInputStream(fileUri)?.use { inputStream ->
                val jsonString = inputStream.bufferedReader().use { it.readText() }
                
                // 尝试解析为JSONObject或JSONArray
                try {
                    // An object is tried first, then an array, and either is re-serialized so the
                    // page receives a JSON literal rather than a string. If both parses fail, for
                    // example on an empty file, the array's JSONException reaches the outer catch
                    // and the failure alert.
                    val jsonObject = JSONObject(jsonString)
                    // 如果是对象，转换为JSON字符串通过JavaScript Interface调用
                    val js = "window.handleImportedData(${jsonObject.toString()})"
                    webView.evaluateJavascript(js, null)
                } catch (e: JSONException) {
                    // 如果不是对象，尝试解析为数组
                    val jsonArray = JSONArray(jsonString)
                    // 如果是数组，转换为JSON字符串通过JavaScript Interface调用
                    val js = "window.handleImportedData(${jsonArray.toString()})"
                    webView.evaluateJavascript(js, null)
                }
            }
        } catch (e: Exception) {
            println("读取文件失败: ${e.message}")
            // The page must define showAlert; the exception message is escaped before it goes
            // inside the quotes.
            webView.evaluateJavascript("showAlert('导入失败：${escapeJSString(e.message.toString())}', '错误')", null)
        }
    }
    
    // 将JSON数据写入文件
    private fun writeJsonToFile(fileUri: Uri, exportData: String) {
        try {
            // The data is written as UTF-8 bytes, and use closes the stream after the flush.
            contentResolver.openOutputStream(fileUri)?.use { outputStream ->
                outputStream.write(exportData.toByteArray(Charsets.UTF_8))
                outputStream.flush()
            }
            
            // 通知JavaScript导出成功
            webView.evaluateJavascript("showAlert('全部数据导出完成', '数据导出')", null)
        } catch (e: Exception) {
            // Errors from opening or writing the stream both end up in this failure alert.
            webView.evaluateJavascript("showAlert('导出失败：${escapeJSString(e.message.toString())}', '错误')", null)
        }
    }

    // JavaScript Interface 类
    inner class JSInterface {
        @JavascriptInterface
        fun exportDataToFile(jsonData: String, defaultFileName: String) {
            // 缓存数据，供文件保存回调使用
            cachedExportData = jsonData
            
            runOnUiThread {
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/json"
                    // EXTRA_TITLE only suggests a file name; the user can change it.
                    putExtra(Intent.EXTRA_TITLE, defaultFileName)
                    
                    // 设置初始目录为公共的下载
                    putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Downloads.EXTERNAL_CONTENT_URI)

                }
                
                saveFileLauncher.launch(intent)

            }
        }

        @JavascriptInterface
        fun importDataFromFile() {
            runOnUiThread {
                // Opens an existing JSON document; the result goes to importFileLauncher and then
                // to readJsonFromFile.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/json"
                    
                    // 设置初始目录为公共的下载
                    putExtra(DocumentsContract.EXTRA_INITIAL_URI, MediaStore.Downloads.EXTERNAL_CONTENT_URI)
                }
                
                importFileLauncher.launch(intent)
            }
        }
        
        @JavascriptInterface
        fun setAutoUpdateEnabled(enabled: Boolean) {
            runOnUiThread {
                // apply() writes to disk asynchronously but updates the in-memory value at once,
                // so isAutoUpdateEnabled sees the change immediately.
                val editor = sharedPreferences.edit()
                editor.putBoolean("auto_update_enabled", enabled)
                editor.apply()
            }
        }
        
        @JavascriptInterface
        fun isAutoUpdateEnabled(): Boolean {
            // Returns synchronously to JavaScript and is false until the page has set the flag.
            return sharedPreferences.getBoolean("auto_update_enabled", false)
        }
        
        @JavascriptInterface
        fun checkUpdateNow() {
            runOnUiThread {
                // The Service class is started with startActivity, and this activity stays open.
                val intent = Intent(this@Main, Service::class.java)
                intent.putExtra("manual_check", true) // 标记为手动检查
                startActivity(intent)
            }
        }

    }

    override fun onDestroy() {
        // 清理 WebView
        webView.removeAllViews()
        // The WebView is emptied and destroyed before super.onDestroy runs.
        webView.destroy()
        super.onDestroy()
    }
    
    // 辅助方法：从内部存储读取文件
    private fun readFileFromInternalStorage(relativePath: String): String? {
        // relativePath is resolved under app_data; the method returns null when the path is
        // missing or is a directory.
        val file = File(internalStorageDir, relativePath)
        return if (file.exists() && file.isFile) {
            file.readText()
        } else {
            null
        }
    }
    
    // 辅助方法：检查文件是否存在
    private fun fileExistsInInternalStorage(relativePath: String): Boolean {
        val file = File(internalStorageDir, relativePath)
        return file.exists() && file.isFile
    }
    
    /**
     * 检查更新
     */
    fun checkUpdates() {
        // 启动 Service
        val intent = Intent(this, Service::class.java)
        // Unlike checkUpdateNow, this sends no manual_check extra and closes the current activity.
        startActivity(intent)
        
        // 关闭当前Activity
        finish()
    }
}
