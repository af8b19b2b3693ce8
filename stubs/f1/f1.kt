// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package f1

/** Handles a deferred provider once it is available. */
interface a_2 {
    fun b(provider: b_2)
}

fun interface b_2 {
    fun get(): Any?
}
