// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package S0

open class a_2

open class d_2(var f: Any? = null) {
    lateinit var k: K0.a_2

    open fun q0() {}
}
