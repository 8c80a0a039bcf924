package com.garvilia.SDKHelper;

/**
* Helper class to capture Frame from fingerprint sensor
*/
public class CaptureFrame extends FutronicSdkBase implements Runnable
{
    /**
    * Constructor
    *
    * @exception FutronicException
    */
	public CaptureFrame() throws FutronicException 
	{
		super();
	}
    /**
    * Constructor
    *
    * @param ioCtx Context. Platform specific
    * @exception FutronicException
    */
	public CaptureFrame(Object ioCtx) throws FutronicException 
	{
		super();		
		SetIoCtx(ioCtx);
	}
    /**
    * Starts capture image from scanner. Raw image returned in the getCapturedFrame method
    * This method creates a separate thread and reports completion using OnCaptureFrameDone callback function
    *
    * @param  callBack - Callback function
    * @exception NullPointerException
    * @exception IllegalStateException
    */
	public void Capture(ICaptureFrameCallback callBack) throws IllegalStateException, NullPointerException 
	{
        CheckDispose();

        if (m_State != EnrollmentState.ready_to_process && m_State != EnrollmentState.ready_to_continue)
        	throw new IllegalStateException("The object is not in an appropriate state for the requested operation." +
        			"The identification operation or the enrollment operation for the identification purpose is already started.");

        if (callBack == null)
        	throw new NullPointerException("A null reference parameter callBack is passed to the function.");

        m_CallBack = callBack;
        m_bCancel = false;
        // Set before the thread starts, so a second Capture call fails until this one finishes.
        m_State = EnrollmentState.process_in_progress;

        m_WorkedThread = new Thread(this,"Capture frame operation");
        m_WorkedThread.start();
	}
    /**
    * Return Frame Information from scanner
    *
    * @return Frame Information from scanner
    * @exception IllegalStateException
    */
	public byte [] getCapturedFrame()throws IllegalStateException
	{
        CheckDispose();
        if (m_State != EnrollmentState.ready_to_process)
        	throw new IllegalStateException("The object is not in an appropriate state for the requested operation." +
        			"The identification operation or the enrollment operation for the identification purpose is already started.");

        byte [] frame = m_Frame;
        if( frame == null)
        	return null;
        
        // A copy is returned, so callers cannot alter the stored frame.
        return frame.clone();
	}

    /**
     * Return Frame Information Width from scanner
     *
     * @return Frame Information width from scanner
     */
    public int GetCapturedFrameWidth() {
        // This is reset to zero when each capture starts and has no state check, unlike
        // getCapturedFrame.
        return m_imageWidth;
    }

    /**
     * Return Frame Information Height from scanner
     *
     * @return Frame Information height from scanner
     */
    public int GetCapturedFrameHeight() {
        return m_imageHeight;
    }

    // Functions from Runnable
	@Override
	public void run() 
	{
        // Reported to the callback if the native capture throws before assigning a code.
        int retCode = 6;
        
        try
        {
            synchronized (m_SyncRoot)
            {
                // Cleared first so a failed capture does not leave the previous frame and size
                // readable.
                m_Frame = null;
                m_imageHeight = 0;
                m_imageWidth = 0;
                retCode = FutronicCaptureFrame(GetIoCtx());
            }
        }
        finally
        {
            // The state is reset before the callback runs, so the callback can read the frame or
            // start another Capture.
            m_State = EnrollmentState.ready_to_process;
            ((ICaptureFrameCallback)m_CallBack).OnCaptureFrameDone(retCode);
            m_bCancel = false;
        }
	}
	private byte [] m_Frame = null; // ByteArray for image data

    private int m_imageWidth = 0;
    private int m_imageHeight = 0;
}
