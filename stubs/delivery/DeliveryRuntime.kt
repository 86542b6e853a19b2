// Stand-in for the transport runtime and its backend: it keeps what it is asked to upload.
package delivery

class DeliveryRuntime {
    val uploader = Uploader()

    companion object {
        private val instance = DeliveryRuntime()

        fun getInstance(): DeliveryRuntime = instance
    }
}

class Uploader {
    val uploads = ArrayList<Pair<DeliveryContext, Int>>()

    fun upload(context: DeliveryContext, attempt: Int) {
        synchronized(uploads) { uploads.add(Pair(context, attempt)) }
    }
}
