// Stand-in of the platform's kd.bos.permission.util.SchemeUtil: the algorithm -> key-length table
// is configuration, read from scheme-algorithms.json.
package kd.bos.permission.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class SchemeUtil {
    public static Map<String, List<Integer>> getSupportAlgorithms() {
        try (InputStream in = SchemeUtil.class.getResourceAsStream("/scheme-algorithms.json")) {
            JSONObject table = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            Map<String, List<Integer>> result = new LinkedHashMap<>();
            for (String algorithm : table.keySet()) {
                result.put(algorithm, new ArrayList<>(table.getJSONArray(algorithm).toJavaList(Integer.class)));
            }
            return result;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
