package com.tencent.webnet;

/**
 * Stand-in for the Tencent SDK's answer to a billing-point query (see WebNetInterface).
 */
public final class PreSMSReturn {
	public boolean m_bSuccess;
	public String m_contents = "";
}
