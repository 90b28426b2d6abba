/*
 * Builds a restore-applications request from a target Android id, a terms-of-service version and
 * an optional device configuration, and queues it with a fresh empty response through the
 * inherited addRequest.
 */
package com.market.market11.api;

import com.market.market11.model.DeviceConfiguration;
import com.market.market11.model.RestoreApplicationsRequest;
import com.market.market11.model.RestoreApplicationsResponse;

/**
 * Service for restoring applications to the local machine. 
 *
 */
public class RestoreApplicationsService extends BaseService {

  public RestoreApplicationsService(RequestManager requestMgr) {
    super(requestMgr);
  }
  
  public void queueRequest(String targetAndroidId, String tosVersion,
      DeviceConfiguration config) {
    RestoreApplicationsRequest request = new RestoreApplicationsRequest()
        .setTargetAndroidId(targetAndroidId)
        .setTOSVersion(tosVersion);
    // The device configuration is optional, so a null config leaves it unset on the request.
    if (config != null) {
      request.setDeviceConfiguration(config);
    }
    addRequest(request, new RestoreApplicationsResponse());
  }
  
  public RestoreApplicationsResponse getResponse() {
    // The cast throws ClassCastException if the inherited last response is of another type.
    return (RestoreApplicationsResponse) mLastResponse;
  }
}
