/*
 * Wraps one nullable value, the form in which Delegate.post takes it.
 */
package plugin

class Payload(val value: Any?)
