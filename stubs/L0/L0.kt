// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package L0

/** A component factory: builds a component from the container. */
interface e {
    fun c(container: t_2): Any
}

/** The component container that the library hands to a factory. */
interface t_2 {
    fun a(type: Class<*>): Any?
    fun b(qualified: s_2): Any?
    fun c(qualified: s_2): Any?
    fun f(type: Class<*>): Any?
}

/** A type, optionally under a qualifier type. */
data class s_2(val type: Class<*>, val qualifier: Class<*>? = null) {
    companion object {
        fun a(type: Class<*>) = s_2(type)
    }
}
