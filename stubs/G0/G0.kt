// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package G0

/** A timestamp. */
data class q(val a: Any?)

/** The app: its key [f]. */
class h_2(private val key: String) {
    fun f() = key
}
