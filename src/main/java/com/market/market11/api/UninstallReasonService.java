/*
 * Queues a caller-built uninstall reason request, paired with a new empty response, for sending to
 * the server.
 */
package com.market.market11.api;

import com.market.market11.model.UninstallReasonRequest;
import com.market.market11.model.UninstallReasonResponse;

/**
 * Service for sending uninstall reason up to the server.
 *
 */
public class UninstallReasonService extends BaseService {

  public UninstallReasonService(RequestManager requestMgr) {
    super(requestMgr);
  }

  public void queueUninstallReasonRequest(UninstallReasonRequest uninstallReasonRequest) {
    UninstallReasonResponse uninstallReasonResponse = new UninstallReasonResponse();
    // Goes through the inherited secure-token path, not the plain addRequest used by the restore
    // service.
    addRequestWithSecureToken(uninstallReasonRequest, uninstallReasonResponse);
  }
}
