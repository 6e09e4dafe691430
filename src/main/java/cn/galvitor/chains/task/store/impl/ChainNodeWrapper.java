/*
 * Lombok @Data gives the getters and setters used to fill and serialize each record.
 */
package cn.galvitor.chains.task.store.impl;

import lombok.Data;

/**
 * 记录器中的一条记录：节点id、节点类名与节点的 JSON
 */
@Data
public class ChainNodeWrapper {
    private String nodeId;
    private String className;
    private String content;
}
