// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package a

object a_2 {
    fun l(level: Int, tag: String, format: String, vararg args: Any?) {
        android.util.Log.println(level + 2, tag, String.format(format, *args))
    }
}
