/*
 * A report sender reaches its delivery context through a transport.
 */
package transport

import delivery.DeliveryContext

class ReportSender(val contextHolder: Transport)

class Transport(val context: DeliveryContext)
