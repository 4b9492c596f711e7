/*
 * Debounces outgoing callback requests through one shared instance. schedule stores the latest
 * request and restarts a delay of SearchState.phoneTimeoutSeconds; when the delay expires,
 * dispatch sends that request on a background AsyncTask through
 * SearchServiceClient.submitCallback.
 */
package com.evvator.numbersearch;

import android.os.AsyncTask;
import android.os.Handler;

public class RequestScheduler 
{
	/**
	 * Created eagerly at class load, so its Handler binds to the Looper of the thread that first
	 * uses the class.
	 */
	private static final RequestScheduler instance = new RequestScheduler();
	
	public Handler handler;
	
	private Runnable dispatchRunnable;
	
	private iEvvatorRequest pendingRequest;

	public static RequestScheduler getInstance() 
	{
	 return instance;
	}
	
	public class RequestTask extends AsyncTask<iEvvatorRequest, Void, iEvvatorRequest>
	{
	  @Override 
	  protected iEvvatorRequest doInBackground(iEvvatorRequest... requests) 
	  {
		  return executeRequest(requests);
	  }

	  protected iEvvatorRequest executeRequest(iEvvatorRequest... requests)
	  {
			SearchServiceClient serviceClient = new SearchServiceClient();
			iEvvatorRequest result = null;
			
			try {
				// Only the first request passed is sent; an exception is printed and gives a null
				// result.
				result = serviceClient.submitCallback(requests[0]);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
		  return result;
	  }
	}
	
	public RequestScheduler()
	{
	 handler = new Handler();
	 dispatchRunnable = new Runnable() {
	  @Override
	  public void run() {
	   dispatch();
	  }
	 };
	}
	
	public void dispatch()
	{
		// pendingRequest is not cleared here, so it stays available through getPendingRequest
		// after sending.
		if (this.pendingRequest != null) {
			try {
				RequestTask task = new RequestTask();
	  			task.execute(this.pendingRequest);
			}
	  		catch(Exception ex) {
	  			ex.getMessage();
	  		}
		}
	}

	public void schedule(iEvvatorRequest request)
	{
		this.pendingRequest = request;

		// A null request clears the pending one but leaves any earlier post in place; dispatch
		// then finds nothing to send.
		if (this.pendingRequest != null) {
			// Removing the earlier post means only the last request of a burst is sent, e.g. with
			// a 5 second timeout the task starts 5000 ms after the final schedule call.
			handler.removeCallbacks(dispatchRunnable);
			handler.postDelayed(dispatchRunnable, SearchState.phoneTimeoutSeconds * 1000);
		}
	}
	
	public iEvvatorRequest getPendingRequest()
	{
		return this.pendingRequest;
	}
}
