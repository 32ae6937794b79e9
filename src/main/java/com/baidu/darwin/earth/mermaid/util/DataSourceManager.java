/*
 * When the root Spring context refreshes, wraps data sources in MermaidDataSourceImpl proxies and
 * puts them into VirtualDataSource read and write pools and DataSourceTransactionManager beans. It
 * then registers a MermaidFlusher and attaches standby URLs to configured master beans. Last, it
 * starts a background thread that probes those masters and calls drift on any that stay
 * unreachable. The snapshots map keeps one wrapper per original DataSource. That lets every
 * replace call share it, and lets step 5 find the wrapper by fetching the original bean from the
 * context.
 */
package com.baidu.darwin.earth.mermaid.util;

import com.baidu.darwin.earth.mermaid.config.VirtualDataSource;
import com.baidu.darwin.earth.mermaid.datasource.MermaidDataSource;
import com.baidu.darwin.earth.mermaid.datasource.MermaidDataSourceImpl;
import com.baidu.darwin.earth.mermaid.datasource.MermaidFlusher;
import com.baidu.fengchao.ether.api.IConfCenterClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 数据源管理：
 * 1:使用代理实现的数据源能够自动探测数据库故障, 如果数据库故障则直接将数据路由到备机房
 * 2:更新备机房数据库地址
 */
public class DataSourceManager implements ApplicationListener<ContextRefreshedEvent> {
	
	protected IConfCenterClient confcenter ;
	/**
	 * This and the next three hold attribute names handed unchanged to every wrapper built by
	 * replace.
	 */
	protected String jdbcUrlName ;
	protected String userName ;
	protected String passwordName ;
	protected String driverClassName ;
	/**
	 * Fully qualified class name; loadDataSources wraps every bean of this type, and startup fails
	 * with a RuntimeException if the class cannot be loaded.
	 */
	protected String dsImpl ; 
	protected String propName ;
	protected String initMethod = null;
	protected String destroyMethod = "close";
	/**
	 * Milliseconds slept after each failed probe in detect.
	 */
	protected Long offset = 200L;
	/**
	 * The pause between detection rounds is period plus a random value in [0, step), e.g. 10000 to
	 * 14999 ms with the defaults.
	 */
	protected Long period = 10000L ; 
	protected Integer step= 5000 ;
	protected Set<String> includes ;
	/**
	 * Keyed by the original DataSource object, so each underlying source gets a single wrapper
	 * however many places refer to it.
	 */
	protected Map<DataSource,MermaidDataSourceImpl> snapshots = new HashMap<DataSource,MermaidDataSourceImpl>() ;
	
	/**
	 * Filled in step 5 on the refresh thread and read by the detector thread.
	 */
	protected List<MermaidDataSource> masters = new ArrayList<MermaidDataSource>();
	/**
	 * Bean name mapped to a ";"-separated list of standby JDBC URLs.
	 */
	protected Map<String,String> standbys = new HashMap<String,String>() ;
	private static final Logger LOG = Logger.getLogger(DataSourceManager.class);
	private static final String URL_SPLITTER=";";
	
	public void setIncludes(Set<String> includes){
		this.includes = includes ;
	}
	public void setDsImpl(String dsImpl){
		this.dsImpl = dsImpl ;
	}
	public void setInitMethod(String initMethod){
		this.initMethod = initMethod ;
	}
	public void setDestroyMethod(String destroyMethod){
		this.destroyMethod = destroyMethod ;
	}
	public void setConfCenter(IConfCenterClient confCenter){
		this.confcenter = confCenter;
	}
	public void setJdbcUrlName(String jdbcUrlName){
		this.jdbcUrlName = jdbcUrlName ;
	}
	public void setUserName(String userName){
		this.userName = userName ;
	}
	public void setPasswordName(String passwordName){
		this.passwordName = passwordName ;
	}
	public void setPropName(String propName){
		this.propName = propName ;
	}
	public void setDriverClassName(String driverClassName){
		this.driverClassName = driverClassName ;
	}
	public void setStandbyDataSource(Map<String,String> addrs){
		this.standbys = addrs ;
	}
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// A child context's refresh event also reaches listeners in its parent, so this guard
		// makes the setup run only for the root context.
		if(event.getApplicationContext().getParent() != null){
			return ;
		}
		ApplicationContext ctx = event.getApplicationContext();
		LOG.info("step 0) load datasources");
		// Runs first so that beans of the dsImpl type get wrappers that carry their bean names;
		// the later unnamed replace calls reuse those wrappers from snapshots.
		loadDataSources(ctx);
		LOG.info("step 0) done");
		LOG.info("step 1) fetch all beans of type VirtualDataSource.class");
		Map<String,VirtualDataSource> vdbs = ctx.getBeansOfType(VirtualDataSource.class);
		if(vdbs.isEmpty()){
			LOG.info("no beans of type VirtualDataSource.class, return");
			return ;
		}
		LOG.info("step 1) done");
		LOG.info("step 2) replace beans: from DataSource --> MermaidDataSource");
		for(VirtualDataSource vdb:vdbs.values()){
			
			// Each read pool entry is swapped for its wrapper, in the same order.
			List<DataSource> oldS = vdb.getAvailableReadPool();
			List<DataSource> newS = new ArrayList<DataSource>(oldS.size());
			for(DataSource ds:oldS){
				newS.add(replace(ds,null));
			}
			vdb.setReadPools(newS);
			
			try{
				DataSource ds = vdb.getMasterDataSource();
				vdb.setWritePool(replace(ds,null));
			}catch(IllegalStateException e){
				/**
				 * 无论什么原因,如果writepool或者readpool无读写数据源	抛出异常
				 * 这里捕获掉, 再次抛出异常无意义
				 * */
			}
		}
		LOG.info("setp 2) done");
		LOG.info("step 3) replace datasource for txManagers");
		// Transaction managers get the same wrapper object as the virtual data sources, so
		// transactions and queries go through one proxy per underlying source.
		for(DataSourceTransactionManager txManager : ctx.getBeansOfType(DataSourceTransactionManager.class).values()){
			txManager.setDataSource(replace(txManager.getDataSource(),null));
		}
		LOG.info("step 3) done");
		LOG.info("step 4) register mermaid flusher");
		// A flusher failure is only logged; steps 5 and 6 still run. loadDataSources here returns
		// the wrappers already stored in snapshots.
		try{
			MermaidFlusher flusher = new MermaidFlusher();
			flusher.setConfCenter(confcenter);
			flusher.setIncludes(includes);
			flusher.setApplicationContext(ctx);
			flusher.setPropFile(propName);
			flusher.setDataSources(loadDataSources(ctx));
			flusher.afterInit();
		}catch(Exception e){
			LOG.warn("step 4) fail",e);
		}
		LOG.info("step 4) done");
		// Without standbys no detector thread is started.
		if(standbys == null || standbys.isEmpty()){
			//no standbys are set
			return ;
		}
		LOG.info("step 5) set stanby urls for master");
		try{
			// An exception on any entry ends the loop, but step 6 still runs with the masters
			// added so far.
			for(java.util.Map.Entry<String, String> entry : standbys.entrySet()){
				String bean = entry.getKey();
				List<String> urls = parseUrl(entry.getValue());
				DataSource ds = ctx.getBean(bean, DataSource.class);
				MermaidDataSourceImpl mds = snapshots.get(ds);
				if(mds != null){
					//if mds is not null, it is a real datasource to proxy
					mds.setBeanName(bean);
					mds.setStandbyUrls(urls);
				}
				masters.add(mds);
			}
			LOG.info("step 5) done");
		}catch(Exception e){
			LOG.info("step 5) fail",e);
		}
		LOG.info("step 6) start master detector");
		
		// Started once per root refresh; the thread ends only when interrupted.
		Thread t = new Thread(new MasterDetector());
		t.start();
		
		LOG.info("step 6) done");
	}

	/**
	 * For each master, up to three probes are made through a probe connection, with a sleep of
	 * offset ms after each failure. Only if all three fail does it drift. Trace: i = 0, 1 and 2
	 * each probe; at i = 3 the test stops before a fourth probe, so a dead master costs 3 × 200 =
	 * 600 ms by default. An InterruptedException from the sleep ends the whole round and reaches
	 * the detector loop.
	 */
	private void detect() throws InterruptedException{
		for(MermaidDataSource mds: masters){
			int i = 0;
			boolean status = true;
			while(i++<3 && ! ( status = DataSourceUtils.isAvailable(mds))){
				Thread.sleep(offset);
			}
			if(status) continue;
			
			// A failed drift is logged and the loop moves on to the next master. The log call has
			// its own guard because getJdbcUrl may throw too.
			try {// begin to drift
				LOG.info("datasource: "+mds.getJdbcUrl()+" fail, begin to drift");
				mds.drift();
				LOG.info("datasource drift to : "+mds.getJdbcUrl()+" success");
			} catch (Exception ex) {
				try{
					LOG.error("change datasource for "+mds.getJdbcUrl()+" fail",ex);
				}catch(Exception e){}
			} 
		}
	}
	/**
	 * Returns bean name mapped to wrapper. Any failure becomes a RuntimeException, which escapes
	 * the refresh listener.
	 */
	private Map<String,MermaidDataSource> loadDataSources(ApplicationContext ctx){
		if(ctx == null){
			throw new RuntimeException("AppliacationContext cannot be null");
		}
		try{
			@SuppressWarnings("rawtypes")
			Class clz = Class.forName(dsImpl);
			
			@SuppressWarnings("unchecked")
			Map<String,?> rds = ctx.getBeansOfType(clz);
			Map<String,MermaidDataSource> res = new HashMap<String,MermaidDataSource>();
			for( Map.Entry<String,?> entry : rds.entrySet() ){
				DataSource ds = (DataSource)entry.getValue();
				MermaidDataSource mds = replace(ds, entry.getKey());
				res.put(entry.getKey(), mds);
			}
			return res ;
		}catch(ClassNotFoundException e){
			LOG.error("db impl error: ",e);
			throw new RuntimeException(e);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Wrappers first made from steps 2 and 3 get a null bean name; step 5 sets the name later for
	 * standby masters.
	 */
	private MermaidDataSourceImpl replace(DataSource ds,String beanName){
		if(snapshots.get(ds) != null){
			return snapshots.get(ds);
		}
		MermaidDataSourceImpl impl = new MermaidDataSourceImpl();
		impl.setDataSourceImpl(ds);
		impl.setDriverClassAttr(driverClassName);
		impl.setUserAttr(userName);
		impl.setPasswordAttr(passwordName);
		impl.setUrlAttr(jdbcUrlName);
		impl.setDestroyMethod(destroyMethod);
		impl.setInitMethod(initMethod);
		impl.setBeanName(beanName);
		snapshots.put(ds, impl);
		try{
			// Building the log text calls getJdbcUrl, which may throw; that failure is ignored so
			// replacement still succeeds.
			LOG.info("replace done for datasource: "+beanName+" "+impl.getJdbcUrl());
		}catch(Exception e){}
		return impl ;
	}
	/**
	 * Example: "a;b" gives [a, b], null or "" gives an empty list. String.split drops trailing
	 * empty parts, so "a;" gives [a].
	 */
	private List<String> parseUrl(String urls){
		List<String> res = new ArrayList<String>();
		if(urls == null || urls.isEmpty()){
			return res ;
		}
		for(String url : urls.split(URL_SPLITTER)){
			res.add(url);
		}
		return res ;
	}
	private class MasterDetector implements Runnable{

		private Random rand = new Random();
		@Override
		public void run() {
			
			LOG.info("START DETECTION FOR MASTER...");
			// An interrupt stops the detector. Any other exception is logged and the next round
			// starts at once, without the pause.
			while(true){
				try{
					// Activity
					detect();
					// Wait
					Thread.sleep(period + rand.nextInt(step));
					
				}catch(InterruptedException e ){
					LOG.error("catch interrupted exception, stop detector: ",e);
					LOG.info("MASTER DETECTOR STOPPED...");
					break ;
				}catch(Exception e){
					LOG.error("in master detector ",e);
					continue ;
				}
			}
		}
	}
	
	public static void main(String[] args) throws Exception{
		DataSourceManager dsm = new DataSourceManager();
		Method initMethod = dsm.getClass().getMethod("test");
		initMethod.invoke(dsm);
		
	}
	public void test(){
		System.out.println("oh yeah success");
	}
}
