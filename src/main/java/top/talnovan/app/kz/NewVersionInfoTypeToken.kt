/*
 * Captures the Service.NewVersionInfo type so Gson can deserialize into it.
 */
package top.talnovan.app.kz

import com.google.gson.reflect.TypeToken

class NewVersionInfoTypeToken : TypeToken<Service.NewVersionInfo>()
