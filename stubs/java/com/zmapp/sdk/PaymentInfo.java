// Stand-in for the ZM pay SDK (not available here): what one pay call is given.
package com.zmapp.sdk;

public class PaymentInfo {
	private String mAmount = "";
	private String mExpand = "";
	private String mNotify = "";
	private String mFaster = "";
	private String mPayTip = "";
	private String mConfID = "";

	public void setAmount(String amount) { mAmount = amount; }
	public void setExpand(String expand) { mExpand = expand; }
	public void setNotify(String notify) { mNotify = notify; }
	public void setFaster(String faster) { mFaster = faster; }
	public void setPayTip(String tip) { mPayTip = tip; }
	public void setMZPayConfID(String confID) { mConfID = confID; }

	public String getExpand() { return mExpand; }
	public String getNotify() { return mNotify; }

	@Override
	public String toString() {
		return "amount=" + mAmount + " expand=" + mExpand + " notify=" + mNotify + " faster=" + mFaster
				+ " tip=" + mPayTip + " confid=" + mConfID;
	}
}
