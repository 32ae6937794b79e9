/*
 * Groups one master pool and a list of read pools under the bean name. getDataSource sends
 * anything other than SELECT, or a request with readMaster set, to the master. A SELECT goes to a
 * read pool chosen at random or round robin, and falls back to the master when that choice throws
 * an IllegalArgumentException. Read pools move between the available and broken lists under the
 * write lock, while selections and snapshots take the read lock.
 */
package com.baidu.darwin.earth.mermaid.config;

import com.baidu.darwin.earth.mermaid.sqlparser.SqlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanNameAware;

public class VirtualDataSource implements Serializable, BeanNameAware {

    private static final long serialVersionUID = 2391107997087589405L;
    private static Logger log = Logger.getLogger(VirtualDataSource.class);

    protected DataSource writePool;
    /**
     * The list passed to setReadPools is kept as is, so the kick and recover methods change the
     * caller's list in place.
     */
    protected List<DataSource> availReadPools;
    protected List<DataSource> brokenReadPools = new ArrayList<DataSource>();
    /**
     * 1 picks at random, 2 picks round robin, and any other value always picks the first pool.
     */
    protected int loadbalance = 2;
    protected Random randomprovider = new Random();
    /**
     * The round-robin counter used by subclasses; this class counts with atomic instead.
     */
    protected int current;

    protected String vdbid;

    /**
     * The smallest number of available read pools that kicking may leave.
     */
    private int minReadPoolSize = 1;

    private AtomicInteger atomic = new AtomicInteger(0);

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();

    public void setWritePool(DataSource writePool) {
        this.writePool = writePool;
    }

    public void setReadPools(List<DataSource> readPools) {
        this.availReadPools = readPools;
    }

    public void setMinReadPoolSize(int minReadPoolSize) {
        this.minReadPoolSize = minReadPoolSize;
    }

    public void setLoadbalance(int loadbalance) {
        this.loadbalance = loadbalance;
    }

    public DataSource getDataSource(SqlType type) {
        return getDataSource(type, false);
    }

    public DataSource getDataSource(SqlType type, boolean readMaster) {
        if (readMaster || type != SqlType.SELECT) {
            return getMasterDataSource();
        } else {
            try {
                return getSlaveDataSource();
            } catch (IllegalArgumentException e) { // 如果是从库数据源异常
                log.warn("slave datasource is empty, use master");
                return getMasterDataSource();
            }
        }
    }

    public DataSource getMasterDataSource() {
        if (writePool == null) {
            throw new IllegalStateException("master datasource is null,can't execute the write sql");
        } else {
            return writePool;
        }
    }

    public DataSource getSlaveDataSource() {
        rlock.lock();
        try {
            if (availReadPools == null || availReadPools.isEmpty()) {
                log.error("no read datasource is available");
                throw new IllegalArgumentException("no read datasource is available");
            }
            int idx = 0;
            int N = availReadPools.size();
            switch (loadbalance) {
            case 1:
                idx = chooseIndexRandom(N);
                log.debug("use random read datasource.");
                break;
            case 2:
                idx = chooseIndexRR(N);
                log.debug("user polling read datasource.");
                break;
            default:
                break;
            }
            return availReadPools.get(idx);
        } finally {
            rlock.unlock();
        }
    }

    public void setBeanName(String name) {
        vdbid = name;
    }

    public String getVdbid() {
        return vdbid;
    }

    /**
     * The strict > check leaves at least minReadPoolSize pools: with size 2 and minimum 1 the pool
     * is moved, and with size 1 nothing happens. A pool not in the list is still added to the
     * broken list.
     */
    public void kickDataSource(DataSource datasource) {
        wlock.lock();
        try {
            if (availReadPools.size() > minReadPoolSize) {
                availReadPools.remove(datasource);
                brokenReadPools.add(datasource);
            }
        } finally {
            wlock.unlock();
        }
    }

    public void kickDataSource(List<DataSource> datasources) {
        wlock.lock();
        try {
            // Subtracts the full argument size, even if some of those pools are not in the
            // available list.
            if (availReadPools.size() - datasources.size() >= minReadPoolSize) {
                availReadPools.removeAll(datasources);
                brokenReadPools.addAll(datasources);
            }
        } finally {
            wlock.unlock();
        }
    }

    /**
     * Adds the pool to the available list whether or not it was in the broken list.
     */
    public void recoverDataSource(DataSource datasource) {
        wlock.lock();
        try {
            brokenReadPools.remove(datasource);
            availReadPools.add(datasource);
        } finally {
            wlock.unlock();
        }
    }

    public void recoverDataSource(List<DataSource> datasources) {
        wlock.lock();
        try {
            brokenReadPools.removeAll(datasources);
            availReadPools.addAll(datasources);
        } finally {
            wlock.unlock();
        }
    }

    /**
     * Returns a copy taken under the read lock, so callers can iterate it while pools are being
     * kicked.
     */
    public List<DataSource> getAvailableReadPool() {
        rlock.lock();
        try {
            return new ArrayList<DataSource>(availReadPools);
        } finally {
            rlock.unlock();
        }
    }

    public List<DataSource> getBrokenReadPool() {
        rlock.lock();
        try {
            return new ArrayList<DataSource>(brokenReadPools);
        } finally {
            rlock.unlock();
        }
    }

    /**
     * The atomic counter starts at 0, so the first call returns 1 % module. After overflow the
     * remainder is negative and is shifted up: Integer.MIN_VALUE % 3 is -2, which becomes 1.
     */
    private int chooseIndexRR(int module) {
        int index = atomic.incrementAndGet() % module;
        return index < 0 ? (index + module) : index;
    }

    private int chooseIndexRandom(int module) {
        return randomprovider.nextInt(module);
    }

}
