/*
 * Stand-in for DSBridge's OnReturnValue, which no registry here serves: receives the page's answer
 * to a callHandler call.
 */
package dsbridge;

public interface OnReturnValue {

    void onValue(Object retValue);
}
