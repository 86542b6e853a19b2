/*
 * A global switch that Logger checks before writing info logs.
 */
package config

object CompressConfig {
    var showLog = false
}
