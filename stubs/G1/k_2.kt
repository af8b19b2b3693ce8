// Stand-in for the Flutter engine's method-call reply (minified G1.k_2), which is not served.
package G1

interface k_2 {
    /** Success with a result. */
    fun d(result: Any?)

    /** An error with its code, message and details. */
    fun a(code: String, message: String?, details: Any?)

    /** The method is not implemented. */
    fun b()
}
