/*
 * A background loop that, on each pass, checks every source in each virtual data source's broken
 * read pool and returns to the pool those reported available. It then sleeps for a base interval
 * plus random jitter. Like the kick loop, it ends when stop() clears its flag or the thread is
 * interrupted.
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
 * 异步线程执行数据表检测任务，检测可用数据源，并恢复数据源 <br>  
 *
 */
public class RecoverDataSourceTask implements Runnable {
	private static Logger log = Logger.getLogger(RecoverDataSourceTask.class);
	//虚拟数据源
	private Map<String, VirtualDataSource> vdbs;
	//是否继续检测
	private volatile boolean isRunning = true;
	//基础周期
	private int intervalBase;
	//时间间隔偏移量，用于在0~intervalOffset之间随机生成的一个量，在线程睡眠时使用。
	private int intervalOffset;
	//随机数生成器，用于生成偏移量
	private final Random random = new Random();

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
	 * 构造方法
	 *
	 * @param vdbs 数据源
	 */
	public RecoverDataSourceTask(Map<String, VirtualDataSource> vdbs) {
		this.vdbs = vdbs;
	}

	public RecoverDataSourceTask() {
	}

	/**
	 * 设置数据源
	 *
	 * @param vdbs 数据源
	 */
	public void setVdbs(Map<String, VirtualDataSource> vdbs) {
		this.vdbs = vdbs;
	}

	/**
	 * 停止线程
	 */
	public void stop() {
		isRunning = false;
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
				// An offset of 0 adds no jitter; a positive offset adds 0 to offset minus 1 ms.
				Thread.sleep(intervalBase + (intervalOffset > 0 ? random.nextInt(intervalOffset) : 0));
			} catch (InterruptedException e) {
				this.stop();
			} catch (Exception e) {
				log.error("in recover thread ", e);
			}
		}
	}

	private void checkVirtualDataSource(VirtualDataSource vds) {
		List<DataSource> datasources = vds.getBrokenReadPool();
		if (datasources == null || datasources.isEmpty()) return;
		for (DataSource datasource : datasources) {
			CheckableDataSource ds = new CheckableDataSource(datasource);
			if (ds.isAvailable(false)) {//判断数据源当前是否可用
				log.info(">>recover datasource " + ds.getJdbcUrl());
				// The result of this second call is ignored: the source is recovered whenever the
				// first check passed.
				ds.isAvailable(true);//刷新数据源
				vds.recoverDataSource(datasource);//恢复数据源
			}
		}
	}

}
