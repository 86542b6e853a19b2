/*
 * Sends a token across a binder: the proxy writes the string into a parcel and transacts with
 * FIRST_CALL_TRANSACTION, without a reply parcel.
 */
package health

import android.content.Context
import android.os.IBinder
import android.os.Parcel

class HealthDataService(val context: Context)

interface TokenCallback {
    fun onToken(token: String)
}

class TokenCallbackProxy(val remote: IBinder) : TokenCallback {
    override fun onToken(token: String) {
        val data = Parcel.obtain()
        data.writeString(token)
        remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, 0)
        // The parcel goes back to the pool only after transact returns.
        data.recycle()
    }
}
