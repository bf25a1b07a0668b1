/*
 * Configures the analytics SDK and starts it through one static call. initSDK fills the shared
 * ConfigBuilder instance with app id, server URL, debug flag, log level, channel and common
 * properties, then hands that builder to AnalyticsImpl.init. Callers who omit the optional
 * arguments get an empty channel, debugging off, verbose logging and an empty properties object.
 */
package com.zalmevio.analytics

import analytics.AnalyticsImpl
import android.content.Context
import android.util.Log
import config.ConfigBuilder
import org.json.JSONObject

/**
 * 客户侧初始化工具类
 */
class DT {
    companion object {
        /**
         * 初始化sdk
         *
         * @param context 上下文
         * @param appId android-appId
         * @param serverUrl ServerUrl
         * @param channel 渠道标识
         * @param isDebug debug开关
         * @param logLevel 日志输出等级
         * @param commonProperties 公共属性
         */
        @JvmStatic
        @JvmOverloads
        @JvmName("initSDK")
        fun initSDK(
            context: Context,
            appId: String,
            serverUrl: String,
            channel: String = "",
            isDebug: Boolean = false,
            logLevel: Int = Log.VERBOSE,
            commonProperties: JSONObject = JSONObject()
        ) {
            // The builder keeps the application context, while AnalyticsImpl.init below receives
            // the context exactly as the caller passed it.
            val builder = ConfigBuilder.getInstance().context(context.applicationContext)
            builder.appId = appId
            val configBuilder = builder.serverUrl(serverUrl)
            configBuilder.isDebug = isDebug
            configBuilder.logLevel = logLevel
            // Channel and common properties are chained onto the same builder last, so the object
            // handed over carries every setting.
            AnalyticsImpl.init(
                context, configBuilder.channel(channel).commonProperties(commonProperties)
            )
        }
    }
}
