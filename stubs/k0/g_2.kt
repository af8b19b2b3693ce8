// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package k0

object g_2 {
    /** Logs a failed assertion. */
    fun s(message: String) {
        android.util.Log.e("Firestore", "ASSERTION FAILED: $message")
    }

    fun F(value: String?) = value.isNullOrEmpty()
}
