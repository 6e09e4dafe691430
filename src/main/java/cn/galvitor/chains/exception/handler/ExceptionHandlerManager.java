/*
 * Returns the same logging handler for every exception type, whatever class is passed, so every
 * failure is logged through SLF4J.
 */
package cn.galvitor.chains.exception.handler;

import lombok.extern.slf4j.Slf4j;

/**
 * 按异常类型取得异常处理器
 */
@Slf4j
public class ExceptionHandlerManager {

    // 默认处理器：记录异常及其堆栈
    private static final ExceptionHandler LOG_HANDLER = throwable -> log.error(throwable.getMessage(), throwable);

    public static ExceptionHandler get(Class<? extends Throwable> exceptionClass) {
        return LOG_HANDLER;
    }
}
