/*
 * Checks event names and property maps against shared naming and value rules, and fills
 * caller-owned maps with '#'-prefixed keys describing the app, SDK config and device. Both
 * validators use KEY_PATTERN and hasReservedPrefix, log the first failure and return false. The
 * fillers skip any key named in a disable list. collectProperties suspends on values from
 * DataTowerStore, so it must run in a coroutine; the other fillers read ConfigBuilder's singleton
 * and device queries synchronously.
 */
package app.tracking

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.zalmevio.analytics.utils.LogUtils
import com.zalmevio.analytics.utils.NetworkUtil
import config.ConfigBuilder
import storage.DataTowerStore
import utils.SystemUsage
import java.util.Date
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object EventUtils {
    const val TAG = "ZalmeVio.EventUtils"

    /**
     * A name must start with a letter followed by at most 49 letters, digits, '_' or '#', so 1 to
     * 50 characters, and matches() requires the whole string to fit; "level_2" passes, while
     * "2level" and any 51-character name fail.
     */
    val KEY_PATTERN = Pattern.compile(
        "^[a-zA-Z][a-zA-Z\\d_#]{0,49}",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * 校验属性合法性
     * @param properties JSONObject
     * @return Boolean
     */
    fun isValidProperties(properties: JSONObject?): Boolean {
        // A null map skips the loop and counts as valid, as does an empty one; otherwise the first
        // failing key returns false and later keys are never examined.
        properties?.apply {
            val it = keys()
            while (it.hasNext()) {
                val key = it.next()
                if (TextUtils.isEmpty(key)) {
                    LogUtils.e(TAG, "Empty property name is not allowed.")
                    return false
                }
                // Tested before the pattern, which would also reject a leading '#' or '$', so the
                // log names the prefix as the cause; this keeps caller keys apart from the '#'
                // keys the fillers write.
                if (hasReservedPrefix(key)) {
                    LogUtils.e(" property name [${key}] start with # or $ is not allowed.")
                    return false
                }
                if (!KEY_PATTERN.matcher(key).matches()) {
                    LogUtils.e(
                        TAG,
                        "Property name [${key}] is not valid. The property KEY must be string that starts with English letter, and contains letter, number, and '_'. The max length of the property KEY is 50. "
                    )
                    return false
                }
                try {
                    // Strings, booleans, dates and nested arrays or objects are accepted without
                    // looking inside them; a JSONObject.NULL value matches none of the types and
                    // falls to the else branch.
                    when (val value = get(key)) {
                        is String -> {
                        }
                        is Number -> {
                            // Numbers are compared as doubles, so 123.45 passes while 1e13 lies
                            // beyond ±9999999999999.998 and is rejected.
                            value.toDouble().apply {
                                if (this > 9999999999999.998 ||
                                    this < -9999999999999.998
                                ) {
                                    LogUtils.e(TAG, "The number value [${value}] is invalid.")
                                    return false
                                }
                            }
                        }
                        is Boolean -> {
                        }
                        is Date -> {
                        }
                        is JSONArray -> {
                        }
                        is JSONObject -> {
                        }
                        else -> {
                            LogUtils.e(
                                TAG,
                                "Property value must be type String, Number, Boolean, Date, JSONObject or JSONArray"
                            )
                            return false
                        }
                    }
                } catch (e: JSONException) {
                    LogUtils.e(TAG, "Unexpected parameters.$e")
                    return false
                }
            }
        }
        return true
    }

    /**
     * Applies the property-key rules to an event name: non-empty, no '#' or '$' prefix and a full
     * KEY_PATTERN match, returning false at the first failure.
     */
    fun isValidEventName(eventName: String?): Boolean {
        if (eventName == null || eventName.isEmpty() || TextUtils.isEmpty(eventName)) {
            LogUtils.e("Empty event name is not allowed.")
            return false
        }
        if (hasReservedPrefix(eventName)) {
            LogUtils.e(" event name [${eventName}] start with # or $ is not allowed.")
            return false
        }
        if (!KEY_PATTERN.matcher(eventName).matches()) {
            LogUtils.e(
                "event name [${eventName}] is not valid. The property KEY must be string that starts with English letter, and contains letter, number, and '_'. The max length of the property KEY is 50. "
            )
            return false
        }
        return true
    }

    /**
     * Only the first character counts, so "a#b" is not reserved and still matches KEY_PATTERN,
     * which allows '#' after the first letter.
     */
    fun hasReservedPrefix(key: String): Boolean {
        return key.startsWith("#") || key.startsWith("$")
    }

    /**
     * Awaits the store's acid value before its dtId value, and with a null store both are skipped.
     * '#acid' and '#app_id' are written whatever disableList holds; '#bundle_id' is the only key
     * here that can be disabled.
     */
    suspend fun collectProperties(
        context: Context,
        store: DataTowerStore?,
        properties: MutableMap<String, Any>,
        disableList: ArrayList<String>
    ) {
        store?.acid()?.let { r ->
            val acid = r.deferred.await()
            properties["#acid"] = acid
        }
        if (!disableList.contains("#bundle_id")) {
            properties["#bundle_id"] = BundleIdProvider.bundleId(context)
        }
        val config = ConfigBuilder.getInstance()
        properties["#app_id"] = config.appId

        // '#debug' is absent rather than false when debug is off, unlike '#latest_debug' below.
        if (config.isDebug) {
            properties["#debug"] = true
        }
        store?.dtId()?.let {
            val dtId = it.deferred.await()
            // A null or empty dtId leaves '#dt_id' untouched, so any value already in the map
            // stays.
            if (!dtId.isNullOrEmpty()) {
                properties["#dt_id"] = dtId
            }
        }
    }

    /**
     * Returns a new map instead of filling one; '#latest_debug' is always present, true or false,
     * while the two version keys can be suppressed.
     */
    fun buildLatestProperties(context: Context, disableList: List<String>): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val config = ConfigBuilder.getInstance()
        result["#latest_debug"] = config.isDebug

        if (!disableList.contains("#latest_app_version_name")) {
            result["#latest_app_version_name"] = AppVersion.versionName(context)
        }
        if (!disableList.contains("#latest_app_version_code")) {
            result["#latest_app_version_code"] = AppVersion.versionCode(context)
        }
        return result
    }

    /**
     * Each value is read once and written as a pair, '#name' into commonProperties and
     * '#active_name' into activeProperties, and each key is suppressed on its own when listed in
     * disableList; listing only '#mcc' still sets '#active_mcc'. Existing entries under these keys
     * are overwritten.
     */
    @Throws(JSONException::class)
    fun fillDeviceProperties(
        context: Context,
        commonProperties: MutableMap<String, Any>,
        activeProperties: MutableMap<String, Any>,
        disableList: List<String>
    ) {
        // Carrier and country codes are skipped in both maps when empty; the values after them
        // have no such emptiness check.
        DeviceInfo.mcc(context).takeIf { it.isNotEmpty() }?.let {
            if (!disableList.contains("#mcc")) {
                commonProperties["#mcc"] = it
            }
            if (!disableList.contains("#active_mcc")) {
                activeProperties["#active_mcc"] = it
            }
        }
        DeviceInfo.mnc(context).takeIf { it.isNotEmpty() }?.let {
            if (!disableList.contains("#mnc")) {
                commonProperties["#mnc"] = it
            }
            if (!disableList.contains("#active_mnc")) {
                activeProperties["#active_mnc"] = it
            }
        }
        DeviceInfo.osCountryCode(context).takeIf { it.isNotEmpty() }?.let {
            if (!disableList.contains("#os_country_code")) {
                commonProperties["#os_country_code"] = it
            }
            if (!disableList.contains("#active_os_country_code")) {
                activeProperties["#active_os_country_code"] = it
            }
        }
        DeviceInfo.osLangCode().let {
            if (!disableList.contains("#os_lang_code")) {
                commonProperties["#os_lang_code"] = it
            }
            if (!disableList.contains("#active_os_lang_code")) {
                activeProperties["#active_os_lang_code"] = it
            }
        }
        AppVersion.versionCode(context).let {
            if (!disableList.contains("#app_version_code")) {
                commonProperties["#app_version_code"] = it
            }
            if (!disableList.contains("#active_app_version_code")) {
                activeProperties["#active_app_version_code"] = it
            }
        }
        AppVersion.versionName(context).let {
            if (!disableList.contains("#app_version_name")) {
                commonProperties["#app_version_name"] = it
            }
            if (!disableList.contains("#active_app_version_name")) {
                activeProperties["#active_app_version_name"] = it
            }
        }
        val config = ConfigBuilder.getInstance()
        config.sdkType().let {
            if (!disableList.contains("#sdk_type")) {
                commonProperties["#sdk_type"] = it
            }
            if (!disableList.contains("#active_sdk_type")) {
                activeProperties["#active_sdk_type"] = it
            }
        }
        config.sdkVersionName().let {
            if (!disableList.contains("#sdk_version_name")) {
                commonProperties["#sdk_version_name"] = it
            }
            if (!disableList.contains("#active_sdk_version_name")) {
                activeProperties["#active_sdk_version_name"] = it
            }

        }



        if (!disableList.contains("#os")) {
            commonProperties["#os"] = "Android"
        }
        if (!disableList.contains("#active_os")) {
            activeProperties["#active_os"] = "Android"
        }

        // 系统版本名称
        DeviceInfo.osVersionName().let {
            if (!disableList.contains("#os_version_name")) {
                commonProperties["#os_version_name"] = it
            }
            if (!disableList.contains("#active_os_version_name")) {
                activeProperties["#active_os_version_name"] = it
            }
        }
        // 系统版本编号
        Build.VERSION.SDK_INT.let {
            // The API level is stored as an Int next to the version name above.
            if (!disableList.contains("#os_version_code")) {
                commonProperties["#os_version_code"] = it
            }
            if (!disableList.contains("#active_os_version_code")) {
                activeProperties["#active_os_version_code"] = it
            }
        }
        // 设备制造商
        DeviceInfo.deviceManufacturer().let {
            if (!disableList.contains("#device_manufacturer")) {
                commonProperties["#device_manufacturer"] = it
            }
            if (!disableList.contains("#active_device_manufacturer")) {
                activeProperties["#active_device_manufacturer"] = it
            }
        }
        // 设备品牌
        DeviceInfo.deviceBrand().let {
            if (!disableList.contains("#device_brand")) {
                commonProperties["#device_brand"] = it
            }
            if (!disableList.contains("#active_device_brand")) {
                activeProperties["#active_device_brand"] = it
            }
        }
        // 设备名称
        Build.DEVICE.let {
            if (!disableList.contains("#build_device")) {
                commonProperties["#build_device"] = it
            }
            if (!disableList.contains("#active_build_device")) {
                activeProperties["#active_build_device"] = it
            }
        }

        // 设备型号
        DeviceInfo.deviceModel().let {
            if (!disableList.contains("#device_model")) {
                commonProperties["#device_model"] = it
            }
            if (!disableList.contains("#active_device_model")) {
                activeProperties["#active_device_model"] = it
            }
        }
        // Index 0 is read as width and index 1 as height, so screenSize must return at least two
        // elements or this throws.
        DeviceInfo.screenSize(context).let { size ->
            if (!disableList.contains("#screen_width")) {
                commonProperties["#screen_width"] = size[0]
            }
            if (!disableList.contains("#active_screen_width")) {
                activeProperties["#active_screen_width"] = size[0]
            }
            if (!disableList.contains("#screen_height")) {
                commonProperties["#screen_height"] = size[1]
            }
            if (!disableList.contains("#active_screen_height")) {
                activeProperties["#active_screen_height"] = size[1]
            }
        }
        // 网络类型
        NetworkUtil.typeName(NetworkUtil.getNetworkType(context)).let {
            if (!disableList.contains("#network_type")) {
                commonProperties["#network_type"] = it
            }
            if (!disableList.contains("#active_network_type")) {
                activeProperties["#active_network_type"] = it
            }
        }
        // 模拟器
        val isSimulator = EmulatorDetector.isEmulator()
        if (!disableList.contains("#simulator")) {
            commonProperties["#simulator"] = isSimulator
        }
        if (!disableList.contains("#active_simulator")) {
            activeProperties["#active_simulator"] = isSimulator
        }
        // 时区差
        if (!disableList.contains("#zone_offset")) {
            // Written only to commonProperties, with no '#active_' counterpart, and computed for
            // the current instant.
            commonProperties["#zone_offset"] = TimeZoneOffset.offset(Date().time, null)
        }


        // 已使用内存
        if (!disableList.contains("#active_memory_used")) {
            // Memory and storage usage go only into activeProperties, the reverse of
            // '#zone_offset'.
            activeProperties["#active_memory_used"] = SystemUsage.memoryUsed(context)
        }
        // 已使用存储
        if (!disableList.contains("#active_storage_used")) {
            activeProperties["#active_storage_used"] = SystemUsage.storageUsed(context, false)
        }
    }
}
