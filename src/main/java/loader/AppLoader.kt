/*
 * Supplies app info whose bundle path is always flutter_assets.
 */
package loader

class AppLoader {
    val appInfo = AppInfo("flutter_assets")
}

class AppInfo(val bundlePath: String)
