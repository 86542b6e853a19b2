// Stand-in for the background service plugin's service: it keeps the data it is given.
package id.flutter.flutter_background_service

import org.json.JSONObject

class BackgroundService {
    val received = ArrayList<JSONObject?>()

    companion object {
        fun a(service: BackgroundService, data: JSONObject?) {
            synchronized(service.received) { service.received.add(data) }
        }
    }
}
