/*
 * Static helpers that copy a DataSource bean and test whether a MermaidDataSource answers a
 * "select 1" query. The probe takes a connection from the pool or from getProbeConnection and runs
 * the query. It reports true only when the first row's first column equals 1; every failure
 * becomes false rather than an exception. isBroken is simply the negation.
 */
package com.baidu.darwin.earth.mermaid.util;

import com.baidu.darwin.earth.mermaid.datasource.MermaidDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;

/**
 * 1:复制 DataSource 对象
 * 2:判断 DataSource 是否正常
 */
public class DataSourceUtils {

	private static final Logger LOG = Logger.getLogger(DataSourceUtils.class);
	@SuppressWarnings("unchecked")
	public static DataSource copy(DataSource ds,Map<String,Object> extras) throws Exception{
		Class clz = ds.getClass();
		DataSource target = (DataSource)(clz.newInstance());
		String [] res = extras.keySet().toArray(new String[0]);
		BeanUtils.copyProperties(ds, target, res);
		for(Map.Entry<String,Object> entry : extras.entrySet()){
			PropertyUtils.setProperty(target, entry.getKey(), entry.getValue());
		}
		return target ;
	}
	/**
	 * Any exception yields false. The result set, statement and the given connection are all
	 * closed here, even on success.
	 */
	public static boolean isAvailable(Connection conn){
		
		boolean available = false ;
		Statement stmt = null ;
		ResultSet rs = null ;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select 1");
			if(rs.next()){
				available = (rs.getInt(1) == 1);
			}
		}catch(Exception e){
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			}catch(SQLException e){
			}
			
		}
		return available ;
	}
	/**
	 * 查询数据库作为可用性判断
	 * */
	public static boolean isAvailable(MermaidDataSource ds,boolean usingPool){
		Connection conn = null;
		boolean available = false ;
		try{
			// usingPool true takes an ordinary pooled connection; false takes the separate probe
			// connection.
			conn = (usingPool ? ds.getConnection() : ds.getProbeConnection());
			available = isAvailable(conn);
		}catch(Exception e){
			try{
				LOG.error("execute detection fail and datasource is "+ds.getJdbcUrl());
			}catch(Exception e2){}
		}finally{
			try{
				if(conn != null){
					conn.close();
				}
			}catch(SQLException e){
				try{
					LOG.error("close connection fail and datasource is "+ds.getJdbcUrl());
				}catch(Exception e2){}
			}
		}
		return available ;
	}
	/**
	 * Defaults to the probe connection; this is the form the master detector calls.
	 */
	public static boolean isAvailable(MermaidDataSource ds){
		return isAvailable(ds,false);
	}
	
	
	public static boolean isBroken(MermaidDataSource ds,boolean usingPool){
		return !isAvailable(ds,usingPool);
	}
	public static boolean isBroken(MermaidDataSource ds){
		return isBroken(ds,false);
	}
}
