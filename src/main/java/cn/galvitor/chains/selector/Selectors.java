/*
 * Wraps a jsoup-parsed document as a one-element Elements list, so jsoup's select, text and attr
 * run against the whole page; only buildParser creates instances.
 */
package cn.galvitor.chains.selector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 解析后的页面，select、text、attr 等来自 jsoup 的 Elements
 */
public class Selectors extends Elements {

    private Selectors(Element document) {
        super(document);
    }

    public static Selectors buildParser(String html) {
        return new Selectors(Jsoup.parse(html));
    }
}
