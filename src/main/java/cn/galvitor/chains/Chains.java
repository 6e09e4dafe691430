/*
 * Holds the ChainNodeStore built from a config. A MapDB-backed store is created only when a store
 * file name is set; otherwise the store is null. Each constructor call replaces the static current
 * instance, which ChainsTask reads.
 */
package cn.galvitor.chains;

import cn.galvitor.chains.config.ChainsConfig;
import cn.galvitor.chains.task.store.ChainNodeStore;
import cn.galvitor.chains.task.store.impl.MapDBChainNodeStore;

/**
 * 把 ChainsConfig 与其链节点记录器连在一起；最近创建的一个是当前的 Chains
 */
public class Chains {

    /**
     * volatile, so a Chains built on one thread is visible to tasks on pool threads.
     */
    private static volatile Chains current;

    private final ChainNodeStore chainNodeStore;

    public Chains(ChainsConfig chainsConfig) {
        this.chainNodeStore = chainsConfig.getChainNodeStoreFileName() == null ? null : MapDBChainNodeStore.create(chainsConfig);
        current = this;
    }

    public static Chains current() {
        return current;
    }

    public ChainNodeStore chainNodeStore() {
        return this.chainNodeStore;
    }
}
