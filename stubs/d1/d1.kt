// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package d1

interface r_2 {
    fun apply(value: Any?): Any
}

interface s_2 {
    fun get(): Any
}

object u {
    fun g(status: S1.p0_2) = R0.H_2(status.b ?: status.a.name, status.a)
}
