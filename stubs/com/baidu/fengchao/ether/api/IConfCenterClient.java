/*
 * Stand-in for the client API of the configuration-centre server, which can't be had here: only the
 * members that this library calls. LocalConfCenterClient is the working replacement.
 */
package com.baidu.fengchao.ether.api;

import java.util.Properties;

public interface IConfCenterClient {

    void addConfListener(String file, ChangedCallBack callback);

    Properties getConfProperty(String file);
}
