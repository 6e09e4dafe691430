/*
 * Lombok @Data generates the getter and setter for the store file name.
 */
package cn.galvitor.chains.config;

import lombok.Data;

@Data
public class ChainsConfig {
    // 链节点记录文件，为空时不记录
    private String chainNodeStoreFileName;
}
