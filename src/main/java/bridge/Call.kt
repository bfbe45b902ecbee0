/*
 * A method name and its arguments, which may be null, for one channel call.
 */
package bridge

class Call(val method: String, val arguments: Any?)
