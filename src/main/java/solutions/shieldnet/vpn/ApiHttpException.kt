/*
 * Defines an IllegalStateException subtype that carries only a message string.
 */
package solutions.shieldnet.vpn

class ApiHttpException(message: String) : IllegalStateException(message)
