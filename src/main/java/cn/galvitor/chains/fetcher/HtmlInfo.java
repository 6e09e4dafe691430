/*
 * Holds a fetched page's text and its address; beginParse hands the text to Selectors.buildParser
 * to start parsing it.
 */
package cn.galvitor.chains.fetcher;

import cn.galvitor.chains.selector.Selectors;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HtmlInfo {
    // 页面文本
    private String html;
    // 页面地址
    private String basePath;


    public Selectors beginParse() {
        return Selectors.buildParser(html);
    }

}
