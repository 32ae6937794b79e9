package com.baidu.darwin.earth.mermaid;

import java.net.ServerSocket;

import org.h2.tools.Server;

/**
 * Starts H2's TCP server on the port held by a system property, which the test contexts read as a
 * placeholder; the first start picks a free port.
 */
public class H2 {

    public static Server start(String property) throws Exception {
        if (System.getProperty(property) == null) {
            ServerSocket socket = new ServerSocket(0);
            System.setProperty(property, String.valueOf(socket.getLocalPort()));
            socket.close();
        }
        return Server.createTcpServer("-tcpPort", System.getProperty(property), "-ifNotExists").start();
    }
}
