/*
 * Persists chain nodes in a file-backed MapDB hash map keyed by node id. Each value is a JSON
 * wrapper holding the node's concrete class name and the node's own JSON, so readAll can rebuild
 * the right subtype. Since transactions are enabled, store and both remove methods commit right
 * after changing the map.
 */
package cn.galvitor.chains.task.store.impl;

import cn.galvitor.chains.chain.ChainNode;
import cn.galvitor.chains.config.ChainsConfig;
import cn.galvitor.chains.task.store.ChainNodeStore;
import cn.galvitor.chains.utils.JSONs;
import cn.galvitor.chains.utils.Reflections;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;

@Slf4j
public class MapDBChainNodeStore implements ChainNodeStore {

    private DB db;

    /**
     * 存储链节点的 map 名称
     */
    private String listName = "taskList";

    public MapDBChainNodeStore(DB db) {
        this.db = db;
    }

    /**
     * Opens the configured file, waiting up to 1000 ms for its lock, and closes it at JVM
     * shutdown; without commit, writes stay in the open transaction.
     */
    public static ChainNodeStore create(ChainsConfig chainsConfig) {
        DB db = DBMaker.fileDB(chainsConfig.getChainNodeStoreFileName())
                .fileLockWait(1000L)
                .closeOnJvmShutdown()
                .checksumHeaderBypass()
                .transactionEnable()
                .make();
        return new MapDBChainNodeStore(db);
    }

    @Override
    public void store(ChainNode chainNode) {
        String chainNodeStr = JSONs.write(chainNode);
        ChainNodeWrapper chainNodeWrapper = new ChainNodeWrapper();
        chainNodeWrapper.setClassName(chainNode.getClass().getName());
        chainNodeWrapper.setContent(chainNodeStr);
        chainNodeWrapper.setNodeId(chainNode.getNodeId());

        // A node id already stored is overwritten, so storing the same node twice keeps one entry.
        createOrOpen().put(chainNode.getNodeId(), JSONs.write(chainNodeWrapper));
        db.commit();
        log.debug("store {}", chainNodeStr);
    }

    @Override
    public List<ChainNode> readAll() {
        List<ChainNode> chainNodeList = new ArrayList<>();
        HTreeMap<String, String> typeChainNodeMap = createOrOpen();
        for(String nodeId : typeChainNodeMap.getKeys()) {
            String chainNodeWrapperStr = typeChainNodeMap.get(nodeId);
            ChainNodeWrapper chainNodeWrapper = JSONs.read(chainNodeWrapperStr, ChainNodeWrapper.class);
            // The stored class name picks the target type, so a node comes back as the subtype it
            // was stored as, not a bare ChainNode.
            Object chainNode = JSONs.read(chainNodeWrapper.getContent(), Reflections.load(chainNodeWrapper.getClassName()));
            log.debug("recovery task {}", chainNode);
            chainNodeList.add((ChainNode) chainNode);
        }
        return chainNodeList;
    }

    @Override
    public void remove(@NonNull ChainNode chainNode) {
        createOrOpen().remove(chainNode.getNodeId());
        db.commit();
        log.debug("remove {}", chainNode.getNodeId());
    }

    @Override
    public void remove(String nodeId) {
        createOrOpen().remove(nodeId);
        db.commit();
        log.debug("remove {}", nodeId);
    }

    /**
     * Opens the same named map with string keys and values on each call, creating it if absent.
     */
    private HTreeMap<String, String> createOrOpen() {
        return db.hashMap(listName).keySerializer(Serializer.STRING).valueSerializer(Serializer.STRING).createOrOpen();
    }

    public String getListName() {
        return listName;
    }
}
