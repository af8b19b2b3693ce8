// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package m1

/** A stream response: execution time [u] when [w], results [v]. */
class D_2(private val executionTime: Any?, private val results: List<r_2>) {
    fun w() = executionTime != null
    fun u() = executionTime
    fun v() = results
}

/** One result: name [z], data [y], modified [w] when [B], accessed [A] when [C]. */
class r_2(private val name: String, private val data: Any?, private val modified: Any?, private val accessed: Any?) {
    fun z() = name
    fun y() = data
    fun B() = modified != null
    fun w() = modified
    fun C() = accessed != null
    fun A() = accessed
}

/** A lookup response: read time [t], [w] entries [v]. */
class m_2(private val readTime: Any?, private val entries: List<Any?>) {
    fun t() = readTime
    fun w() = entries.size
    fun v(i: Int) = entries[i]
}
