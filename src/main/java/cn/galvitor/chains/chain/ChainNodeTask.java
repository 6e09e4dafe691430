/*
 * Runs a list of chain nodes on a fork/join pool, halving the list into subtasks until each holds
 * one node, then running that node and collecting the non-null nodes its run returns. Every
 * subtask shares the context, executor, lock and store given to the constructor. A node that asks
 * for a delay sleeps first and then runs while holding the shared lock, so delayed nodes never run
 * at the same time; other nodes run without locking. The left half's results come before the right
 * half's, so the result keeps the input order.
 */
package cn.galvitor.chains.chain;

import cn.galvitor.chains.Chains;
import cn.galvitor.chains.exception.ChainsException;
import cn.galvitor.chains.exception.handler.ExceptionHandlerManager;
import cn.galvitor.chains.task.store.ChainNodeStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Chain}中{@link ChainNode}的任务是以{@link RecursiveTask}实现的。
 *
 * @see ChainNode
 */
public class ChainNodeTask extends RecursiveTask<List<ChainNode>> {

    private static final Logger log = LoggerFactory.getLogger(ChainNodeTask.class);

    // 待执行的ChainNode列表
    private transient List<ChainNode> chainNodeList = new ArrayList<>();
    // 链上下文
    private transient ChainContext chainContext = null;
    // 执行器
    private transient ChainNodeExecutor chainNodeExecutor = null;

    /**
     * The store each node is removed from once its run returns; may be null, in which case removal
     * is skipped.
     */
    private transient ChainNodeStore chainNodeStore = null;

    // 任务拆分的阈值，当ChainNode的总数小于等于threshold时不在拆分
    private int threshold = 1;

    /**
     * One lock shared by the whole task tree; it is held only while running nodes that asked for a
     * delay.
     */
    private final transient Lock taskLock;

    /**
     * The list is kept as given, and subtasks get subList views of it, so it must not be
     * structurally changed while the task runs.
     */
    public ChainNodeTask(List<ChainNode> chainNodeList,
                         ChainContext chainContext,
                         ChainNodeExecutor chainNodeExecutor,
                         Lock taskLock,
                         ChainNodeStore chainNodeStore) {

        this.chainNodeList = chainNodeList;
        this.chainContext = chainContext;
        this.chainNodeExecutor = chainNodeExecutor;
        this.taskLock = taskLock;
        this.chainNodeStore = chainNodeStore;
    }

    @Override
    protected List<ChainNode> compute() {
        int size = 0;
        // Example: 5 nodes give a middle index of 2, so the left subtask gets 2 nodes and the
        // right gets 3, and each splits again down to single nodes.
        if ((size = chainNodeList.size()) > threshold) {
            // 当前任务ChainNode总数过多，需要拆分
            // Split in the middle, so subtasks nest only log2(size) deep.
            int middleIdx = size / 2;
            List<ChainNode> leftChainNodeList = chainNodeList.subList(0, middleIdx);
            ChainNodeTask leftTask = new ChainNodeTask(leftChainNodeList, chainContext, chainNodeExecutor, taskLock, chainNodeStore);
            List<ChainNode> rightChainNodeList = chainNodeList.subList(middleIdx, size);
            ChainNodeTask rightTask = new ChainNodeTask(rightChainNodeList, chainContext, chainNodeExecutor, taskLock, chainNodeStore);

            // 递归执行，直至不再需要拆分
            leftTask.fork();
            rightTask.fork();

            // 获取结果并合并
            if (leftTask.getException() != null) {
                // The exception is passed to the handler registered for its class, and this task
                // yields null instead of a list.
                ExceptionHandlerManager.get(leftTask.getException().getClass()).handle(leftTask.getException());
                return null;
            }
            List<ChainNode> leftResult = leftTask.join();
            // 因为不排除存在某些不可预料的未检查异常
            if (rightTask.getException() != null) {
                ExceptionHandlerManager.get(rightTask.getException().getClass()).handle(rightTask.getException());
                return null;
            }
            List<ChainNode> rightResult = rightTask.join();

            // TODO:现在假定ChainNode.run()的返回值不存在null
            List<ChainNode> totalResult = new ArrayList<>();
            // Left results are added before right results, which keeps the original node order.
            totalResult.addAll(leftResult);
            totalResult.addAll(rightResult);

            return totalResult;
        } else if (size != 0) {
            // 当前任务目前无需拆分
            List<ChainNode> cnList = new ArrayList<>();
            for (ChainNode chainNode : chainNodeList) {
                // 获取节点指定的等待时间
                Integer awaitMilliseconds = chainNode.awaitMillis();
                // 如果需要等待
                if (awaitMilliseconds != null && awaitMilliseconds > 0) {
                    try {
                        // 暂停等待
                        TimeUnit.MILLISECONDS.sleep(awaitMilliseconds);
                    } catch (InterruptedException e) {
                        // An interrupt only ends the sleep early and is logged; the node still
                        // runs.
                        log.warn(e.getMessage(), e);
                    }
                    // 需要等待的chainNode加锁执行，后续在finally中unlock
                    taskLock.lock();
                }
                try {
                    // 存储并执行当前ChainNode
                    ChainNodeStore chainNodeStore;
                    // Nodes are stored in the store of Chains.current(), which may not be the
                    // store this task removes them from.
                    if ((chainNodeStore = Chains.current().chainNodeStore()) != null) {
                        chainNodeStore.store(chainNode);
                    }
                    List<ChainNode> currentChainNodeList = chainNode.run(this.chainContext);

                    if (currentChainNodeList != null && !currentChainNodeList.isEmpty()) {
                        // Null entries in a node's result are dropped before collecting.
                        currentChainNodeList = currentChainNodeList.parallelStream().filter(Objects::nonNull).collect(Collectors.toList());
                        if (currentChainNodeList != null) {
                            log.trace("after execute,size of result:[{}]", currentChainNodeList.size());
                            cnList.addAll(currentChainNodeList);
                        } else {
                            log.trace("after execute,result:[{}]", currentChainNodeList);
                        }
                    } else {
                        log.trace("after execute,result:[{}]", currentChainNodeList);
                    }

                    if (this.chainNodeStore != null) {
                        // The node is removed from this task's store once run has returned; a
                        // node whose run threw stays for recovery.
                        this.chainNodeStore.remove(chainNode);
                    }
                } finally {
                    // Same test as the one that took the lock, so unlock runs only when this node
                    // actually locked.
                    if (awaitMilliseconds != null && awaitMilliseconds > 0) {
                        taskLock.unlock();
                    }
                }

            }
            return cnList;
        } else {
            // Reached only for an empty list, since splitting a list of two or more nodes leaves
            // each half with at least one node.
            throw new ChainsException("Task Split fatal");
        }
    }

}
