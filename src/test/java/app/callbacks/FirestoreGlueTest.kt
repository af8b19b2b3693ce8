/*
 * Robolectric tests for TaggedDispatcher, whose second constructor argument is a tag choosing what
 * each of its methods does with the first argument, and for TaskResultListener. The helpers build
 * document values from a key path, a version and a FOUND or MISSING state. Each test pins one set
 * of tags by tracing inputs to outputs: component building, apply, locked provider checks, a
 * budgeted backfill pass, forwarding of task outcomes, continuations in then, and collecting
 * streamed results before settling a task.
 */
package app.callbacks

import R0.G_2
import R0.H_2
import X0.b_2
import X0.h_2
import X0.k_2
import X0.n_2
import android.content.Context
import app.datasync.TaskResultListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class FirestoreGlueTest {
    private fun key(path: String) = h_2(path)
    /**
     * found gives a FOUND document at n_2(version) with an optional pending flag.
     */
    private fun found(path: String, version: Long, pending: Boolean = false) = k_2(key(path), n_2(version), k_2.FOUND, pending)
    /**
     * missing gives a MISSING document at n_2.b; the transaction test later expects that version
     * to be recorded for a missing read.
     */
    private fun missing(path: String) = k_2(key(path), n_2.b, k_2.MISSING)

    @Test
    fun componentIsBuiltFromTheContainer() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The executor is reachable only through this qualified key; the container's b answers for
        // it alone.
        val executorKey = L0.s_2(Executor::class.java, Any::class.java)
        val executor = Executor { it.run() }
        // Each lookup answers only the one type or key the component needs and null otherwise, so
        // a wrong lookup shows up as a wrong field.
        val container = object : L0.t_2 {
            override fun a(type: Class<*>): Any? = mapOf(Context::class.java to context, G0.h_2::class.java to G0.h_2("app-key"))[type]
            override fun b(qualified: L0.s_2): Any? = if (qualified == executorKey) executor else null
            override fun c(qualified: L0.s_2): Any? = if (qualified == L0.s_2.a(e1.d_2::class.java)) "deferred" else null
            override fun f(type: Class<*>): Any? = if (type == i1.b_2::class.java) "provider" else null
        }
        // Tag 0 builds the component from the container. Context lands in a, the app key in b, the
        // deferred value in c, the provider in d and the executor in e.
        val component = TaggedDispatcher(executorKey, 0).c(container) as e1.c
        assertSame(context, component.a)
        assertEquals(listOf("app-key", "deferred", "provider"), listOf(component.b, component.c, component.d))
        assertSame(executor, component.e)
    }

    @Test
    fun applyForwardsOrReportsAMatch() {
        val forward = object : U0.C_2 { override fun f(document: k_2?): Any = "got ${document?.a?.a}" }
        // Tag 10 hands the document to f and returns its result; the document's a.a gives the path
        // a/1.
        assertEquals("got a/1", TaggedDispatcher(forward, 10).apply(found("a/1", 1)))
        val lookup = object : R0.k0_2 { override fun a(target: Any?): List<*> = if (target == key("a/1")) listOf(target) else emptyList<Any>() }
        // Tag 2 reports true for a/1, which the lookup returns, and false for a/2, which it does
        // not.
        assertEquals(true, TaggedDispatcher(lookup, 2).apply(found("a/1", 1)))
        assertEquals(false, TaggedDispatcher(lookup, 2).apply(found("a/2", 1)))
    }

    @Test
    fun deferredProviderIsCheckedOrInstalledUnderTheLock() {
        TaggedDispatcher(S0.a_2(), 6).b { null }
        // A null from the supplier passes. A String instance ends in ClassCastException.
        assertThrows(ClassCastException::class.java) { TaggedDispatcher(S0.a_2(), 6).b { "instance" } }

        val steps = ArrayList<String>()
        val target = object : S0.d_2("value") {
            override fun q0() { steps.add("q0") }
        }
        // Tag 1 runs q0 on the target first, then hands the target's value to the object the
        // supplier returns, all while holding the target's monitor; steps records that order and
        // the lock.
        TaggedDispatcher(target, 1).b {
            K0.a_2 { steps.add("handed $it, locked ${Thread.holdsLock(target)}") }
        }
        assertEquals(listOf("q0", "handed value, locked true"), steps)
    }

    /** Collections of documents, versions 1 up, with their overlays and the index manager's state. */
    private class Backfill(val sizes: Map<String, Int>, val order: List<String>, val overlays: Map<String, Map<h_2, Y0.d_2>> = emptyMap()) {
        /**
         * Offsets the index manager stores through a and returns through n. A collection never
         * stored reads as version 0, empty key and -1.
         */
        val offsets = HashMap<String, b_2>()
        /**
         * Index into order; v returns successive collections and null past the end.
         */
        var next = 0
        /**
         * The limit of every remote read, in call order, so the test sees how the budget is spent.
         */
        val reads = ArrayList<Int>()
        val remote = object : W0.D_2 {
            override fun d(collection: String, offset: b_2, limit: Int): HashMap<h_2, k_2> {
                reads.add(limit)
                // Ignores the offset and returns documents 1 to min(limit, size) with versions
                // equal to their numbers. For limit 50 and collection a of 20, that is a/1 to
                // a/20.
                return HashMap((1..minOf(limit, sizes.getValue(collection))).associate { key("$collection/$it") to k_2(key("$collection/$it"), n_2(it.toLong()), k_2.FOUND) })
            }
            override fun h(key: h_2) = k_2(key, n_2(0), k_2.MISSING)
        }
        val overlayReader = object : W0.b_2 {
            // Returns the collection's overlays whatever the batch id and limit.
            override fun g(batchId: Int, limit: Int, collection: String) = overlays[collection] ?: emptyMap()
        }
        val index = object : W0.IndexManager {
            override fun v() = order.getOrNull(next++)
            override fun n(collection: String) = offsets[collection] ?: b_2(n_2(0), key(""), -1)
            override fun p(documents: W0.Documents) {}
            override fun a(collection: String, offset: b_2) { offsets[collection] = offset }
        }
        private fun key(path: String) = h_2(path)

        fun run(budget: Int): Any {
            val store = W0.Store(W0.Parts(index, W0.LocalDocuments(remote, overlayReader)))
            // The store is passed twice with the budget, and tag 0's get runs one pass and returns
            // how many documents it handled.
            return TaggedDispatcher(W0.f_2(store, store, budget), 0).get()
        }
    }

    @Test
    fun backfillPassKeepsToItsBudgetAndEndsOnARepeatedCollection() {
        // Budget 50: a yields 20 documents, leaving 30, so b is read with limit 30 and c never.
        // The reads are 50 and 30, and b's offset becomes version 30 at b/30 with no batch.
        val budgeted = Backfill(mapOf("a" to 20, "b" to 40, "c" to 5), listOf("a", "b", "c"))
        assertEquals(50, budgeted.run(50))
        assertEquals(listOf(50, 30), budgeted.reads)
        assertEquals(b_2(n_2(30), key("b/30"), -1), budgeted.offsets["b"])

        val overlays = mapOf(
            key("a/99") to Y0.d_2(7, Y0.o_2(key("a/99"))),
            key("a/1") to Y0.d_2(3, Y0.f_2(key("a/1"))),
        )
        // Overlays on a add key a/99 to its 20 documents, so a counts 21 and b is read with 100 -
        // 21 = 79. b gives 30, for 51 in total, and the pass stops when v repeats a.
        val repeated = Backfill(mapOf("a" to 20, "b" to 30), listOf("a", "b", "a", "b"), mapOf("a" to overlays))
        // b's offset starts at version 100, above any version read, so it must stay as it is.
        repeated.offsets["b"] = b_2(n_2(100), key(""), 4)
        assertEquals(51, repeated.run(100))
        assertEquals(listOf(100, 79), repeated.reads)
        // a's offset takes its highest version 20 at a/20 and the larger overlay batch id, 7 over
        // 3.
        assertEquals(b_2(n_2(20), key("a/20"), 7), repeated.offsets["a"])
        assertEquals("offsets only move forward", b_2(n_2(100), key(""), 4), repeated.offsets["b"])
    }

    @Test
    fun taskResultsAndFailuresAreForwardedByTag() {
        val calls = ArrayList<String>()
        val receiver = object : M1.N_2 {
            override fun a(e: Exception?) { calls.add("failed ${e?.message}") }
            override fun b() { calls.add("done") }
            override fun c(result: Any?) { calls.add("result $result") }
        }
        // Tag 0 calls only b on completion and drops the result.
        TaggedDispatcher(receiver, 0).onComplete(Tasks.forResult<Any?>("x"))
        // Tag 1 sends a success result to c and a failure's exception to a.
        TaggedDispatcher(receiver, 1).onComplete(Tasks.forResult<Any?>("x"))
        TaggedDispatcher(receiver, 1).onComplete(Tasks.forException<Any?>(Exception("boom")))
        // Tag 15 passes onSuccess's value to the given lambda.
        TaggedDispatcher(r.c { calls.add("success $it") }, 15).onSuccess("y")
        assertEquals(listOf("done", "result x", "failed boom", "success y"), calls)
    }

    @Test
    fun thenBuildsSnapshotsAndChecksReads() {
        val doc = found("a/1", 4, pending = true)
        // Tag 3 turns a pending fetched document into a snapshot with the database, key and
        // document; both trailing flags are true for it.
        assertEquals(R0.p_2("db", key("a/1"), doc, true, true), TaggedDispatcher(R0.n_2(key("a/1"), "db"), 3).then(Tasks.forResult(doc)))

        val snapshot = U0.U()
        // Tag 4 keeps the collection and parent, the snapshot, and the parent again as a third
        // field.
        val reference = TaggedDispatcher(R0.d0_2("rooms", "parent"), 4).then(Tasks.forResult(snapshot)) as R0.h0_2
        assertEquals(listOf("rooms", "parent", snapshot, "parent"), listOf(reference.a.a, reference.a.b, reference.b, reference.c))

        // Tag 5 expects exactly one document. A found one gives flags false, and a missing one
        // gives a snapshot without a document.
        val lookup = TaggedDispatcher(R0.q0_2("db"), 5)
        val plain = found("a/1", 4)
        assertEquals(R0.p_2("db", key("a/1"), plain, false, false), lookup.then(Tasks.forResult(listOf(plain))))
        assertEquals(R0.p_2("db", key("a/2"), null, false, false), lookup.then(Tasks.forResult(listOf(missing("a/2")))))
        // A two-element list, or the value from k_2.h, ends in NullPointerException.
        assertThrows(NullPointerException::class.java) { lookup.then(Tasks.forResult(listOf(plain, plain))) }
        assertThrows(NullPointerException::class.java) { lookup.then(Tasks.forResult(listOf(k_2.h(key("a/3"))))) }

        val transaction = U0.P_2()
        val reads = Tasks.forResult<Any?>(listOf(found("a/1", 4), missing("a/2")))
        // Tag 8 returns the very task it was given after recording each read's version.
        assertSame(reads, TaggedDispatcher(transaction, 8).then(reads))
        TaggedDispatcher(transaction, 8).then(Tasks.forResult(listOf(found("a/1", 4))))
        // a/1 was read twice at version 4 and kept once, and the missing a/2 is stored as n_2.b.
        assertEquals(mapOf(key("a/1") to n_2(4), key("a/2") to n_2.b), transaction.b)
        // Reading a/1 at version 5 after version 4 fails with code ABORTED.
        val changed = assertThrows(H_2::class.java) { TaggedDispatcher(transaction, 8).then(Tasks.forResult(listOf(found("a/1", 5)))) }
        assertEquals(G_2.ABORTED, changed.a)
    }

    @Test
    fun lookupResponseIsConvertedAndUnauthenticatedDropsTheToken() {
        var dropped = 0
        // The lambda counts calls, so the test sees when an error makes the datastore run it.
        val datastore = c1.j_2(V.a_2()) { dropped++ }
        // Tag 7 turns a response of version 5 and two paths into documents keyed by those paths,
        // all at version 5.
        val docs = TaggedDispatcher(datastore, 7).then(Tasks.forResult(m1.m_2(5L, listOf("a/1", "a/2")))) as List<*>
        assertEquals(listOf(key("a/1"), key("a/2")), docs.map { (it as k_2).a })
        assertTrue(docs.all { (it as k_2).c == n_2(5) })

        // A failed task is rethrown as H_2. Only UNAUTHENTICATED also runs the lambda, taking
        // dropped from 0 to 1.
        assertThrows(H_2::class.java) { TaggedDispatcher(datastore, 7).then(Tasks.forException(H_2("no", G_2.ABORTED))) }
        assertEquals(0, dropped)
        assertThrows(H_2::class.java) { TaggedDispatcher(datastore, 7).then(Tasks.forException(H_2("no", G_2.UNAUTHENTICATED))) }
        assertEquals(1, dropped)
    }

    @Test
    fun taskResultListenerCollectsResultsThenSettlesTheTask() {
        var dropped = 0
        val owner = c1.j_2(V.a_2()) { dropped++ }
        // Each call builds a fresh holder with its own TaskCompletionSource, so every case settles
        // its own task.
        fun pending() = A.Z_2(ArrayList<R0.a0_2>(), A.D_2("runQuery", null), TaskCompletionSource<R0.X_2>(), R0.Z_2("db"))

        val ok = pending()
        val listener = TaskResultListener(owner, ok)
        // Q collects one response for t1. The first result, with a path, becomes an entry with
        // key, database, data and m. The second, with an empty path, has no document and only its
        // last field set.
        listener.Q(m1.D_2("t1", listOf(m1.r_2("a/1", "data", "m", null), m1.r_2("", "other", null, "seen"))))
        // P with OK settles the task with t1 and the two collected entries.
        listener.P(S1.p0_2(G_2.OK))
        val result = (ok.d as TaskCompletionSource<*>).task.result as R0.X_2
        assertEquals(G0.q("t1"), result.a)
        val (first, second) = result.b
        assertEquals(listOf(key("a/1"), "db", "data", G0.q("m"), null), listOf(first.b!!.a, first.b!!.b, first.c, first.d, first.e))
        assertNull(second.b)
        assertEquals(G0.q("seen"), second.e)

        // P with OK before any Q throws NullPointerException.
        assertThrows(NullPointerException::class.java) { TaskResultListener(owner, pending()).P(S1.p0_2(G_2.OK)) }

        val denied = pending()
        // UNAUTHENTICATED runs the owner's lambda once and fails the task with an H_2 of that
        // code, while the earlier task keeps its result.
        TaskResultListener(owner, denied).P(S1.p0_2(G_2.UNAUTHENTICATED))
        assertEquals(1, dropped)
        assertEquals(G_2.UNAUTHENTICATED, ((denied.d as TaskCompletionSource<*>).task.exception as H_2).a)
        assertFalse((ok.d as TaskCompletionSource<*>).task.exception != null)
    }
}
