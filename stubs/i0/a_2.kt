// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package i0

/** A stream listener: each response, then the closing status. */
abstract class a_2 {
    abstract fun Q(response: Any?)
    abstract fun P(result: S1.p0_2)

    companion object {
        /** The lookup target of a document: its key. */
        fun L(document: X0.k_2): Any? = document.a
    }
}
