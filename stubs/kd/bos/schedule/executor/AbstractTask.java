// Stand-in of the platform's kd.bos.schedule.executor.AbstractTask: a background task; what it
// feeds back to the page prints as "progress N …" and "feedback {…}" lines.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile boolean stopRequested;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        Host.get().print("progress " + progress + " " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        Host.get().print("feedback " + JSON.toJSONString(new TreeMap<>(data), SerializerFeature.WriteMapNullValue));
    }

    /** True once a stop of the task was asked for. */
    public boolean isStop() {
        return stopRequested;
    }

    /** Ends the run of the task. */
    public void stop() {
        stopRequested = true;
        throw new KDBizException(new ErrorCode("task.stop", "任务已终止。"));
    }
}
