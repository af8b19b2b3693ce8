// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package U0

interface C_2 {
    fun f(document: X0.k_2?): Any
}

/** A transaction: the version first read of each document. */
class P_2 {
    val b = HashMap<X0.h_2, X0.n_2>()
}

class U
