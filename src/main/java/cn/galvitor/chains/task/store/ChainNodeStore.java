package cn.galvitor.chains.task.store;

import cn.galvitor.chains.chain.ChainNode;

import java.util.List;

/**
 * 链节点记录器
 */
public interface ChainNodeStore {

    /**
     * 对链节点长久化
     * @param chainNode 链节点
     */
    void store(ChainNode chainNode);

    /**
     * 读取全部记录的链节点
     * @return 读取全部记录的链节点
     */
    List<ChainNode> readAll();

    /**
     * 删除过去存储的链节点
     * @param chainNode 链节点
     */
    void remove(ChainNode chainNode);

    /**
     * 删除过去存储的链节点
     * @param nodeId 链节点id
     */
    void remove(String nodeId);
}
