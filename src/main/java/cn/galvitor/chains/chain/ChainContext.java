package cn.galvitor.chains.chain;

/**
 * 链上下文，同一 ChainsTask 的节点共用一个
 */
public class ChainContext {
}
