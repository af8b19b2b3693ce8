// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package X0

/** A document key. */
data class h_2(val a: String) : Comparable<h_2> {
    override fun compareTo(other: h_2) = a.compareTo(other.a)
}

/** A snapshot version. */
data class n_2(val a: Long) : Comparable<n_2> {
    override fun compareTo(other: n_2) = a.compareTo(other.a)

    companion object {
        val b = n_2(0)
    }
}

/** A document: key [a], version [c], found, missing or neither. */
class k_2(val a: h_2, val c: n_2, val kind: Int, val pendingWrites: Boolean = false) {
    fun c() = pendingWrites
    fun d() = kind == FOUND
    fun e() = kind == MISSING

    companion object {
        const val FOUND = 1
        const val MISSING = 2

        fun h(key: h_2) = k_2(key, n_2.b, 0)
    }
}

/** An index offset: read time [a], key [b], batch id [c]. */
data class b_2(val a: n_2, val b: h_2, val c: Int) {
    fun a(other: b_2) = compareValuesBy(this, other, { it.a }, { it.b }, { it.c })

    companion object {
        fun b(document: k_2) = b_2(document.c, document.a, -1)
    }
}
