/*
 * Holds an identification result: an index starting at -1 and an overlap flag starting false.
 */
package com.garvilia.SDKHelper;

public class FtrIdentifyResult {
	public int m_Index;
	public boolean m_IsNotEnoughOverlap;
	
	public FtrIdentifyResult()
	{
		m_Index = -1;
		m_IsNotEnoughOverlap = false;
	}
}
