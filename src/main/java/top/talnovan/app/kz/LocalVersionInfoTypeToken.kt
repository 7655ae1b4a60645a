/*
 * Captures the Service.VersionInfo type so Gson can deserialize JSON into it.
 */
package top.talnovan.app.kz

import com.google.gson.reflect.TypeToken

class LocalVersionInfoTypeToken : TypeToken<Service.VersionInfo>()
