/*
 * Working replacement of the configuration-centre server, which can't be had here: an IConfCenterClient
 * over a local folder (setting `folder`). getConfProperty loads the folder's file as Properties;
 * addConfListener keeps the callback, and a daemon thread reads each file that has listeners every
 * `interval` milliseconds and, when its bytes have changed, hands the new bytes to each callback whose
 * getType() is "bytes".
 */
package com.baidu.fengchao.ether.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class LocalConfCenterClient implements IConfCenterClient {

    private static final Logger LOG = Logger.getLogger(LocalConfCenterClient.class);

    private File folder;
    private long interval = 1000;
    private final Map<String, List<ChangedCallBack>> listeners = new ConcurrentHashMap<String, List<ChangedCallBack>>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<String, byte[]>();
    private Thread watcher;

    public void setFolder(String folder) {
        this.folder = new File(folder);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public Properties getConfProperty(String file) {
        Properties prop = new Properties();
        try {
            prop.load(new ByteArrayInputStream(read(file)));
        } catch (IOException e) {
            LOG.error("while loading " + file, e);
        }
        return prop;
    }

    public synchronized void addConfListener(String file, ChangedCallBack callback) {
        if (!listeners.containsKey(file)) {
            contents.put(file, read(file));
            listeners.put(file, new CopyOnWriteArrayList<ChangedCallBack>());
        }
        listeners.get(file).add(callback);
        if (watcher == null) {
            watcher = new Thread(new Runnable() {
                public void run() {
                    watch();
                }
            }, "conf-center-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            for (Map.Entry<String, List<ChangedCallBack>> entry : listeners.entrySet()) {
                byte[] now = read(entry.getKey());
                if (Arrays.equals(now, contents.get(entry.getKey()))) {
                    continue;
                }
                contents.put(entry.getKey(), now);
                for (ChangedCallBack callback : entry.getValue()) {
                    if (!"bytes".equals(callback.getType())) {
                        continue;
                    }
                    try {
                        callback.fileChanged(now);
                    } catch (Exception e) {
                        LOG.error("listener of " + entry.getKey() + " failed", e);
                    }
                }
            }
        }
    }

    /** The file's bytes; none while it is missing or can't be read. */
    private byte[] read(String file) {
        try {
            return Files.readAllBytes(new File(folder, file).toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
