/*
 * Judges from Build fields whether the device looks like an emulator and stores that boolean in
 * CyreLioManager's user properties as "#simulator". check() leaves a preset "#simulator"
 * untouched.
 */
package app.tracking

import android.os.Build
import cyrelio.core.CyreLioManager

class EmulatorDetector private constructor() {
    /** Runs the detection again and stores "#simulator", unless that key is preset. */
    fun check() {
        val manager = CyreLioManager.getInstanceLazy()
        if (!manager.getPresetPropertyKeys().contains("#simulator")) {
            manager.putUserProperty("#simulator", isEmulator())
        }
    }

    companion object {
        private val instance = EmulatorDetector()

        fun getInstance(): EmulatorDetector? = instance

        /**
         * A single match is enough: a generic or emulator fingerprint, an emulator model name,
         * goldfish or ranchu hardware, or an sdk product.
         */
        fun isEmulator(): Boolean =
            Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for") ||
                Build.HARDWARE == "goldfish" ||
                Build.HARDWARE == "ranchu" ||
                Build.PRODUCT.startsWith("sdk")
    }
}
