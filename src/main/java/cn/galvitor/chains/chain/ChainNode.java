/*
 * Base for chain units: each node gets a random UUID id when created, may ask to wait before
 * running, and returns next-round nodes.
 */
package cn.galvitor.chains.chain;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

/**
 * 链节点：调用方继承它，run 返回下一轮要执行的节点
 */
@Getter
public abstract class ChainNode {
    // 节点id，也是记录器中的键
    private String nodeId = UUID.randomUUID().toString();

    /**
     * 执行前的等待时间（毫秒），null 或 0 表示不等待
     */
    public Integer awaitMillis() {
        return null;
    }

    public abstract List<ChainNode> run(ChainContext chainContext);
}
