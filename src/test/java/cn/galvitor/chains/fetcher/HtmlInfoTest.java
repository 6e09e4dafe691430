/*
 * Checks that HtmlInfo.beginParse returns Selectors on which CSS queries find the page title text
 * and each link's href.
 */
package cn.galvitor.chains.fetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.galvitor.chains.selector.Selectors;

import org.junit.jupiter.api.Test;

class HtmlInfoTest {

    @Test
    void parsesPageForCssSelection() {
        String html = "<html><head><title>Start</title></head>"
                + "<body><a href=\"pages/next.html\">next</a><a name=\"top\">top</a></body></html>";
        Selectors page = new HtmlInfo(html, "/site/index.html").beginParse();
        assertEquals("Start", page.select("title").text());
        // attr on Elements returns the attribute of the first matching element.
        assertEquals("pages/next.html", page.select("a[href]").attr("href"));
        // The anchor with only name="top" has no href, so a[href] matches exactly one element.
        assertEquals(1, page.select("a[href]").size());
    }
}
