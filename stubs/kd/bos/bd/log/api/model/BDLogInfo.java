// Stand-in of the platform's kd.bos.bd.log.api.model.BDLogInfo: one log call, its type and entries.
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {
    private final String type;
    private final List<Map<String, Object>> entries;

    public BDLogInfo(String type, List<Map<String, Object>> entries, boolean async) {
        this.type = type;
        this.entries = entries;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }
}
