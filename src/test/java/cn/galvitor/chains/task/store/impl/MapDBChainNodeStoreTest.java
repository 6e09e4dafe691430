package cn.galvitor.chains.task.store.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.galvitor.chains.chain.ChainContext;
import cn.galvitor.chains.chain.ChainNode;
import cn.galvitor.chains.exception.ChainsException;
import cn.galvitor.chains.task.store.ChainNodeStore;
import cn.galvitor.chains.utils.JSONs;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * Checks MapDBChainNodeStore against a file-backed MapDB database with transactions. Nodes are
 * stored, the database is closed and reopened, and the restored nodes must keep their ids and
 * fields. Nodes are then removed by node or by id. A second test checks that readAll throws
 * ChainsException when a record names a class that does not load. PageNode carries url and links
 * so describe can compare restored nodes field by field.
 */
class MapDBChainNodeStoreTest {

    static class PageNode extends ChainNode {
        final String url;
        final List<String> links;

        PageNode(String url, List<String> links) {
            this.url = url;
            this.links = links;
        }

        @Override
        public List<ChainNode> run(ChainContext chainContext) {
            return List.of();
        }
    }

    /**
     * Includes the nodeId, so a restored node passes only if its id survived.
     */
    static List<String> describe(List<ChainNode> nodes) {
        return nodes.stream().map(n -> {
            PageNode page = (PageNode) n;
            return page.getNodeId() + " " + page.url + " " + page.links;
        }).sorted().collect(Collectors.toList());
    }

    static DB open(File file) {
        return DBMaker.fileDB(file).transactionEnable().make();
    }

    @Test
    void storesNodesThatOutliveTheDatabaseAndRemovesThem(@TempDir Path dir) {
        File file = dir.resolve("nodes.db").toFile();
        DB db = open(file);
        PageNode a = new PageNode("a.html", List.of("b.html"));
        PageNode b = new PageNode("b.html", List.of());
        ChainNodeStore store = new MapDBChainNodeStore(db);
        store.store(a);
        store.store(b);
        // Closing and reopening makes the next reads come from the file, not from memory.
        db.close();

        db = open(file);
        store = new MapDBChainNodeStore(db);
        assertEquals(describe(List.of(a, b)), describe(store.readAll()));
        // An unknown id removes nothing; both records remain.
        store.remove("no-such-id");
        assertEquals(2, store.readAll().size());
        store.remove(a);
        assertEquals(describe(List.of(b)), describe(store.readAll()));
        store.remove(b.getNodeId());
        assertEquals(List.of(), store.readAll());
        db.close();
    }

    @Test
    void classThatNoLongerLoadsFails(@TempDir Path dir) {
        DB db = open(dir.resolve("nodes.db").toFile());
        MapDBChainNodeStore store = new MapDBChainNodeStore(db);
        ChainNodeWrapper wrapper = new ChainNodeWrapper();
        wrapper.setNodeId("gone");
        wrapper.setClassName("cn.galvitor.chains.RemovedNode");
        wrapper.setContent("{}");
        // Writes a raw record under the store's own map name, naming a class that does not exist,
        // so readAll must fail when it loads that class.
        db.hashMap(store.getListName(), Serializer.STRING, Serializer.STRING).createOrOpen().put("gone", JSONs.write(wrapper));
        assertThrows(ChainsException.class, store::readAll);
        db.close();
    }
}
