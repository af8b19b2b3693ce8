// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package S1

/** A call's status: its code [a] and message [b]. */
class p0_2(val a: R0.G_2, val b: String? = null) {
    fun e() = a == R0.G_2.OK
}
