/*
 * Turns a response into a0_2 project results and completes the TaskCompletionSource held in
 * pending.d. Q reads the response: it keeps the execution time when one is present and appends one
 * result per entry to the list in pending.b. P then finishes the task. On success it passes an X_2
 * built from that time and list. On failure it passes an exception built from the result, and it
 * first calls owner.c.a() when that exception's code is UNAUTHENTICATED.
 */
package app.datasync

import A.Z_2
import R0.G_2
import R0.X_2
import R0.a0_2
import R0.n_2
import S1.p0_2
import V.a_2
import c1.j_2
import com.google.android.gms.tasks.TaskCompletionSource
import d1.u
import k0.g_2

class TaskResultListener(
    val owner: j_2,
    val pending: Z_2
) : i0.a_2() {
    var executionTime: G0.q? = null

    override fun Q(response: Any?) {
        val allProjectsResponse = response as m1.D_2
        if (allProjectsResponse.w()) {
            executionTime = a_2.u(allProjectsResponse.u())
        }
        allProjectsResponse.v().forEach { allProjectsResult ->
            val projectId = allProjectsResult.z()
            // When g_2.F(projectId) holds, id stays null, so ref below is null too and the result
            // still gets added.
            val id = if (g_2.F(projectId)) null else owner.a.q(projectId)
            val data = allProjectsResult.y()

            // Each timestamp is converted only when its presence check passes, so an absent time
            // becomes null rather than a default value.
            val modifiedAt = if (allProjectsResult.B()) {
                a_2.u(allProjectsResult.w())
            } else null
            val accessedAt = if (allProjectsResult.C()) {
                a_2.u(allProjectsResult.A())
            } else null

            val ref = if (id != null) {
                n_2(id, (pending.e as R0.Z_2).a_3)
            } else null
            val projectResult = a0_2(pending.c as A.D_2, ref, data, modifiedAt, accessedAt)
            (pending.b as ArrayList<a0_2>).add(projectResult)
        }
    }

    override fun P(result: p0_2) {
        val source = pending.d as TaskCompletionSource<X_2>
        if (result.e()) {
            // executionTime!! throws if Q never saw a response whose w() was true, so the task
            // then never receives a result.
            source.setResult(
                X_2(executionTime!!, pending.b as ArrayList<a0_2>)
            )
        } else {
            val exception = u.g(result)
            if (exception.a == G_2.UNAUTHENTICATED) {
                owner.c.a()
            }
            source.setException(exception)
        }
    }
}
