// Stand-in for the fingerprint reader SDK's ICaptureFrameCallback (a device's SDK, not available here).
package com.garvilia.SDKHelper;

public interface ICaptureFrameCallback {
    void OnCaptureFrameDone(int nResult);
}
