// Stand-in for the fingerprint reader SDK's FutronicException (a device's SDK, not available here).
package com.garvilia.SDKHelper;

public class FutronicException extends Exception {
}
