/*
 * Stand-in for DSBridge's CompletionHandler, which no registry here serves: how a native method
 * called by the page answers it.
 */
package dsbridge;

public interface CompletionHandler {

    void complete();

    void complete(Object retValue);
}
