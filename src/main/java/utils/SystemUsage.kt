/*
 * Measures device memory and storage in use from system services and file-system statistics, and
 * logs the app's own heap usage.
 */
package utils

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.zalmevio.analytics.utils.LogUtils

object SystemUsage {
    /** Bytes of memory in use: total less available. */
    fun memoryUsed(context: Context): Long {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem - memoryInfo.availMem
    }

    /** Bytes in use on the data directory, or on the external one. */
    fun storageUsed(context: Context, external: Boolean): Long {
        val directory =
            if (external) Environment.getExternalStorageDirectory() else Environment.getDataDirectory()
        val statFs = StatFs(directory.path)
        // Used blocks times block size: 1000 blocks with 400 free at 4096 bytes gives 2,457,600
        // bytes.
        return (statFs.blockCountLong - statFs.availableBlocksLong) * statFs.blockSizeLong
    }

    fun start() {
        val runtime = Runtime.getRuntime()
        // This is the app's own heap (allocated minus free), not the device memory that memoryUsed
        // reports, and it is only logged at debug.
        LogUtils.d("memory in use", runtime.totalMemory() - runtime.freeMemory())
    }
}
