/*
 * A background loop that, on each pass, checks every source in each virtual data source's
 * available read pool and kicks out those reported broken. It then sleeps for a base interval plus
 * random jitter. A null or empty vdbs map makes a pass do nothing but sleep, and the loop ends
 * when stop() clears its flag or the thread is interrupted.
 */
package com.baidu.darwin.earth.mermaid.task;

import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.datasource.CheckableDataSource;

import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 异步线程执行数据表检测任务，检测不可用数据源，并踢出数据源 <br>  
 *
 */
public class KickDataSourceTask implements Runnable {
	private static Logger log = Logger.getLogger(KickDataSourceTask.class);
	//虚拟数据源
	private Map<String, VirtualDataSource> vdbs;
	//是否运行
	private volatile boolean isRunning = true;
	//基础周期
	private int intervalBase;
	//偏移量
	private int intervalOffset;
	//随机生成器，用于生成偏移量
	private final Random random = new Random();


	/**
	 * 构造方法
	 *
	 * @param vdbs 数据源
	 */
	public KickDataSourceTask(Map<String, VirtualDataSource> vdbs) {
		this.vdbs = vdbs;
	}

	public KickDataSourceTask() {
	}

	/**
	 * 停止线程
	 */
	public void stop() {
		isRunning = false;
	}

	/**
	 * 设置基础周期
	 *
	 * @param intervalBase 基础周期
	 */
	public void setIntervalBase(int intervalBase) {
		this.intervalBase = intervalBase;
	}

	/**
	 * 设置偏移量
	 *
	 * @param intervalOffset 偏移量
	 */
	public void setIntervalOffset(int intervalOffset) {
		this.intervalOffset = intervalOffset;
	}

	/**
	 * 设置数据源
	 *
	 * @param vdbs 数据源
	 */
	public void setVdbs(Map<String, VirtualDataSource> vdbs) {
		this.vdbs = vdbs;
	}

	public void run() {
		while (isRunning) {
			try {
				if (vdbs != null && !vdbs.isEmpty()) {
					for (Map.Entry<String, VirtualDataSource> entry : vdbs
							.entrySet()) {
						checkVirtualDataSource(entry.getValue());
					}
				}
				// Example: a base of 5000 and an offset of 1000 sleep 5000 to 5999 ms, since
				// nextInt excludes its bound.
				Thread.sleep(intervalBase + (intervalOffset > 0 ? random.nextInt(intervalOffset) : 0));
			} catch (InterruptedException e) {
				this.stop();
			} catch (Exception e) {
				log.error("kick thread error ", e);
			}
		}
	}

	private void checkVirtualDataSource(VirtualDataSource vds) {
		List<DataSource> datasources = vds.getAvailableReadPool();
		if (datasources == null || datasources.isEmpty()) return;
		for (DataSource datasource : datasources) {
			CheckableDataSource ds = new CheckableDataSource(datasource);
			if (ds.isBroken(false)) {
				log.info(">>kick datasource " + ds.getJdbcUrl());
				vds.kickDataSource(datasource);
			}
		}
	}

}
