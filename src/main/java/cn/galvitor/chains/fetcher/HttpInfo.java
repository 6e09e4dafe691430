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
    private String basePath = "";
    private String link = "";
    private String taskId = "";
    private String nodeId = "";

    @Builder.Default
    private Map<String, String> headers = new HashMap<>();
    @Builder.Default
    private Map<String, String> cookies = new HashMap<>();
}
