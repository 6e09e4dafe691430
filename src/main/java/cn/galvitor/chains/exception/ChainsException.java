/*
 * Unchecked wrapper, so failures such as class-loading errors need no throws clause.
 */
package cn.galvitor.chains.exception;

/**
 * chains 的未检查异常
 */
public class ChainsException extends RuntimeException {

    public ChainsException(String message) {
        super(message);
    }

    public ChainsException(Throwable cause) {
        super(cause);
    }
}
