// Stand-in for the SAL type RequestFactory: only the members used.
package com.atlassian.sal.api.net;

public interface RequestFactory<T extends Request<?, ?>> {
    T createRequest(Request.MethodType methodType, String url);
}
