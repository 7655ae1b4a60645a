/*
 * Gives Gson the full Service.VersionInfo type to deserialize JSON into.
 */
package top.talnovan.app.kz

import com.google.gson.reflect.TypeToken

class LocalVersionInfoTypeToken2 : TypeToken<Service.VersionInfo>()
