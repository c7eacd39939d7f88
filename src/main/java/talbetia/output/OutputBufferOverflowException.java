/*
 * Unchecked exception that OutputBuffer.put throws when stored characters would exceed the
 * buffer's limit.
 */
package talbetia.output;

public final class OutputBufferOverflowException extends RuntimeException {
    
}
