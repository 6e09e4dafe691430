/*
 * Crawls local HTML files as a chain of page nodes. Each PageNode reads its file, parses it into
 * Selectors and prints the title. It then returns new PageNodes only for linked regular files that
 * are not yet in the static SEEN set, so each round holds only pages not yet queued and the chain
 * ends when a round finds none. SEEN is shared by every node on every pool thread. main seeds it
 * with the start page, so links back to that page are skipped. main builds Chains before the
 * ChainsTask, because ChainsTask reads Chains.current() when it is constructed.
 */
import cn.galvitor.chains.Chains;
import cn.galvitor.chains.chain.ChainContext;
import cn.galvitor.chains.chain.ChainNode;
import cn.galvitor.chains.config.ChainsConfig;
import cn.galvitor.chains.fetcher.HtmlInfo;
import cn.galvitor.chains.fetcher.HttpInfo;
import cn.galvitor.chains.selector.Selectors;
import cn.galvitor.chains.task.ChainsTask;
import cn.galvitor.chains.task.ChainsTaskExecutor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import org.jsoup.nodes.Element;

/**
 * Crawls a folder of local HTML files from the start page given as the argument, following
 * a[href] links to other local files (each page once) and printing each page's path and title.
 */
public class LocalCrawl {

    /**
     * Concurrent key set, so add is atomic: only the first caller for a given path gets true and
     * queues that page.
     */
    private static final Set<Path> SEEN = ConcurrentHashMap.newKeySet();

    public static class PageNode extends ChainNode {
        // link is the page's file
        private final HttpInfo httpInfo;

        public PageNode(Path page) {
            this.httpInfo = HttpInfo.builder().link(page.toString()).build();
        }

        @Override
        public List<ChainNode> run(ChainContext chainContext) {
            // The path travels as the HttpInfo link string and is turned back into a Path here.
            Path page = Path.of(this.httpInfo.getLink());
            String html;
            try {
                html = Files.readString(page);
            } catch (IOException e) {
                // run cannot throw a checked exception, so an unreadable file leaves run as an
                // unchecked exception.
                throw new UncheckedIOException(e);
            }
            Selectors selectors = new HtmlInfo(html, page.toString()).beginParse();
            System.out.println(page + "  " + selectors.select("title").text());
            List<ChainNode> next = new ArrayList<>();
            for (Element link : selectors.select("a[href]")) {
                // Resolves the href against the page's folder, so /site/index.html with
                // pages/next.html gives /site/pages/next.html. normalize folds "..", so
                // pages/../index.html becomes the same path as the start page and SEEN matches it.
                Path target = page.resolveSibling(link.attr("href")).normalize();
                // The isRegularFile check comes first, so hrefs that resolve to no file (anchors,
                // web URLs) are never added to SEEN.
                if (Files.isRegularFile(target) && SEEN.add(target)) {
                    next.add(new PageNode(target));
                }
            }
            return next;
        }
    }

    public static void main(String[] args) {
        ChainsConfig config = new ChainsConfig();
        config.setChainNodeStoreFileName("target/example-nodes.db");
        // The instance is not kept; the constructor is called only to make it the current Chains
        // that ChainsTask reads.
        new Chains(config);
        // args[0] must be given. It is normalized so it equals the normalized link targets stored
        // in SEEN.
        Path start = Path.of(args[0]).normalize();
        SEEN.add(start);
        ChainsTaskExecutor executor = new ChainsTaskExecutor(new ForkJoinPool());
        executor.submit(new ChainsTask(List.of(new PageNode(start))));
        // Blocks until the submitted chain has finished.
        executor.awaitShutdown();
    }
}
