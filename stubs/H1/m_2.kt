// Stand-in for the Flutter engine's method-call handler (minified H1.m_2), which is not served.
package H1

import A.D_2
import G1.k_2

interface m_2 {
    fun i(method: D_2, result: k_2)
}
