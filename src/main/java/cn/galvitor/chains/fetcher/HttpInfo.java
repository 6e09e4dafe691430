/*
 * Request details made through a builder: base path, link, task id and node id default to empty
 * strings, and each built instance gets its own empty header and cookie maps.
 */
package cn.galvitor.chains.fetcher;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@ToString
public class HttpInfo {
    @Builder.Default
    private String basePath = "";
    @Builder.Default
    private String link = "";
    @Builder.Default
    private String taskId = "";
    @Builder.Default
    private String nodeId = "";

    @Builder.Default
    private Map<String, String> headers = new HashMap<>();
    @Builder.Default
    private Map<String, String> cookies = new HashMap<>();
}
