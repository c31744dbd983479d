// Stand-in for the framework's RequestCallback: how a RequestHandler reports the end of a request.
package com.fommii.android.framework.request;

public interface RequestCallback {
    enum RequestStatus { Finish, NoNetworkConnection, Fail }

    void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus);
}
