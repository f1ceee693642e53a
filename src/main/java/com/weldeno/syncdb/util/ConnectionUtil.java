/*
 * Supplies JDBC connections built from url, username and password that are read once from
 * jdbc.properties on the classpath. It also closes any AutoCloseable, logging a failed close
 * instead of throwing it.
 */
package com.weldeno.syncdb.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 数据库连接
 * <br/>读取classpath下jdbc.properties的url、username、password
 */
public class ConnectionUtil {
	
	private static final Logger log=Logger.getLogger(ConnectionUtil.class);
	
	private static Properties props=new Properties();
	
	static{
		// A missing file makes the stream null, so load throws; that is only logged, which leaves
		// props empty and makes later getConnection calls fail.
		try {
			InputStream in=ConnectionUtil.class.getClassLoader().getResourceAsStream("jdbc.properties");
			props.load(in);
			in.close();
		} catch (Exception e) {
			log.error("读取jdbc.properties失败!",e);
		}
	}
	
	public static Connection getConnection(){
		try {
			// Opens a new connection on each call, and the caller must close it.
			return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"));
		} catch (Exception e) {
			throw new RuntimeException("获取连接失败!",e);
		}
	}
	
	/**
	 * 关闭Connection、PreparedStatement、ResultSet
	 */
	public static void close(AutoCloseable resource){
		if(resource!=null){
			try {
				resource.close();
			} catch (Exception e) {
				log.error("关闭资源失败!",e);
			}
		}
	}
}
