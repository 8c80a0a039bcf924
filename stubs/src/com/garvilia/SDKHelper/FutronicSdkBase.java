// Stand-in for the fingerprint reader SDK's FutronicSdkBase (a device's SDK, not available here).
// No reader is attached: a capture hands back a frame of sensor noise at the reader's size.
package com.garvilia.SDKHelper;

import java.lang.reflect.Field;
import java.util.Random;

public class FutronicSdkBase {

    private static final int WIDTH = 320, HEIGHT = 480;

    protected EnrollmentState m_State = EnrollmentState.ready_to_process;
    protected boolean m_bCancel;
    protected Object m_SyncRoot = new Object();
    protected Object m_CallBack;
    protected Thread m_WorkedThread;
    private Object m_IoCtx;

    public FutronicSdkBase() throws FutronicException {
    }

    protected void CheckDispose() {
    }

    protected void SetIoCtx(Object ioCtx) {
        m_IoCtx = ioCtx;
    }

    protected Object GetIoCtx() {
        return m_IoCtx;
    }

    // The SDK's native capture fills CaptureFrame's private frame fields; here that is done by reflection.
    protected int FutronicCaptureFrame(Object ioCtx) {
        byte[] frame = new byte[WIDTH * HEIGHT];
        new Random().nextBytes(frame);
        set("m_Frame", frame);
        set("m_imageWidth", WIDTH);
        set("m_imageHeight", HEIGHT);
        return 0;
    }

    private void set(String name, Object value) {
        try {
            Field field = CaptureFrame.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
