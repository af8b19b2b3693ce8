// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package e1

import android.content.Context
import java.util.concurrent.Executor

/** The component: context, app key, deferred, provider and executor. */
class c(val a: Context, val b: String, val c: Any?, val d: Any?, val e: Executor)

interface d_2
