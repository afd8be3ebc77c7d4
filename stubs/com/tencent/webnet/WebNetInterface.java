package com.tencent.webnet;

import android.content.Context;

/**
 * Stand-in for the Tencent web-net SDK (SMS billing, web portal, score and achievement upload),
 * which no registry serves. Billing answers unpaid; only a test's own call to setPaid(true)
 * makes it answer paid. The portal and the uploads do nothing visible.
 */
public final class WebNetInterface {
	private static boolean paid;

	/** Pages the portal was asked to open, in order (the main menu's web icons). */
	public static final java.util.Vector<Integer> startedPages = new java.util.Vector<Integer>();

	private WebNetInterface() {
	}

	public static void setPaid(boolean answer) {
		paid = answer;
	}

	public static void StartWeb(Context context, int page) {
		startedPages.addElement(page);
	}

	public static void UpdateScore(int type, int score, String message) {
	}

	public static void UpdateAchievement(int id, String message) {
	}

	public static PreSMSReturn PreSMSBillingPoint(int point) {
		PreSMSReturn result = new PreSMSReturn();
		result.m_bSuccess = paid;
		return result;
	}

	public static boolean SMSBillingPoint(int point, String description) {
		return paid;
	}
}
