// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package W0

/** Reads remote documents. */
interface D_2 {
    fun d(collection: String, offset: X0.b_2, limit: Int): HashMap<X0.h_2, X0.k_2>
    fun h(key: X0.h_2): X0.k_2
}

/** Reads overlays. */
interface b_2 {
    fun g(batchId: Int, limit: Int, collection: String): Map<X0.h_2, Y0.d_2>
}

/** The index manager: next collection [v], its offset [n], update [p], store offset [a]. */
interface IndexManager {
    fun v(): String?
    fun n(collection: String): X0.b_2
    fun p(documents: Documents)
    fun a(collection: String, offset: X0.b_2)
}

/** The local documents: remote reads [b], overlays [d]. */
open class LocalDocuments(val b: Any?, val d: Any?) {
    open fun J(overlays: Map<X0.h_2, Y0.d_2>, keys: Set<X0.h_2>) {}

    open fun p(documents: Map<X0.h_2, X0.k_2>, overlays: Map<X0.h_2, Y0.d_2>, skip: Set<X0.h_2>) =
        Documents(documents.filterKeys { it !in skip })
}

class Documents(private val map: Map<X0.h_2, X0.k_2>) {
    fun size() = map.size
    operator fun iterator() = map.entries.iterator()
}

class Parts(val b: IndexManager, val f: LocalDocuments)

class Store(val b: Parts)

/** The index backfiller: stores [c] and [d], budget [e]. */
class f_2(val c: Store, val d: Store, val e: Int)

/** Documents [b] with the largest batch id [a]. */
class h_2(val a: Int, val b: Documents) {
    companion object {
        fun a(batchId: Int, documents: Documents) = h_2(batchId, documents)
    }
}
