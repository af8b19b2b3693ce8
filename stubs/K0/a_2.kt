// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package K0

fun interface a_2 {
    fun b(value: Any?)
}
