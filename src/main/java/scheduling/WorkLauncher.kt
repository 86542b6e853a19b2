/*
 * Wraps the work processor that it acts on.
 */
package scheduling

import processing.WorkProcessor

class WorkLauncher(val processor: WorkProcessor)
