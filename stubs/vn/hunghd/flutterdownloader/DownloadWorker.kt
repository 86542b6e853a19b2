// Stand-in for the downloader plugin's worker: o its context, w_3 its channel, P the shared background engine.
package vn.hunghd.flutterdownloader

import android.content.Context
import android.util.Log
import engine.BackgroundEngine
import messaging.CallChannel

class DownloadWorker(val o: Context) {
    var w_3: CallChannel? = null

    fun u(message: String) {
        Log.e("DownloadWorker", message)
    }

    companion object {
        val N = Any()
        var P: BackgroundEngine? = null
    }
}
