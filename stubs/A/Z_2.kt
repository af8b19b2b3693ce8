// Stand-in for Firestore's minified types in this package, which are not served: only the members
// that TaggedDispatcher and TaskResultListener call, holding and returning what is handed to them.
package A

/** A pending request: results [b], its call [c], task source [d], owner [e]. */
class Z_2(val b: Any?, val c: Any?, val d: Any?, val e: Any?)
