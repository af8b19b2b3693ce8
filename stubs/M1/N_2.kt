// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package M1

/** Receives a task's outcome. */
interface N_2 {
    fun a(e: Exception?)
    fun b()
    fun c(result: Any?)
}
