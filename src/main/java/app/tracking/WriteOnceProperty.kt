/*
 * Property delegate that keeps the first non-null value assigned and only logs any later or null
 * assignment; reading before that first assignment throws IllegalStateException.
 */
package app.tracking

import com.zalmevio.analytics.utils.LogUtils
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class WriteOnceProperty<T> :
    ReadWriteProperty<Any?, T> {
    var value: T? = null
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return value ?: throw IllegalStateException()
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        if (this.value == null && value != null) {
            this.value = value
        } else {
            LogUtils.e("illegal value ,can not set a exist value")
        }
    }
}
