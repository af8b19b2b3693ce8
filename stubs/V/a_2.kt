// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package V

/** The serializer. */
class a_2 {
    fun q(name: String): X0.h_2 = X0.h_2(name)

    companion object {
        fun u(value: Any?): G0.q = G0.q(value)
        fun v(value: Any?): X0.n_2 = X0.n_2(value as Long)
        fun s(value: Any?, readTime: X0.n_2): X0.k_2 = X0.k_2(X0.h_2(value as String), readTime, X0.k_2.FOUND)
    }
}
