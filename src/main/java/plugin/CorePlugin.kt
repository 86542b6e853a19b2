package plugin

object CorePlugin {
    val registry = HashMap<String, Any?>()
}
