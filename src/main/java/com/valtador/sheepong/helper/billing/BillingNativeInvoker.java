/*
 * Wraps each billing result in a Runnable that hands a BillingResponseData to the matching native
 * method when it runs, so the queue it is posted to decides which thread makes the native call.
 * The constructors that take an int build a result carrying only an error code, plus userdata for
 * purchases, and leave every other field at its default.
 */
package com.valtador.sheepong.helper.billing;

public class BillingNativeInvoker
{
	private static native void OnPurchased(BillingResponseData data);
	private static native void OnDetectedUnconsumedTransaction(BillingResponseData data);

	public static class OnPurchasedInvoker implements Runnable
	{
		BillingResponseData _data;

		public OnPurchasedInvoker(BillingResponseData data)
		{
			_data = data;
		}
		
		public OnPurchasedInvoker(int errorcode, String userdata)
		{
			_data = new BillingResponseData();
			_data.setErrorcode(errorcode);
			_data.setUserdata(userdata);
		}

		@Override
		public void run() {
			BillingNativeInvoker.OnPurchased(_data);
		}
	}
	
	public static class OnDetectedUnconsumedTransactionInvoker implements Runnable
	{
		BillingResponseData _data;

		public OnDetectedUnconsumedTransactionInvoker(BillingResponseData data)
		{
			_data = data;
		}
		
		public OnDetectedUnconsumedTransactionInvoker(int errorcode)
		{
			_data = new BillingResponseData();
			_data.setErrorcode(errorcode);
		}

		@Override
		public void run() {
			BillingNativeInvoker.OnDetectedUnconsumedTransaction(_data);
		}
	}

}
