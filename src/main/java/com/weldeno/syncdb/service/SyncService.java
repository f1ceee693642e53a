/*
 * Runs a list of table operations on one connection as a single transaction, and also offers a
 * single-value query and a SQL preview. sync walks the list in order and asks SqlUtil to build
 * each statement and bind its parameters. It keeps a per-call map of keys so a later table can
 * reference a key produced or found by an earlier one. The parseToRefer overloads build the refer
 * descriptors that SqlUtil reads.
 */
package com.weldeno.syncdb.service;

import com.weldeno.syncdb.entity.SyncTable;
import com.weldeno.syncdb.util.ConnectionUtil;
import com.weldeno.syncdb.util.SqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/*
 * service:
 * 	1.生成sql {@link SqlUtil}
 * 	2.同步数据 
 *  
 */
public class SyncService {
	
	
	private static final Logger log=Logger.getLogger(SyncService.class);
	
	private SqlUtil sqlUtil=new SqlUtil();
	
	public Map<String,Object> sync(List<SyncTable> tableList){
		/*
		 * 获取连接
		 * 创建statement
		 * 循环生成sql  支持预执行
		 * 处理连接
		 * 关闭资源
		 */
		Map<String,Object> map=new HashMap<String,Object>();
		// Holds keys stored under each table's dreferAlias, plus the transient loadColumn flag
		// passed to SqlUtil.
		Map<String,Object>  dreferMap=new HashMap<String,Object> ();
		Connection conn=ConnectionUtil.getConnection();
		PreparedStatement ps=null;
	
		try {
			// Autocommit is off so that every statement in the list commits or rolls back
			// together.
			conn.setAutoCommit(false);
			conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
			for(SyncTable table:tableList){
				// A delete whose target row is missing aborts the whole batch.
				if(table.getDdlType().equals("delete")){
					if(!sqlUtil.checkIsExist(table, conn, dreferMap)){
						throw new SQLException("要删除的记录不存在");
					}
				}
				
				// For duplicate tables an existing row is kept; checkIsExist has already stored
				// its key under the alias.
				if(table.isDuplicate()){
					if(sqlUtil.checkIsExist(table, conn, dreferMap))
						continue;
				}
				String sql=sqlUtil.formatToSql(table);
				log.debug("预执行的sql:"+sql);
				ConnectionUtil.close(ps);
				if(table.getDrefer()!=null){
					ps=conn.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
				}else{
					ps=conn.prepareStatement(sql);
				}
				// Binds columns, refers and where values in the same order the SQL placed its
				// placeholders.
				sqlUtil.addPrepareStatement(table, ps, conn, dreferMap);
				ps.executeUpdate();
				//op refer
				if(table.getDrefer()!=null){
					// Only the first generated key is stored, as a Long under dreferAlias.
					ResultSet rs=ps.getGeneratedKeys();
					if(rs.next()){
						Long id=rs.getLong(1); 
						dreferMap.put(table.getDreferAlias(), id);
					}
					ConnectionUtil.close(rs);
				}
			}
			conn.commit();
			map.put("result", true);
		} catch (Exception e) {
			log.error("操作失败，事务回滚!",e);
			try {
				conn.rollback();
				map.put("result", false);
			} catch (SQLException e1) {
				log.error("回滚失败!",e1);
			}
		}finally{
			ConnectionUtil.close(ps);
			ConnectionUtil.close(conn);
		}
		
		return map;
	}
	
	/**
	 * Returns result true and the first column of the first row under data; any failure, including
	 * an empty result, leaves the map empty.
	 */
	public Map<String,Object> queryForObject(SyncTable syncTable,String specifyColumn){
		Map<String,Object> map=new HashMap<String,Object>();
		Connection conn=ConnectionUtil.getConnection();
		PreparedStatement ps=null;
		ResultSet rs=null;
		try {
			String sql=sqlUtil.formatQuery(syncTable, specifyColumn);
			ps=conn.prepareStatement(sql);
			log.debug("预执行查询的sql:"+sql);
			// A null key map makes SqlUtil treat loadColumn as true, so column values are bound as
			// well as refers and wheres.
			sqlUtil.addPrepareStatement(syncTable, ps, conn, null);
			rs=ps.executeQuery();
			rs.next();
			Object obj=rs.getObject(1);
			map.put("result", true);
			map.put("data", obj);
		} catch (Exception e) {
			log.error("操作失败!",e);
			return map;
		}finally{
			ConnectionUtil.close(rs);
			ConnectionUtil.close(ps);
			ConnectionUtil.close(conn);
		}
		return map;
	}
	
	/**
	 * Builds the SQL text without touching the database; a failing table stops the loop, and the
	 * list holds only the statements before it.
	 */
	public List<String> getSyncSql(List<SyncTable> tableList){
		List<String> sqlList=new ArrayList<String>();
		try{
			for(SyncTable table:tableList){
				sqlList.add(sqlUtil.formatToSql(table));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return sqlList;
	}
	
	
	/**
	 * @param distName
	 * @param innerParamName
	 * @return 
	 * <br/>直接取本次调用内其它表生成的主键
	 */
	public JSONObject parseToRefer(String distName,String innerParamName){
		// Describes a column filled from a key stored earlier in the same sync call under
		// innerParamName.
		JSONObject referjo=new JSONObject();
		referjo.put("distName", distName);
		referjo.put("innerParam", innerParamName);
		return referjo;
	}
	
	
	/**
	 * @param referTable
	 * @param resultName
	 * @param distName
	 * @param queryName
	 * @param queryValue
	 * @param otherParam
	 * @return 
	 * <br/>查询到的值作为同步插入字段外又作为其它条件
	 */
	public JSONObject parseToRefer(String referTable,String resultName,String distName,String queryName,Object queryValue,JSONObject otherParam){
		// The query value is stored under the key named by queryName itself, which SqlUtil reads
		// back with json.get(queryName); otherParam keys add further equality conditions.
		JSONObject referjo=new JSONObject();
		referjo.put("referTable", referTable);
		referjo.put("resultName", resultName);
		referjo.put("distName", distName);
		referjo.put("queryName", queryName);
		referjo.put(queryName, queryValue);
		referjo.put("otherParam", otherParam);
		return referjo;
	}
	
	public JSONObject parseToRefer(String referTable,String resultName,String distName,String queryName,Object queryValue){
		JSONObject referjo=new JSONObject();
		referjo.put("referTable", referTable);
		referjo.put("resultName", resultName);
		referjo.put("distName", distName);
		referjo.put("queryName", queryName);
		referjo.put(queryName, queryValue);
		return referjo;
	}
	
	
	/**
	 * @param referTable
	 * @param resultName
	 * @return 
	 * <br/>查询到的值只作为其它条件使用
	 */
	public JSONObject parseToRefer(String referTable,Object resultName){
		// Without queryName the lookup selects resultName from referTable with no where clause and
		// uses its first row.
		JSONObject referjo=new JSONObject();
		referjo.put("referTable", referTable);
		referjo.put("resultName",resultName);
		return referjo;
	}
	public static void main(String[] args) {
		JSONObject json=new JSONObject();
	
		System.out.println(json.getInt("obj"));
	}
}
