// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package Y0

/** A mutation of document [a]. */
open class f_2(val a: X0.h_2)

class o_2(a: X0.h_2) : f_2(a)

/** An overlay: largest batch id [a], mutation [b]. */
class d_2(val a: Int, val b: f_2)
