package com.market.market11.api;

import com.market.market11.model.ReconstructDatabaseRequest;
import com.market.market11.model.ReconstructDatabaseResponse;

/**
 * Service to reconstruct the database
 */
public class ReconstructDatabaseService extends BaseService {

	/**
	 * Create the service
	 * @param requestManager the request manager
	 */
	public ReconstructDatabaseService(RequestManager requestManager) {
		// Registers with the shared request manager through the base class.
		super(requestManager);
	}

	/**
	 * Queue a request
	 * @param req the request to queue
     */
	public void queueRequest(ReconstructDatabaseRequest req) {
		// A new response object is made for every queued request, so results from earlier requests
		// are never reused.
		ReconstructDatabaseResponse response = new ReconstructDatabaseResponse(); 
		addRequest(req, response);
	}
	
	/**
	 * Gets the latest result
	 * @return the latest ReconstructDatabaseResponse
     */
	public ReconstructDatabaseResponse getResponse() {
		// Casts mLastResponse; throws ClassCastException if another response type was stored last.
		return (ReconstructDatabaseResponse) mLastResponse;
	}
}
