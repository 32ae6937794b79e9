/*
 * Stand-in for the change listener of the configuration-centre client API, which can't be had here:
 * only the members that this library implements. getType() names the form of fileChanged to call.
 */
package com.baidu.fengchao.ether.api;

public interface ChangedCallBack {

    void fileChanged(byte[] newValue);

    void fileChanged(String newValue);

    void folderChanged(Object[] newValue);

    String getType();
}
