/*
 * Keeps a set of app data files under filesDir/app_data in sync with a server manifest, running as
 * a short-lived Activity. onCreate opens Main unless a manual check was requested, prepares the
 * storage paths and starts a background task. The task reads the local version record, seeding it
 * and its files from bundled assets on first run, then fetches the server manifest and compares
 * versions. It downloads every file whose SHA-256 differs from the server hash, deletes files the
 * server no longer lists, and rewrites the record. The lateinit fields localVersionInfo and
 * newVersionInfo are assigned in that order by the task, so every sync helper must run only after
 * both are set.
 */
package top.talnovan.app.kz

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The Activity shows no layout, and onResume finishes it at once, while the AsyncTask started in
 * onCreate keeps running and later calls back into this instance.
 */
class Service : Activity() {

    /**
     * Root for every copied, downloaded and deleted file; onCreate assigns it before any helper
     * reads it.
     */
    private lateinit var internalStorageDir: File
    private lateinit var versionFileInternal: File
    private val gson = Gson()
    private val client = OkHttpClient()
    // app_settings 中的 update_url 可把更新检查指向其他服务器
    private val updateUrl by lazy {
        // Resolved on first access, which happens in the background task after onCreate has
        // assigned sharedPreferences; a missing key falls back to the built-in URL.
        sharedPreferences.getString("update_url", null) ?: "https://update-server.example/android/update/version.json"
    }

    /**
     * Local record, read from and written to version.json; hashes written by this class come from
     * calculateFileHash as lowercase hex.
     */
    data class VersionInfo(
        val version: String,
        val files: List<FileItem>
    )

    data class FileItem(
        val path: String,
        val hash: String
    )

    /**
     * Server manifest: each path is relative to app_data and is matched against local paths by
     * exact string equality, and address is the URL the file is downloaded from.
     */
    data class NewVersionInfo(
        val latestVersion: String,
        val files: List<NewFileItem>
    )

    data class NewFileItem(
        val path: String,
        val hash: String,
        val address: String
    )

    /**
     * success false with hasNewVersion true means a newer version was seen but syncing failed;
     * exception is set only by the catch branch of doInBackground.
     */
    data class UpdateResult(
        val success: Boolean,
        val hasNewVersion: Boolean,
        val message: String,
        val exception: Exception? = null
    )

    private lateinit var localVersionInfo: VersionInfo
    private lateinit var newVersionInfo: NewVersionInfo
    /**
     * An instance field, so it only blocks repeat calls on the same Activity instance; it is set
     * on the main thread and cleared in onPostExecute.
     */
    private var updateInProgress = false
    /**
     * Holds auto_update_enabled and update_url; the version number itself is saved to a separate
     * app_prefs file in saveLocalVersionInfo.
     */
    private lateinit var sharedPreferences: SharedPreferences

    companion object {
        private const val TAG = "UpdateService"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE)

        // 检查是否是手动检测（通过Intent extra判断）
        val isManualCheck = intent.getBooleanExtra("manual_check", false)

        // Manual runs skip this and open Main only from onPostExecute, carrying the result as
        // extras.
        if (!isManualCheck) {
            // 自动检测时直接打开Main Activity，更新在后台静默进行
            val intent = Intent(this, Main::class.java)
            startActivity(intent)
        }

        // 初始化文件路径
        internalStorageDir = File(filesDir, "app_data")
        // These must be assigned before checkForUpdatesSilently, because the task and every helper
        // read the lateinit paths.
        versionFileInternal = File(internalStorageDir, "version.json")

        // 确保内部存储目录存在
        if (!internalStorageDir.exists()) {
            internalStorageDir.mkdirs()
        }

        // 静默检查更新并直接更新文件
        checkForUpdatesSilently(isManualCheck)
    }

    override fun onResume() {
        // Finishing does not cancel the AsyncTask; on manual runs onPostExecute later starts Main
        // and calls finish again.
        super.onResume()
        // 界面恢复后立即结束Activity，更新任务继续在后台执行
        finish()
    }

    /**
     * 静默检查是否有新版本，并直接更新文件到内部存储
     */
    fun checkForUpdatesSilently(manualCheck: Boolean = false) {
        if (updateInProgress) {
            Log.d(TAG, "更新正在进行中")
            return
        }

        // 如果不是手动检测，检查是否启用了自动更新
        if (!manualCheck && !isAutoUpdateEnabled()) {
            Log.d(TAG, "自动更新已禁用，跳过检查")
            return
        }

        // Set before execute, so a second call arriving before onPostExecute returns early.
        updateInProgress = true
        // doInBackground runs off the main thread, so the blocking network calls and file I/O
        // below are allowed there.
        SilentUpdateTask(manualCheck).execute()
    }

    private inner class SilentUpdateTask(private val isManualCheck: Boolean) :
        AsyncTask<Void, Void, UpdateResult>() {

        /**
         * Steps must run in order: the local record is read first, and its reading may copy
         * assets; the manifest is fetched next, and only then can the hash checks run.
         */
        override fun doInBackground(vararg params: Void?): UpdateResult {
            return try {
                val checkType = if (isManualCheck) "手动" else "自动"
                Log.d(TAG, "开始${checkType}检查更新...")

                // 1. 读取本地版本信息（自动确保文件存在）
                localVersionInfo = readLocalVersionInfo()
                Log.d(TAG, "当前版本: ${localVersionInfo.version}")

                // 2. 获取服务器的版本信息
                newVersionInfo = fetchNewVersionInfo()
                Log.d(TAG, "服务器版本: ${newVersionInfo.latestVersion}")

                // 3. 比较版本
                val hasNewVersion = compareVersions(localVersionInfo.version, newVersionInfo.latestVersion) < 0

                // Example: local "1.2" against server "1.10" compares 2 with 10, giving -8, so a
                // new version is found. Equal or higher local versions still run the file check,
                // so missing or altered files are repaired without a version bump.
                if (!hasNewVersion) {
                    Log.d(TAG, "已是最新版本")
                    // 没有新版本，但仍需要验证文件完整性
                    val filesValid = checkAndUpdateFilesSilently()

                    // 根据验证结果返回消息
                    val message = if (filesValid) {
                        "文件完整性检查完成，所有文件已是最新"
                    } else {
                        "已是最新版本，但文件修复失败"
                    }

                    // A return inside the try expression leaves doInBackground directly; success
                    // here reflects only the file check.
                    return UpdateResult(filesValid, false, message)
                }

                Log.d(TAG, "发现新版本，开始${if (isManualCheck) "手动" else "自动"}更新...")

                // 4. 检查并静默更新文件
                val updateSuccess = checkAndUpdateFilesSilently()

                // checkAndUpdateFilesSilently returns false only when it caught an exception, so a
                // false here means a read, download, hash or path failure.
                if (updateSuccess) {
                    UpdateResult(true, true, "成功更新到最新版本 ${newVersionInfo.latestVersion}")
                } else {
                    UpdateResult(false, true, "发现新版本但更新失败")
                }

            } catch (e: Exception) {
                // Catches failures from reading the local record, the network, JSON parsing or a
                // non-numeric version part; hasNewVersion is reported as false in every such case.
                val checkType = if (isManualCheck) "手动" else "自动"
                Log.e(TAG, "${checkType}更新失败: ${e.message}")
                e.printStackTrace()

                UpdateResult(
                    false,
                    false,
                    "更新检查失败: ${e.message ?: "未知错误"}",
                    e
                )
            }
        }

        /**
         * Runs on the main thread, so the flag is cleared on the same thread that checks it.
         */
        override fun onPostExecute(result: UpdateResult) {
            super.onPostExecute(result)
            updateInProgress = false

            Log.d(TAG, "更新结果: ${result.message}")

            if (isManualCheck) {
                // 手动检测：跳转到Main Activity显示结果
                val intent = Intent(this@Service, Main::class.java).apply {
                    putExtra("update_result", result.success)
                    putExtra("update_message", result.message)
                    putExtra("has_new_version", result.hasNewVersion)
                    // With CLEAR_TOP and SINGLE_TOP, an existing Main at the top of the task
                    // receives these extras through onNewIntent instead of a new instance being
                    // created.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                startActivity(intent)
                finish()
            } else {
                // 自动检测：静默完成，不跳转Activity
                if (result.success && result.hasNewVersion) {
                    Log.d(TAG, "自动更新完成：${result.message}")
                } else {
                    Log.d(TAG, "自动检查完成：${result.message}")
                }
            }
        }
    }

    /**
     * 检查是否启用了自动更新
     */
    private fun isAutoUpdateEnabled(): Boolean {
        return sharedPreferences.getBoolean("auto_update_enabled", false)
    }

    /**
     * 静默检查并更新文件（使用服务器版本信息中的hash对比）
     */
    private fun checkAndUpdateFilesSilently(): Boolean {
        // Returns true once syncing completes and false only when an exception escapes; helpers
        // that log and swallow their own errors do not affect the result.
        return try {
            // 1. 检查哪些文件需要更新（本地hash与服务器版本信息中的hash对比）
            val filesToUpdate = checkFilesNeedUpdate()

            if (filesToUpdate.isEmpty()) {
                Log.d(TAG, "所有文件都是最新的")

                // 检查版本号是否需要更新
                val localVersion = localVersionInfo.version
                // Example: local 1.0, server 1.1, all hashes already matching, so only the record
                // is rewritten with the new version and no file is downloaded.
                if (compareVersions(localVersion, newVersionInfo.latestVersion) < 0) {
                    updateLocalVersionOnly()
                }

                // 清理旧文件
                cleanupOldFilesSilently()

                return true
            }

            // The count covers files that differ in hash as well as files that could not be
            // restored from assets.
            Log.d(TAG, "发现 ${filesToUpdate.size} 个文件需要更新")

            // 2. 下载需要更新的文件并计算新hash
            downloadAndUpdateFilesSilently(filesToUpdate)

            // 3. 清理旧文件
            cleanupOldFilesSilently()

            true
        } catch (e: Exception) {
            Log.e(TAG, "静默更新文件失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * 下载并更新文件
     */
    private fun downloadAndUpdateFilesSilently(filesToUpdate: List<NewFileItem>) {
        // A failed download throws, which stops the loop, so later files are not fetched and the
        // record is not saved.
        try {
            // 1. 下载文件到内部存储
            for (file in filesToUpdate) {
                Log.d(TAG, "下载文件: ${file.path}")
                downloadFileToInternalStorage(file.address, file.path)
            }

            // 2. 更新本地版本信息（从newVersionInfo复制结构，但使用新计算的hash值）
            val updatedFiles = mutableListOf<FileItem>()

            // 遍历服务器版本的所有文件，使用实际计算的hash值
            for (serverFile in newVersionInfo.files) {
                val file = File(internalStorageDir, serverFile.path)
                // The record is rebuilt from the full server list rather than only the downloaded
                // files; downloads are hash-verified, so actualHash matches the server hash for
                // each downloaded file.
                if (file.exists() && file.isFile) {
                    // 计算实际下载文件的hash
                    val actualHash = calculateFileHash(file)
                    updatedFiles.add(FileItem(serverFile.path, actualHash))
                    Log.d(TAG, "文件 ${serverFile.path} 更新完成，hash: $actualHash")
                } else {
                    // 文件下载失败，使用服务器的hash值
                    updatedFiles.add(FileItem(serverFile.path, serverFile.hash))
                    Log.w(TAG, "文件 ${serverFile.path} 下载失败，使用服务器hash值")
                }
            }

            // The version becomes the server's latestVersion even though only the listed files
            // were checked.
            localVersionInfo = VersionInfo(
                version = newVersionInfo.latestVersion,
                files = updatedFiles
            )

            // 3. 保存更新后的版本信息
            saveLocalVersionInfo()
            Log.d(TAG, "版本信息已更新为: ${localVersionInfo.version}")

        } catch (e: Exception) {
            Log.e(TAG, "静默下载文件失败: ${e.message}")
            // Rethrown so checkAndUpdateFilesSilently reports false.
            throw e
        }
    }

    /**
     * 静默清理旧文件
     */
    private fun cleanupOldFilesSilently() {
        // Errors are only logged, so a failed cleanup does not change the sync result.
        try {
            // 获取服务器版本信息中所有文件的路径
            val validFilePaths = newVersionInfo.files.map { it.path }.toSet()

            var deletedCount = 0
            val allFiles = getAllFilesInDirectory(internalStorageDir)

            for (file in allFiles) {
                // relativeTo yields a path with the platform separator, so server paths must use
                // '/' with no leading "./" for files to count as valid and survive.
                val relativePath = file.relativeTo(internalStorageDir).path

                // 如果文件不在有效路径列表中且不是version.json，则删除
                if (relativePath != "version.json" && !validFilePaths.contains(relativePath)) {
                    // After a deletion, cleanEmptyDirectories walks up from the file's folder and
                    // removes folders left empty.
                    if (file.delete()) {
                        deletedCount++
                        cleanEmptyDirectories(file.parentFile)
                    } else {
                        Log.w(TAG, "无法删除文件: ${file.absolutePath}")
                    }
                }
            }

            if (deletedCount > 0) {
                Log.d(TAG, "清理了 $deletedCount 个旧文件")
            }

        } catch (e: Exception) {
            Log.e(TAG, "清理旧文件失败: ${e.message}")
        }
    }

    /**
     * 读取本地版本信息
     */
    private fun readLocalVersionInfo(): VersionInfo {
        // Any failure is wrapped in a RuntimeException, which doInBackground catches and reports
        // as a failed check.
        return try {
            if (versionFileInternal.exists()) {
                val jsonString = versionFileInternal.readText()
                // Files listed in an existing record but missing on disk are restored from assets
                // before the record is returned.
                val versionInfo = gson.fromJson<VersionInfo>(jsonString, LocalVersionInfoTypeToken().type)

                // 确保所有assets文件都存在
                ensureFilesInInternalStorage(versionInfo)

                versionInfo
            } else {
                // 首次启动，从assets读取version.json
                val inputStream = assets.open("version.json")
                val reader = BufferedReader(InputStreamReader(inputStream))
                val jsonString = reader.use { it.readText() }
                val versionInfo = gson.fromJson<VersionInfo>(jsonString, LocalVersionInfoTypeToken().type)

                // 确保所有assets文件都复制到内部存储
                ensureFilesInInternalStorage(versionInfo)

                // 保存到内部存储
                saveVersionInfoToInternalStorage(versionInfo)

                versionInfo
            }
        } catch (e: Exception) {
            throw RuntimeException("无法读取本地版本信息", e)
        }
    }

    /**
     * 确保所有assets文件都在内部存储中
     */
    private fun ensureFilesInInternalStorage(versionInfo: VersionInfo) {
        // A listed file absent from assets fails to copy and is only logged, so it stays missing
        // until the hash check schedules a download.
        for (fileItem in versionInfo.files) {
            val internalFile = File(internalStorageDir, fileItem.path)

            // 检查内部存储中是否存在
            if (!internalFile.exists() || !internalFile.isFile) {
                // 从assets复制到内部存储
                copyFileFromAssetsToInternalStorage(fileItem.path)
            }
        }
    }

    /**
     * 从assets复制文件到内部存储
     */
    private fun copyFileFromAssetsToInternalStorage(relativePath: String): Boolean {
        return try {
            // An IOException for a path outside app_data is caught below, so such a path is
            // skipped with false rather than thrown.
            val targetFile = resolveInInternalStorage(relativePath)

            // 确保父目录存在
            targetFile.parentFile?.mkdirs()

            assets.open(relativePath).use { inputStream ->
                FileOutputStream(targetFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "从assets复制文件失败: $relativePath, ${e.message}")
            false
        }
    }

    /**
     * 计算文件hash（SHA-256）
     */
    private fun calculateFileHash(file: File): String {
        // Returns an empty string for a missing file, which never equals a non-empty server hash,
        // so the file counts as needing an update.
        return if (file.exists() && file.isFile) {
            FileInputStream(file).use { inputStream ->
                calculateSHA256(inputStream)
            }
        } else {
            ""
        }
    }

    /**
     * 保存版本信息到内部存储
     */
    private fun saveVersionInfoToInternalStorage(versionInfo: VersionInfo) {
        // No mkdirs here; onCreate has already created app_data.
        val json = gson.toJson(versionInfo)
        versionFileInternal.writeText(json)
    }

    /**
     * 从网络获取新版本信息
     */
    private fun fetchNewVersionInfo(): NewVersionInfo {
        // A synchronous call, valid only off the main thread; a non-2xx status throws, and use
        // closes the response on every path.
        val request = Request.Builder()
            .url(updateUrl)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("网络请求失败: ${response.code}")
            }

            val body = response.body?.string() ?: throw IOException("响应体为空")
            // Returning from inside use closes the response after the body has been read into a
            // string.
            return gson.fromJson(body, NewVersionInfoTypeToken().type)
        }
    }

    /**
     * 比较版本号
     */
    private fun compareVersions(version1: String, version2: String): Int {
        // Each dotted part is parsed with toInt, so a part such as "0-beta" throws
        // NumberFormatException. Missing parts count as 0, so "1.0" equals "1.0.0". Only the sign
        // matters: "2.1" against "2.3" gives -2.
        val v1Parts = version1.split(".").map { it.toInt() }
        val v2Parts = version2.split(".").map { it.toInt() }

        for (i in 0 until maxOf(v1Parts.size, v2Parts.size)) {
            val v1 = v1Parts.getOrNull(i) ?: 0
            val v2 = v2Parts.getOrNull(i) ?: 0

            if (v1 != v2) {
                return v1 - v2
            }
        }

        return 0
    }

    /**
     * 检查文件是否需要更新
     * 本地hash与服务器版本信息中的hash对比
     */
    private fun checkFilesNeedUpdate(): List<NewFileItem> {
        // Files are first restored from assets, so a bundled file that already matches the server
        // hash needs no download.
        val filesToUpdate = mutableListOf<NewFileItem>()

        // 遍历服务器版本信息中的所有文件
        for (newFile in newVersionInfo.files) {
            // 确保文件存在于内部存储
            ensureFileExistsInInternalStorage(newFile.path)

            val localFile = File(internalStorageDir, newFile.path)

            val localHash = if (localFile.exists() && localFile.isFile) {
                calculateFileHash(localFile)
            } else {
                ""
            }

            // 与服务器版本信息中的hash对比
            if (localHash != newFile.hash) {
                // A missing file has an empty hash and so always lands here.
                filesToUpdate.add(newFile)
                Log.d(TAG, "文件需要更新: ${newFile.path}, 本地hash: $localHash, 服务器hash: ${newFile.hash}")
            }
        }

        return filesToUpdate
    }

    /**
     * 确保文件存在于内部存储中
     */
    private fun ensureFileExistsInInternalStorage(relativePath: String): Boolean {
        // Returns false only when the file is absent and the copy from assets failed.
        val internalFile = File(internalStorageDir, relativePath)
        if (internalFile.exists() && internalFile.isFile) {
            return true
        }

        // 文件不存在，从assets复制
        return copyFileFromAssetsToInternalStorage(relativePath)
    }

    /**
     * 计算SHA-256哈希
     */
    private fun calculateSHA256(inputStream: InputStream): String {
        // The file is read through a buffer, so large files are never loaded whole into memory.
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var bytesRead: Int

        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }

        val hashBytes = digest.digest()
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256, the same
        // form the comparisons expect.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * 下载文件到内部存储
     */
    private fun downloadFileToInternalStorage(url: String, relativePath: String) {
        // Writes straight over the existing target, then checks the result against the server hash
        // for the same path; a mismatch deletes the file and throws.
        val request = Request.Builder()
            .url(url)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("下载失败: ${response.code}")
            }

            val body = response.body ?: throw IOException("响应体为空")
            val targetFile = resolveInInternalStorage(relativePath)

            // 确保父目录存在
            targetFile.parentFile?.mkdirs()

            // 写入文件
            FileOutputStream(targetFile).use { outputStream ->
                body.byteStream().copyTo(outputStream)
            }

            // 验证文件hash
            val downloadedHash = calculateFileHash(targetFile)
            val expectedHash = newVersionInfo.files.find { it.path == relativePath }?.hash

            // A null expectedHash, for a path not in the manifest, skips the check.
            if (expectedHash != null && downloadedHash != expectedHash) {
                targetFile.delete()
                throw IOException("文件哈希值不匹配: $relativePath")
            }
        }
    }

    /**
     * 解析相对路径，并确保其位于内部存储目录之内
     */
    private fun resolveInInternalStorage(relativePath: String): File {
        // Example: "../x" resolves to files/x, which does not start with ".../app_data/", so it
        // throws. The trailing separator also rejects paths naming app_data itself, such as "" or
        // ".".
        val baseDir = internalStorageDir.canonicalFile
        val target = File(internalStorageDir, relativePath)
        if (!target.canonicalPath.startsWith(baseDir.path + File.separator)) {
            throw IOException("文件路径超出存储目录: $relativePath")
        }
        // The returned File keeps the uncanonical form; only the check uses canonical paths.
        return target
    }

    /**
     * 更新本地版本信息（按内部存储中的文件重新计算hash）
     */
    private fun updateLocalVersionOnly() {
        // Errors are only logged, so the caller still returns true when this fails.
        try {
            // 使用服务器版本信息的版本号
            val updatedFiles = mutableListOf<FileItem>()
            for (newFile in newVersionInfo.files) {
                val localFile = File(internalStorageDir, newFile.path)
                val actualHash = if (localFile.exists() && localFile.isFile) {
                    calculateFileHash(localFile)
                } else {
                    // 如果文件不存在，确保它从assets复制过来
                    ensureFileExistsInInternalStorage(newFile.path)
                    val copiedFile = File(internalStorageDir, newFile.path)
                    if (copiedFile.exists() && copiedFile.isFile) {
                        calculateFileHash(copiedFile)
                    } else {
                        // 如果还是不存在，使用服务器hash
                        newFile.hash
                    }
                }
                updatedFiles.add(FileItem(newFile.path, actualHash))
            }

            localVersionInfo = VersionInfo(
                version = newVersionInfo.latestVersion,
                files = updatedFiles
            )
            // saveLocalVersionInfo also catches its own errors, so a failed write still reaches
            // the log line below.
            saveLocalVersionInfo()

            Log.d(TAG, "版本信息更新完成，新版本: ${localVersionInfo.version}")
        } catch (e: Exception) {
            Log.e(TAG, "更新版本信息失败: ${e.message}")
        }
    }

    /**
     * 保存更新后的本地版本信息
     */
    private fun saveLocalVersionInfo() {
        // Writes both version.json and app_version in app_prefs; apply commits the preference
        // asynchronously, and errors are logged rather than rethrown.
        try {
            val json = gson.toJson(localVersionInfo)
            // 保存到内部存储
            versionFileInternal.parentFile?.mkdirs()
            versionFileInternal.writeText(json)

            // 同时更新SharedPreferences
            val sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putString("app_version", localVersionInfo.version)
                apply()
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存版本信息失败: ${e.message}")
        }
    }

    /**
     * 获取目录下所有文件
     */
    private fun getAllFilesInDirectory(directory: File): List<File> {
        // Recurses into subfolders; a listFiles result of null adds nothing.
        val files = mutableListOf<File>()

        if (!directory.exists() || !directory.isDirectory) {
            return files
        }

        directory.listFiles()?.forEach { file ->
            if (file.isFile) {
                files.add(file)
            } else if (file.isDirectory) {
                files.addAll(getAllFilesInDirectory(file))
            }
        }

        return files
    }

    /**
     * 清理空目录
     */
    private fun cleanEmptyDirectories(directory: File?) {
        // The loop stops at internalStorageDir, so app_data itself is never removed. Inside the
        // loop currentDir never equals internalStorageDir, so the version.json clauses do not
        // change the outcome: a folder is deleted only when listFiles returns an empty array or
        // null, and the walk then moves to its parent.
        var currentDir = directory
        while (currentDir != null && currentDir != internalStorageDir && currentDir.exists()) {
            val files = currentDir.listFiles()
            val isEmpty = files?.all { it.name == "version.json" && currentDir == internalStorageDir } ?: true

            if (isEmpty && (files == null || files.size != 1 || files[0].name != "version.json" || currentDir != internalStorageDir)) {
                currentDir.delete()
                currentDir = currentDir.parentFile
            } else {
                break
            }
        }
    }

    /**
     * 获取当前版本
     */
    fun getCurrentVersion(): String {
        // Reads the lateinit field, so a call made before doInBackground has assigned it throws
        // UninitializedPropertyAccessException.
        return localVersionInfo.version
    }
}
