package cn.galvitor.chains.chain;

/**
 * 链节点执行器，同一 ChainsTask 的节点共用一个
 */
public class ChainNodeExecutor {
}
