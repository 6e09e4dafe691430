/*
 * Runs one chain as a ForkJoin action. compute passes the current node list to a new ChainNodeTask
 * and uses the list it returns as the next round. The context, executor, lock and store are
 * created once per task and shared by every round. The store comes from Chains.current() at
 * construction, so a Chains must exist first or construction throws NullPointerException.
 */
package cn.galvitor.chains.task;

import cn.galvitor.chains.Chains;
import cn.galvitor.chains.chain.ChainContext;
import cn.galvitor.chains.chain.ChainNode;
import cn.galvitor.chains.chain.ChainNodeExecutor;
import cn.galvitor.chains.chain.ChainNodeTask;
import cn.galvitor.chains.exception.handler.ExceptionHandlerManager;
import cn.galvitor.chains.task.store.ChainNodeStore;

import java.util.List;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 一条链：从起始节点开始，一轮一轮地执行节点返回的下一批节点，直到没有节点返回。
 */
public class ChainsTask extends RecursiveAction {

    // 起始节点
    private final transient List<ChainNode> startChainNodeList;
    // 本任务的所有 ChainNodeTask 共用上下文、执行器、锁和记录器
    private final transient ChainContext chainContext = new ChainContext();
    private final transient ChainNodeExecutor chainNodeExecutor = new ChainNodeExecutor();
    private final transient Lock taskLock = new ReentrantLock();
    private final transient ChainNodeStore chainNodeStore = Chains.current().chainNodeStore();

    /**
     * volatile, so isEnd called from another thread sees the value set in finally.
     */
    private volatile boolean end = false;

    public ChainsTask(List<ChainNode> startChainNodeList) {
        this.startChainNodeList = startChainNodeList;
    }

    @Override
    protected void compute() {
        try {
            List<ChainNode> chainNodeList = this.startChainNodeList;
            // 失败被处理后 ChainNodeTask 返回 null，空列表不能交给 ChainNodeTask
            while (chainNodeList != null && !chainNodeList.isEmpty()) {
                // Each round waits for the whole previous round's result before it starts.
                chainNodeList = new ChainNodeTask(chainNodeList, this.chainContext, this.chainNodeExecutor, this.taskLock, this.chainNodeStore).invoke();
            }
        } catch (Exception e) {
            // An exception from any round stops the loop, so later rounds never run.
            ExceptionHandlerManager.get(e.getClass()).handle(e);
        } finally {
            // Set in finally, so end becomes true after a normal finish and after a failure.
            this.end = true;
        }
    }

    public boolean isEnd() {
        return this.end;
    }
}
