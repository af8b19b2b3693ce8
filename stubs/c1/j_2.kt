// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package c1

/** The datastore: serializer [a] and credentials [c]. */
class j_2(val a: V.a_2, val c: Credentials) {
    fun interface Credentials {
        /** Drops the current token. */
        fun a()
    }
}
