/*
 * Callback that receives a failure; ChainsTask calls it when a round throws.
 */
package cn.galvitor.chains.exception.handler;

/**
 * 异常处理器
 */
public interface ExceptionHandler {

    void handle(Throwable throwable);
}
