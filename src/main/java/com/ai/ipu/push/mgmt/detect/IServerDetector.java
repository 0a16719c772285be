package com.ai.ipu.push.mgmt.detect;

/**
 * 用于定义推送服务探测器
 *
 * @param <Type> 探测目标对象类型
 */
public interface IServerDetector<Type> {

    /**
     * 探测方法
     *
     * @param target 探测目标对象
     * @param callback 探测结果回调
     */
    void detect(Type target, DetectorCallback callback);

    /**
     * 探测结果回调
     */
    public abstract class DetectorCallback {

        /**
         * 探测成功逻辑
         *
         * @param msg 探测结果
         */
        public abstract void successed(String msg);

        /**
         * 探测失败逻辑
         *
         * @param throwable 失败原因
         */
        public abstract void failed(Throwable throwable);
    }
}
