/*
 * Writes an info log only while CompressConfig.showLog is on; a null message logs as "null".
 */
package logging

import android.util.Log
import config.CompressConfig

object Logger {
    fun log(message: Any?) {
        if (CompressConfig.showLog) Log.i("Logger", message.toString())
    }
}
