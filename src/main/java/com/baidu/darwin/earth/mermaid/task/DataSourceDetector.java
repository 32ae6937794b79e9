/*
 * A Spring bean that, once its properties are set, gathers the VirtualDataSource beans from the
 * application context and narrows them by bean name. It hands the same map to two background
 * loops: one kicks broken read sources out, the other puts available ones back. Each loop starts
 * only if its interval is set, and a JVM shutdown hook asks both loops to stop.
 */
package com.baidu.darwin.earth.mermaid.task;

import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.ApplicationObjectSupport;

/**
 * 数据源状态检测入口类 <br>
 * 
 */
public class DataSourceDetector extends ApplicationObjectSupport implements InitializingBean {
	//探测线程
	private final KickDataSourceTask kickRunner = new KickDataSourceTask();
	//恢复线程
	private final RecoverDataSourceTask recoverRunner = new RecoverDataSourceTask();
	//探测与恢复线程对象
	private final Thread kicker = new Thread(kickRunner);
	/**
	 * The Thread objects are built with the detector, so each can be started only once; a second
	 * start throws IllegalThreadStateException.
	 */
	private final Thread recoveror = new Thread(recoverRunner);
	//探测线程周期
	private Long detectInterval;
	//恢复线程周期
	private Long recoverInterval;
	//探测与恢复时间间隔偏移量
	private Long offset;
	//需要检测的数据源
	private List<String> include;
	//拒绝检测的数据源
	private List<String> exclude;

	public void setDetectInterval(Long detectInterval) {
		this.detectInterval = detectInterval;
	}

	public void setRecoverInterval(Long recoverInterval) {
		this.recoverInterval = recoverInterval;
	}

	public void setOffset(Long offset) {
		this.offset = offset;
	}

	public void setInclude(List<String> include) {
		this.include = include;
	}

	public void setExclude(List<String> exclude) {
		this.exclude = exclude;
	}

	private static final int FILTER_OPTION_INCLUDE = 0;
	private static final int FILTER_OPTION_EXCLUDE = 1;

	public DataSourceDetector() {
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				// This only clears the loops' running flags. Each loop exits the next time it
				// checks its flag, after its current pass and sleep.
				kickRunner.stop();
				recoverRunner.stop();
			}
		});
	}

	public void afterPropertiesSet() throws Exception {
		Map<String, VirtualDataSource> vdbs = getApplicationContext().getBeansOfType(VirtualDataSource.class);
		// Include is applied before exclude, so a bean name listed in both is dropped. The names
		// matched are the map keys from getBeansOfType.
		if (include != null) vdbs = filter(vdbs, include, FILTER_OPTION_INCLUDE);
		if (exclude != null) vdbs = filter(vdbs, exclude, FILTER_OPTION_EXCLUDE);
		//检测到不正常的数据库连接，踢出连接池
		if (offset == null) offset = 1L;
		if (detectInterval != null) {
			kickRunner.setIntervalBase(detectInterval.intValue());
			kickRunner.setIntervalOffset(offset.intValue());
			kickRunner.setVdbs(vdbs);
			kicker.start();
		}
		//轮询每个被踢出连接池的连接是否可用，若可用，则加入连接池。
		if (recoverInterval != null) {
			recoverRunner.setIntervalBase(recoverInterval.intValue());
			recoverRunner.setIntervalOffset(offset.intValue());
			recoverRunner.setVdbs(vdbs);
			recoveror.start();

		}
	}

	private Map<String, VirtualDataSource> filter(Map<String, VirtualDataSource> vdbs, List<String> condition, int option) {
		Map<String, VirtualDataSource> result = new ConcurrentHashMap<String, VirtualDataSource>();
		if (vdbs == null || vdbs.isEmpty()) {
			return result;
		}
		for (String beanName : vdbs.keySet()) {
			boolean addToResult = true;
			if (option == FILTER_OPTION_INCLUDE) {
				addToResult = condition.contains(beanName);
			} else if (option == FILTER_OPTION_EXCLUDE) {
				addToResult = !condition.contains(beanName);
			}
			if (addToResult) result.put(beanName, vdbs.get(beanName));
		}
		return result;
	}
}
