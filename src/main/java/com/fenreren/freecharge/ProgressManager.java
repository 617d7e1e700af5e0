/*
 * Keeps a single shared instance that hands one success or failure result to a registered
 * callback. Three setters store the callbacks, and fireResult calls only the first non-null one,
 * checked in the order free-charge, game list, item list.
 */
package com.fenreren.freecharge;

/**
 * 
 *  Result 값에 따라 처리를 해주기위한 클래스
 * 
 */

public class ProgressManager
{
	private static ProgressManager pMgr;
	
	private goPopupFreeChargeCallback fcCallback;
	private goGameListCallback gameCallback;
	private goItemListCallback itemCallback;
	
	
	private ProgressManager()
	{
		
	}
	
	/**
	 * Passing null clears it, so fireResult falls through to the game list callback.
	 */
	public void setFcCallback(goPopupFreeChargeCallback fcCallback)
	{
		this.fcCallback = fcCallback;
	}
	
	public void setGameCallback(goGameListCallback gameCallback)
	{
		this.gameCallback = gameCallback;
	}
	
	public void setItemCallback(goItemListCallback itemCallback)
	{
		this.itemCallback = itemCallback;
	}
	
	public static ProgressManager sharedManager()
	{
		// Built on the first call; every later call returns the same instance.
		if (pMgr == null) {
			pMgr = new ProgressManager();
		}
		return pMgr;
	}
	
	// Result 값에 따라 　결과를 처리해준다.
	public void fireResult(boolean success)
	{
		if (fcCallback != null) {
			if (success) {
				fcCallback.onSuccess();	

			} else {
				fcCallback.onFail();
			}
		} else if (gameCallback != null) {
			if (success) {
				gameCallback.onSuccess();	

			} else {
				gameCallback.onFail();
			}
		} else if (itemCallback != null) {
			if (success) {
				itemCallback.onSuccess();	

			} else {
				itemCallback.onFail();
			}
		}
	}
	
	public interface goPopupFreeChargeCallback
	{
		public void onSuccess();
		public void onFail();
	}
	
	public interface goGameListCallback
	{
		public void onSuccess();
		public void onFail();
	}
	
	public interface goItemListCallback
	{
		public void onSuccess();
		public void onFail();
	}
}
