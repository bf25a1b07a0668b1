/*
 * Static helpers for timed events, each forwarding straight to the AnalyticsImpl singleton. Start
 * maps to trackTimedEvent, pause to trackEvent, resume to timeEvent, and end to
 * trackEventWithProperties. Nothing here stores state: every call is keyed only by eventName, so
 * the start, pause, resume and end calls for one timer must use the same name.
 */
package com.zalmevio.analytics

import analytics.AnalyticsImpl
import org.json.JSONObject

/**
 * 代码计时事件埋点工具类
 */
open class DTAnalyticsUtils {
    // 定时器事件埋点
    companion object {
        /**
         * 打开定时器
         */
        @JvmStatic
        @JvmName("trackTimerStart")
        fun trackTimerStart(eventName: String) {
            AnalyticsImpl.getInstance().trackTimedEvent(eventName)
        }

        /**
         * 暂停定时器
         */
        @JvmStatic
        @JvmName("trackTimerPause")
        fun trackTimerPause(eventName: String) {
            // Pausing sends a plain event with the name only and no properties.
            AnalyticsImpl.getInstance().trackEvent(eventName)
        }

        /**
         * 恢复暂停的定时器
         */
        @JvmStatic
        @JvmName("trackTimerResume")
        fun trackTimerResume(eventName: String) {
            AnalyticsImpl.getInstance().timeEvent(eventName)
        }

        /**
         * 触发定时器事件
         */
        @JvmStatic
        @JvmOverloads
        @JvmName("trackTimerEnd")
        fun trackTimerEnd(eventName: String, properties: JSONObject = JSONObject()) {
            // With the default argument, Java callers of the one-argument overload send an empty
            // JSONObject rather than null.
            AnalyticsImpl.getInstance().trackEventWithProperties(eventName, properties)
        }

        /**
         * 触发定时器事件
         */
        @JvmStatic
        @JvmName("trackTimerEnd")
        fun trackTimerEnd(eventName: String, properties: Map<String, Any>) {
            // The map is copied into a mutable map and converted to a JSONObject, so this overload
            // ends up on the same call as the JSONObject one.
            AnalyticsImpl.getInstance().trackEventWithProperties(
                eventName,
                JSONObject(properties.toMutableMap())
            )
        }
    }
}
