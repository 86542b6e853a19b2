/*
 * Pending tasks compare by identity, so each instance is its own entry.
 */
package tracking

import concurrent.PendingTask

class TaskRegistry {
    val tasks = HashSet<PendingTask>()
}
