/*
 * Static bridge between the game's native code and in-app billing through IabHelper. StartUp
 * creates the shared helper and begins setup. Purchase, Consume and CheckUnconsumedTransaction
 * only queue Runnables on the main activity's UI queue, and the real work happens when those run.
 * Results are packed into BillingResponseData and queued through AddTask as BillingNativeInvoker
 * runnables. The tasks share mHelper, the cached m_Inventory and the m_IscheckingInventory flag.
 * The activity must forward onActivityResult to HandleActivityResult so a purchase flow can
 * complete.
 */
package com.valtador.sheepong.helper.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import com.valtador.sheepong.common.Global;
import com.valtador.sheepong.common.IQueueableActivity;
import com.valtador.sheepong.helper.billing.util.IabHelper;
import com.valtador.sheepong.helper.billing.util.IabResult;
import com.valtador.sheepong.helper.billing.util.Inventory;
import com.valtador.sheepong.helper.billing.util.Purchase;

public class BillingHelper
{
	/**
	 * Null before StartUp and after Dispose; callbacks check it to stop work after disposal.
	 */
	static IabHelper mHelper;
	static String TAG = "com.valtador.sheepong.helper.billing.BillingHelper";
	/**
	 * Passed to launchPurchaseFlow; the same code must come back through HandleActivityResult for
	 * the purchase listener to fire.
	 */
	static final int RC_REQUEST = 10001;
	/**
	 * Last queried inventory, kept so ConsumeTask can find purchases and updated locally when
	 * purchases finish or are consumed.
	 */
	static Inventory m_Inventory;
	static boolean m_IscheckingInventory;
	
	public static void StartUp(Activity activity, String base64pk)
	{
		mHelper = new IabHelper(activity, base64pk);
		mHelper.enableDebugLogging(true);
        
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
            }
        });
	}
	
	public static void Dispose()
	{
		if(mHelper != null)
		{
			mHelper.disposeWhenFinished();
			mHelper = null;
		}

	}
	
	private static void LogD(String msg)
	{
		Log.d(TAG, msg);
	}
	
	private static void LogE(String msg)
	{
		Log.e(TAG, msg);
	}
	
	public static void CheckUnconsumedTransaction()
	{
		IQueueableActivity activity = Global.GetQueueableMainActivity();
		
		activity.QueueUITask(new CheckUnconsumedTransactionTask());
	}
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	    	// Both fields are updated before any early return, so a failed or disposed query still
	    	// allows a new check. In that case m_Inventory holds whatever inventory the callback
	    	// received.
	    	m_IscheckingInventory = false;
			m_Inventory = inventory;
			
			LogD("Query inventory finished.");
			
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			List<Purchase> all_purchases = inventory.getAllPurchases();

			for (Purchase each : all_purchases) {
				// Only purchases whose state is 0 are reported. Each one is copied into a
				// BillingResponseData with the OK code and sent to native code as a separate
				// unconsumed-transaction callback.
				if (each.getPurchaseState() == 0) {
					BillingResponseData data = new BillingResponseData();
					data.setErrorcode(IabHelper.BILLING_RESPONSE_RESULT_OK);
					data.setOrderid(each.getOrderId());
					data.setProductid(each.getSku());
					data.setState(each.getPurchaseState());
					data.setToken(each.getToken());
					data.setUserdata(each.getDeveloperPayload());
					data.setItemtype(each.getItemType());
					data.setSKU(each.getSku());
					data.setOriginalJson(each.getOriginalJson());
					data.setSignature(each.getSignature());

					AddTask(new BillingNativeInvoker.OnDetectedUnconsumedTransactionInvoker(data));
				}
			}
	    }
	};
	
	static class CheckUnconsumedTransactionTask implements Runnable
	{
		public CheckUnconsumedTransactionTask()
		{
			
		}

		@Override
		public void run() {
			if (mHelper == null) return;

            if(mHelper.isSetupDone() == true)
            {
            	// Prevents overlapping inventory queries. The flag is cleared by
            	// mGotInventoryListener, or below if starting the query throws.
            	if(m_IscheckingInventory == false)
            	{
	            	m_IscheckingInventory = true;
	            	
		            try {
		                mHelper.queryInventoryAsync(mGotInventoryListener);
		            } catch (Exception e) {
		                Log.d(TAG, e.toString());

		                for(StackTraceElement each : e.getStackTrace())
		                {
		                	Log.d(TAG, each.toString());
		                }
		                
		                m_IscheckingInventory = false;
		            }
            	}
            }
		}
	}
	
	public static void Purchase(String productid, String userdata)
	{
		IQueueableActivity activity = Global.GetQueueableMainActivity();
		
		activity.QueueUITask(new PurchaseTask(productid, userdata));
	}
	
	static class PurchaseTask implements Runnable
	{
		String _productid, _userdata;
		public PurchaseTask(String productid, String userdata)
		{
			_productid = productid;
			_userdata = userdata;
			Log.d(TAG, _productid);
		}

		@Override
		public void run() {
			Log.d(TAG, _productid);
			
			// When setup has not finished, native code still gets exactly one OnPurchased
			// callback, with code 999 and the caller's userdata.
			if(mHelper.isSetupDone() == false)
			{
				LogE("IAP is not inited.");
				AddTask(new BillingNativeInvoker.OnPurchasedInvoker(999, _userdata));
				return;
			}
			
			LogD("ProductID: " + _productid);
			try
			{
				// The userdata is passed as the developer payload. The listener runs only after
				// the activity result is forwarded through HandleActivityResult.
				mHelper.launchPurchaseFlow(Global.GetMainActivity(), _productid, RC_REQUEST, 
						new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
					{
						Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
						// if we were disposed of in the meantime, quit.
						if (mHelper == null)
						{
							AddTask(new BillingNativeInvoker.OnPurchasedInvoker(999, _userdata));
							return;
						}
						// A cancel is reported with its own code and no purchase details. Any
						// other non-OK code is forwarded unchanged by the next check.
						if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)
						{
							AddTask(new BillingNativeInvoker.OnPurchasedInvoker(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, _userdata));
							return;
						}
						if (result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_OK)
						{
							AddTask(new BillingNativeInvoker.OnPurchasedInvoker(result.getResponse(), _userdata));
							return;
						}
						
						Log.d(TAG, "Purchase successful.");
						
						BillingResponseData data = new BillingResponseData();

						data.setErrorcode(result.getResponse());
						data.setOrderid(purchase.getOrderId());
						data.setProductid(purchase.getSku());
						data.setState(purchase.getPurchaseState());
						data.setToken(purchase.getToken());
						data.setUserdata(_userdata);
						data.setItemtype(purchase.getItemType());
						data.setSKU(purchase.getSku());
						data.setOriginalJson(purchase.getOriginalJson());
						data.setSignature(purchase.getSignature());
						
						// Adding the purchase to the cache lets a later Consume find it without a
						// new inventory query.
						if(m_Inventory != null)
							m_Inventory.addPurchase(purchase);
						AddTask(new BillingNativeInvoker.OnPurchasedInvoker(data));
					}
				}, _userdata);
			}
			catch(Exception e)
			{
				Log.e(TAG, e.toString());
				for(StackTraceElement stack : e.getStackTrace())
					Log.e(TAG, stack.toString());
				// If launching the flow throws, native code gets a 999 result, so each
				// PurchaseTask run ends in one OnPurchased callback on every path that returns.
				AddTask(new BillingNativeInvoker.OnPurchasedInvoker(999, _userdata));
			}
		}
	}
	
	public static void Consume(String productid)
	{
		IQueueableActivity activity = Global.GetQueueableMainActivity();
		
		activity.QueueUITask(new ConsumeTask(productid));
	}
	
	static class ConsumeTask implements Runnable
	{
		String _productid;
		public ConsumeTask(String productid)
		{
			_productid = productid;
		}

		@Override
		public void run() {
			// Consume looks only at the cached inventory, so a product not present in the last
			// query or a later purchase is reported as not found.
			if(mHelper.isSetupDone() && m_Inventory != null)
			{
				List<Purchase> all_purchases = m_Inventory.getAllPurchases();
				for(final Purchase each : all_purchases)
				{
					if(each.getSku().equals(_productid) == true)
					{
						try
						{
							mHelper.consumeAsync(each, new IabHelper.OnConsumeFinishedListener(){
		
								@Override
								public void onConsumeFinished(Purchase purchase,
										IabResult result) {
									Log.d(TAG, "ConsumeFinished: " + purchase.getSku() + " " + result.toString());
								}
								});
							
							// The purchase is removed from the cache as soon as the async consume
							// starts, not when it finishes. A failed consume is only logged in the
							// listener, yet the purchase stays gone from the cache.
							m_Inventory.erasePurchase(each.getSku());
						}
						catch(Exception e)
						{
							Log.e(TAG, e.toString());
						}
						
						// Returns after the first matching SKU, so each call consumes at most one
						// purchase.
						return;
					}
				}
				
				Log.e(TAG, "Not found purchase.");
			}
			else
				Log.d(TAG, "Consume mHelper.isSetupDone() == false || m_Inventory == null");
		}
	}
	
	public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// False tells the caller the activity result was not handled here.
		if(mHelper == null) return false;

		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the activity's Queue, not QueueUITask, for callbacks into native code.
	 */
	private static void AddTask(Runnable task)
	{
		IQueueableActivity activity = (IQueueableActivity)Global.GetMainActivity();
		activity.Queue(task);
	}
	
	private static void AddUITask(Runnable task) {
		// Queues with zero delay.
		AddUITask(task, 0);
	}
	
	private static void AddUITask(Runnable task, long millis){
		IQueueableActivity activity = (IQueueableActivity)Global.GetMainActivity();

		activity.QueueUITask(task, millis);
	}
}
