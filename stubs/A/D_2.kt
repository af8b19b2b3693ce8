// Stand-in for the Flutter engine's method call (minified A.D_2), which is not served: the method
// name [b] and its arguments [c] as the Dart side sent them.
package A

class D_2(val b: String?, val c: Any?) {
    /** One named argument, when the arguments are a map. */
    fun h(key: String): Any? = (c as? Map<*, *>)?.get(key)
}
