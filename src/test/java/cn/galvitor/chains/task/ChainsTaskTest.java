/*
 * Runs ChainsTask end to end on a 4-thread ForkJoinPool with TestNode trees. Each TestNode's run
 * writes to static state: RAN records which nodes ran and whether each was in the store at that
 * moment, RUNNING and MAX_RUNNING track peak overlap, and firstRunNanos holds the time of the
 * first run. Each test first builds a new Chains, because ChainsTask reads Chains.current() when
 * it is constructed. The tests check rounds, throttling, store recording and failure handling.
 * reset clears the state before each test. RUNNING is not reset, because every run decrements it
 * in finally.
 */
package cn.galvitor.chains.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.galvitor.chains.Chains;
import cn.galvitor.chains.chain.ChainContext;
import cn.galvitor.chains.chain.ChainNode;
import cn.galvitor.chains.config.ChainsConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChainsTaskTest {

    // nodeId -> whether the node was in the current store while it ran
    static final Map<String, Boolean> RAN = new ConcurrentHashMap<>();
    /**
     * Incremented when run starts and decremented in finally, so it drops back after every run,
     * even a failing one.
     */
    static final AtomicInteger RUNNING = new AtomicInteger();
    static final AtomicInteger MAX_RUNNING = new AtomicInteger();
    static volatile long startNanos;
    static volatile long firstRunNanos;

    static class TestNode extends ChainNode {
        List<TestNode> next = new ArrayList<>();
        Integer await;
        String failure;

        @Override
        public Integer awaitMillis() {
            return this.await;
        }

        @Override
        public List<ChainNode> run(ChainContext chainContext) {
            // Only the first run after reset zeroes the field sets it; the throttle test compares
            // it with startNanos.
            if (firstRunNanos == 0) {
                firstRunNanos = System.nanoTime();
            }
            // Keeps the peak overlap: if two runs overlap, RUNNING reaches 2 and MAX_RUNNING
            // becomes 2.
            MAX_RUNNING.accumulateAndGet(RUNNING.incrementAndGet(), Math::max);
            try {
                // Throttled nodes sleep 20 ms, so any two that ran at the same time would overlap
                // and raise MAX_RUNNING.
                Thread.sleep(this.await == null ? 0 : 20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } finally {
                RUNNING.decrementAndGet();
            }
            // Throws after RUNNING is restored but before RAN.put, so a failing node never appears
            // in RAN.
            if (this.failure != null) {
                throw new IllegalStateException(this.failure);
            }
            // With no store (null) this records false without calling storedIds.
            RAN.put(getNodeId(), Chains.current().chainNodeStore() != null && storedIds().contains(getNodeId()));
            List<ChainNode> result = new ArrayList<>(this.next);
            if (!result.isEmpty()) {
                // A null goes into every non-empty result so the tests also cover null entries
                // among the nodes. An empty result stays empty, which ends the chain.
                result.add(null);
            }
            return result;
        }
    }

    static List<String> storedIds() {
        // Loads every stored node and keeps only the ids for comparison.
        return Chains.current().chainNodeStore().readAll().stream().map(ChainNode::getNodeId).collect(Collectors.toList());
    }

    static void runChain(ChainNode... start) {
        // A fresh pool per chain. awaitShutdown returns once the chain is done, so the asserts see
        // final state.
        ChainsTaskExecutor executor = new ChainsTaskExecutor(new ForkJoinPool(4));
        startNanos = System.nanoTime();
        executor.submit(new ChainsTask(Arrays.asList(start)));
        executor.awaitShutdown();
    }

    @BeforeEach
    void reset() {
        RAN.clear();
        MAX_RUNNING.set(0);
        firstRunNanos = 0;
    }

    @Test
    void runsEveryNodeOfEveryRoundDroppingNulls() {
        // No store file name, so the current store is null.
        new Chains(new ChainsConfig());
        TestNode root = new TestNode();
        for (int i = 0; i < 3000; i++) {
            root.next.add(new TestNode());
        }
        // a third round runs only if the whole second round ran
        root.next.get(0).next.add(new TestNode());
        runChain(root);
        // 3002 = root + 3000 children + 1 grandchild.
        assertEquals(3002, RAN.size());
    }

    @Test
    void throttledNodesWaitAndRunOneAtATime() {
        new Chains(new ChainsConfig());
        TestNode root = new TestNode();
        for (int i = 0; i < 4; i++) {
            TestNode node = new TestNode();
            node.await = 50;
            root.next.add(node);
        }
        root.await = 50;
        runChain(root);
        assertEquals(5, RAN.size());
        // All five nodes are throttled. A peak of 1 shows that no two of them ran at the same
        // time.
        assertEquals(1, MAX_RUNNING.get());
        // 50 ms is 50,000,000 ns; the root must wait its awaitMillis before the first run.
        assertTrue(firstRunNanos - startNanos >= 50_000_000L);
    }

    @Test
    void recordsNodesWhileTheyRun(@TempDir Path dir) {
        ChainsConfig config = new ChainsConfig();
        config.setChainNodeStoreFileName(dir.resolve("nodes.db").toString());
        new Chains(config);
        TestNode root = new TestNode();
        TestNode leaf = new TestNode();
        root.next.add(leaf);
        runChain(root);
        // true for both means each node was in the store while its run executed.
        assertEquals(Map.of(root.getNodeId(), true, leaf.getNodeId(), true), RAN);
        // every node whose run returned is removed, whether it returned nodes or none
        assertEquals(List.of(), storedIds());
    }

    @Test
    void failingNodeReachesTheHandlerAndEndsItsTask() {
        new Chains(new ChainsConfig());
        TestNode root = new TestNode();
        TestNode failing = new TestNode();
        failing.failure = "node failed on purpose";
        root.next.add(failing);
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush, so the handler's log output reaches the buffer before it is read.
        System.setErr(new PrintStream(captured, true));
        try {
            runChain(root);
        } finally {
            System.setErr(err);
        }
        // The test expects the logging handler to write the failure message to System.err.
        assertTrue(captured.toString().contains("node failed on purpose"), captured.toString());
        assertFalse(RAN.containsKey(failing.getNodeId()));
    }
}
