// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package R0

enum class G_2 { OK, ABORTED, UNAUTHENTICATED }

/** An error with its code [a]. */
class H_2(message: String, val a: G_2) : Exception(message)

/** A reference: path [a] under parent [b]. */
class d0_2(val a: Any?, val b: Any?)

class h0_2(val a: d0_2, val b: U0.U, val c: Any?)

/** A lookup of the targets that match. */
interface k0_2 {
    fun a(target: Any?): List<*>
}

/** A single-document lookup on [b]. */
class q0_2(val b: Any?)

/** A document reference: key [a] on [b]. */
class n_2(val a: Any?, val b: Any?)

/** A document snapshot. */
data class p_2(val a: Any?, val b: Any?, val c: X0.k_2?, val d: Boolean, val e: Boolean)

class Z_2(val a_3: Any?)

class X_2(val a: G0.q, val b: ArrayList<a0_2>)

class a0_2(val a: A.D_2, val b: n_2?, val c: Any?, val d: G0.q?, val e: G0.q?)
