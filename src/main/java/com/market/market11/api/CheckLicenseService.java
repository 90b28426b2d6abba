package com.market.market11.api;

import com.market.market11.model.CheckLicenseRequest;
import com.market.market11.model.CheckLicenseResponse;

/**
 * Service used to call into the Market API to check if the installing
 * application has a valid license to install. The handler of this service is
 * responsible for calling the responses getCheckLicenseResponse method to get
 * the response of the request.
 */
public class CheckLicenseService extends BaseService {

    public CheckLicenseService(RequestManager requestMgr) {
        super(requestMgr);
    }

    /**
     * A new empty response is paired with each request; the result is read through
     * getCheckLicenseResponse after the handler is notified.
     */
    public void queueCheckLicense(CheckLicenseRequest checkLicenseRequest) {
        CheckLicenseResponse checkLicenseResponse = new CheckLicenseResponse();
        addRequest(checkLicenseRequest, checkLicenseResponse);
    }

    public CheckLicenseResponse getCheckLicenseResponse() {
        // This returns the last response of any kind received by this service, cast to the license
        // type.
        return (CheckLicenseResponse)mLastResponse;
    }
}
