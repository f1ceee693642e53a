/*
 * Builds parameterized insert, update, delete and select statements from a SyncTable and binds
 * their values in matching order. The format methods place placeholders for columns first, then
 * refers, then where keys. addPrepareStatement binds in that same sequence and runs a side query
 * on the shared connection for each lookup refer. checkIsExist reuses the select builder and
 * passes a loadColumn flag through the caller's key map so that column values are not bound.
 * addEqualType maps each Java value type to a typed setter.
 */
package com.weldeno.syncdb.util;

import com.weldeno.syncdb.entity.SyncTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * that util class to generate sql
 * <br/>combin the sql
 * <dt>方法</dt>
 * <dt>1.生成sql</dt>
 * <dd>支持增删改</dd>
 * 
 *
 */
public class SqlUtil {
	
	private static final Logger log=Logger.getLogger(SqlUtil.class);
	
	/**
	 * Shared static formatter; Date values are bound as yyyy-MM-dd text rather than as SQL dates.
	 */
	private static SimpleDateFormat dateFormt=new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Receives result false and an error text when a lookup refer finds no row.
	 */
	private Map<String,Object> map=new HashMap<String,Object>();
	
	public SqlUtil(){
	}
	
	/**
	 * Lets a caller supply the map that collects those lookup errors.
	 */
	public SqlUtil(Map<String,Object> map){
		this.map=map;
	}
	
	/**
	 * @param table
	 * @return 
	 * <br/>sql类型
	 */
	public String formatToSql(SyncTable table) throws Exception{
		// Types are compared case-sensitively; anything other than insert, update or delete
		// throws.
		if(table.getDdlType().equals("insert"))
			return formatInsert(table);
		if(table.getDdlType().equals("update"))
			return formatUpdate(table);
		if(table.getDdlType().equals("delete"))
			return formatDelete(table);
		
		throw new Exception("操作类型设置错误:"+table.getDdlType());
	}
	

	
	/**
	 * @param table
	 * @param ps
	 * @throws SQLException 
	 * <br/>按顺序绑定列值、关联查询结果和条件值
	 */
	public void addPrepareStatement(SyncTable table,PreparedStatement ps,Connection conn,Map<String,Object> dreferMap) throws SQLException{
		log.debug("-------------------------------------------------------1------------------------------------");
		// Indexes are 1-based and run on across all groups, so an update with column a=1 and where
		// id=5 binds 1 at index 1 and 5 at index 2.
		int count=1;
		String temp="";
		JSONObject columnObject=table.getColumns();
		Boolean loadColumn=null;
		
		// A false loadColumn left by checkIsExist suppresses column binding once; the key is then
		// cleared so the following real statement defaults back to true.
		if(dreferMap!=null){//预执行insert update
			loadColumn=(Boolean)dreferMap.get("loadColumn");
			if(loadColumn==null)
				loadColumn=true;
			
			dreferMap.put("loadColumn", null);
		}else{
			loadColumn=true;
		}
		// Delete statements have no column placeholders, so columns are skipped for them whatever
		// the flag says.
		if(columnObject!=null&&columnObject.size()>0&&!table.getDdlType().equals("delete")&&loadColumn)
		{
			// Values are read in the same iteration order as the keys used by the format methods,
			// which keeps each value aligned with its placeholder.
			Collection collection=columnObject.values();
			Iterator it=collection.iterator();  
	        while (it.hasNext()) {  
	            Object columnValue=it.next();  
	            addEqualType(columnValue, ps, count);  
	            count++;
				temp+=columnValue+",";
	        }  
		}
		
		
		
		
		
		log.debug("-------------------------------------------------------2------------------------------------");
		
		List<JSONObject> refers=table.getRefers();
		String queryName="";
		String querySql="";
		if(refers!=null&&refers.size()>0){
			for(JSONObject json:refers){
				// A refer without innerParam is a lookup, resolved now through a separate query on
				// the same connection.
				if(json!=null&&json.get("innerParam")==null)
				{
					String referTable=json.getString("referTable");
					String resultName=json.getString("resultName");
					queryName=json.optString("queryName");
					JSONObject otherParam=(JSONObject)json.get("otherParam");
					List<Object> otherValues=new ArrayList<Object>();
					if(queryName!=null&&!queryName.trim().equals("")){
						if(otherParam!=null){
							// Each otherParam key becomes an extra equality condition, and its
							// value is collected for binding after the query value.
							Iterator otherParamCollection=otherParam.keys();
							querySql="select "+resultName+" from "+referTable+" where "+queryName+"=?";
							while (otherParamCollection.hasNext()) { 
							    Object param=otherParamCollection.next();
							    querySql+=" and "+param+"=?";
							    otherValues.add(otherParam.get(param));
						    }  
						}else{
							querySql="select "+resultName+" from "+referTable+" where "+queryName+"=?";
						}
					}else{
						querySql="select "+resultName+" from "+referTable;
					}
					log.debug("querySql:"+querySql);
					PreparedStatement stmt=conn.prepareStatement(querySql);
					try{
						if(queryName!=null&&!queryName.trim().equals("")){
							//查询值按文本绑定
							stmt.setString(1, String.valueOf(json.get(queryName)));
							// otherParam values follow from index 2 in key order, matching the
							// extra and conditions.
							int paramIndex=2;
							for(Object otherValue:otherValues){
								stmt.setObject(paramIndex, otherValue);
								paramIndex++;
							}
						}
						ResultSet rs=stmt.executeQuery();  
						if(rs.next()){
							// Only the first row counts; a FNAME result, in any letter case, is
							// bound as text and every other result as a long.
							if(resultName.toUpperCase().equals("FNAME")){
								ps.setString(count, rs.getString(1));
								temp+=rs.getString(1)+",";
							}
							else{
								ps.setLong(count, rs.getLong(1));
								temp+=rs.getLong(1)+",";
							}
						
							count++;
						}else{
							// A missing lookup row records the error in the map and throws, which
							// in sync rolls back the batch.
							map.put("result", false);
							map.put("error", queryName+"不存在");
							throw new SQLException(queryName+"不存在");
						}
					}finally{
						ConnectionUtil.close(stmt);
					}
				}else if(json!=null&&json.get("innerParam")!=null){
					// The key must already be in dreferMap, stored there by an earlier table's
					// generated key or by checkIsExist.
					Long innerParam=(Long)dreferMap.get(json.get("innerParam"));
					ps.setLong(count, innerParam);
					count++;
					temp+=innerParam+",";
				}
			}
		}
		log.debug("-------------------------------------------------------3------------------------------------");
		// Where values are bound for non-insert statements on tables other than icmaxnum, and for
		// any duplicate existence check, whose select carries where placeholders.
		if((!table.getTableName().equals("icmaxnum")&&!table.getDdlType().equals("insert"))||(!loadColumn&&table.isDuplicate())){
			JSONObject wherejo=table.getWheres();
			if(wherejo!=null){
				Collection whereCollection=wherejo.values();
				Iterator whereIt=whereCollection.iterator();
				
				while (whereIt.hasNext()) {  
		            Object obj=whereIt.next();
		            addEqualType(obj, ps, count);  
		            count++;
		            temp+=obj+",";
		        }
			}
		}else if(table.getTableName().equals("icmaxnum")&&table.getDdlType().equals("update")&&loadColumn){
			JSONObject wherejo=table.getWheres();
			if(wherejo!=null){
				String tableNameValue=wherejo.getString("ftablename");
				ps.setString(count, tableNameValue);
				count++;
				temp+=tableNameValue+",";
			}
		}
		
		// temp collects every bound value, comma-separated, only for this log line and the printed
		// output.
		log.debug("-------------------------------------------------------4------------------------------------"+temp);
		System.out.println("param:"+temp);
	}
	
	/**
	 * @param table
	 * @return 
	 * <br/>格式化insert语句
	 */
	public String formatInsert(SyncTable table){
		// Placeholders follow the column keys, then one per refer named by distName or else
		// resultName; columns name and qty plus a refer with distName pid give insert into t
		// (name,qty,pid) values(?,?,?).
		StringBuffer sb=new StringBuffer();
		StringBuffer columnNames=new StringBuffer();
		StringBuffer columnValues=new StringBuffer();
		sb.append("insert into ").append(table.getTableName()).append(' ');
		columnValues.append("(");
		Iterator it=table.getColumns().keys();
		while(it.hasNext()){
			columnNames.append(it.next()).append(",");
			columnValues.append("?,");
		}
		List<JSONObject> refers=table.getRefers();
		if(refers!=null&&refers.size()>0){
			for(JSONObject jo:refers){
				Object distName=jo.get("distName");
				if(distName!=null&&!((String)distName).trim().equals("")){
					columnNames.append(distName).append(",");
					columnValues.append("?,");
				}else{
					columnNames.append(jo.get("resultName")).append(",");
					columnValues.append("?,");
				}
			}
		}
		// Drops the trailing comma; at least one column or refer is required, otherwise the empty
		// buffer cannot be trimmed.
		String columnName=columnNames.deleteCharAt(columnNames.length()-1).toString();
		String columnValue=columnValues.deleteCharAt(columnValues.length()-1).toString();
		sb.append("("+columnName).append(") values").append(columnValue).append(")");
		return sb.toString();
	}
	/**
	 * update
	 */
	public String formatUpdate(SyncTable table){
		// Set items come from column keys, then refers; column fqty with where fid gives update t
		// set fqty=? where fid=? with a trailing space.
		StringBuffer sb=new StringBuffer();
		sb.append("update ").append(table.getTableName()).append(" set ");
		JSONObject columnjo=table.getColumns();
		if(columnjo!=null&&columnjo.size()>0){
			Iterator it=columnjo.keys();
			while(it.hasNext()){
				sb.append(it.next()).append("=?").append(",");
			}
		}
		JSONObject jo=table.getWheres();
		List<JSONObject> refers=table.getRefers();
		if(refers!=null&&refers.size()>0){
			for(JSONObject json:refers){
				Object distName=json.get("distName");
				if(distName!=null&&!((String)distName).trim().equals("")){
					sb.append(distName).append("=?").append(",");
				}else{
					sb.append(json.get("resultName")).append("=?").append(",");
				}
			}
		}
		
		
		// Removes the comma after the last set item.
		sb=sb.deleteCharAt(sb.length()-1);
		if(jo!=null){
			// When wheres are present, icmaxnum gets a fixed counter-increment statement that
			// ignores its columns and refers.
			if(table.getTableName().equals("icmaxnum")){
				return "update icmaxnum set fmaxnum=fmaxnum+1 where ftablename=?";
			}else{
				sb.append(' ').append("where").append(' ');
				Iterator where=table.getWheres().keys();
				while(where.hasNext()){
					sb.append(where.next()).append("=?").append(" ").append("and ");
				}
			}
			
		}
		// With null or empty wheres neither branch below matches and an empty string is returned;
		// otherwise the trailing and plus its space is cut.
		if(sb.toString().endsWith(",")){
			sb=sb.deleteCharAt(sb.length()-1);
			return sb.toString();
		}
		else if(sb.toString().endsWith("and ")){
			return sb.substring(0, sb.length()-4);
		}else{
			return "";
		}
			
	}
	/**
	 * delete
	 */
	public String formatDelete(SyncTable table) throws SQLException{
		// Conditions come from refers first, then where keys, matching the binding order; column1
		// and column2 give delete from t where column1=? and column2=? with a trailing space.
		StringBuffer sb=new StringBuffer();
		//delete from wb_salestoragedetail where fstoreid=? and fcustomerid=? and fgoodsid=? and ftransid=?
		sb.append("delete from ").append(table.getTableName()).append(" where ");
		List<JSONObject> refers=table.getRefers();
		if(refers!=null&&refers.size()>0){
			for(JSONObject json:refers){
				Object distName=json.get("distName");
				if(distName!=null&&!((String)distName).trim().equals("")){
					sb.append(distName).append("=?").append(" ").append("and ");
				}else{
					sb.append(json.get("resultName")).append("=?").append(" ").append("and ");
				}
			}
		}
		
		JSONObject jo=table.getWheres();
		if(jo!=null&&jo.size()>0){
			Iterator where=table.getWheres().keys();
			while(where.hasNext()){
				sb.append(where.next()).append("=?").append(" ").append("and ");
			}
		}
		String delsql=sb.substring(0, sb.length()-4);
		return delsql;
	}
	
	/**
	 * Uses the same condition layout as formatDelete; a null specifyColumn selects every column.
	 */
	public String formatQuery(SyncTable table,String specifyColumn) throws SQLException{
		StringBuffer sb=new StringBuffer();
		if(specifyColumn==null)
			sb.append("select * from ").append(table.getTableName()).append(" where ");
		else{
			sb.append("select ").append(specifyColumn).append(" from ").append(table.getTableName()).append(" where ");
		}
			
		List<JSONObject> refers=table.getRefers();
		if(refers!=null&&refers.size()>0){
			for(JSONObject json:refers){
				Object distName=json.get("distName");
				if(distName!=null&&!((String)distName).trim().equals("")){
					sb.append(distName).append("=?").append(" ").append("and ");
				}else{
					sb.append(json.get("resultName")).append("=?").append(" ").append("and ");
				}
			}
		}
		
		JSONObject jo=table.getWheres();
		if(jo!=null&&jo.size()>0){
			Iterator where=table.getWheres().keys();
			while(where.hasNext()){
				sb.append(where.next()).append("=?").append(" ").append("and ");
			}
		}
		String querysql=sb.substring(0, sb.length()-4);
		return querysql;
	}
	
	/**
	 * @param table
	 * @param conn
	 * @param dreferMap
	 * @return 
	 * <br/>check is exist on table
	 * @throws Exception 
	 */
	public boolean checkIsExist(SyncTable table,Connection conn,Map<String,Object> dreferMap) throws Exception{
		// Binds only refers and where values because the select has no column placeholders;
		// dreferMap must be non-null.
		String sql=formatQuery(table,null);
		PreparedStatement stmt= conn.prepareStatement(sql);  
		try{
			log.debug("查询是否存在的sql："+sql);
			// Tells addPrepareStatement to skip columns for this one call.
			dreferMap.put("loadColumn", false);
			addPrepareStatement(table, stmt, conn, dreferMap);
			ResultSet rs=stmt.executeQuery();  
			if(!rs.next()){
				ConnectionUtil.close(rs);
				return false;
			}else{
				// For duplicate tables the existing row's drefer column is stored as a Long under
				// dreferAlias, so later innerParam refers can use it.
				if(table.isDuplicate()){
					dreferMap.put(table.getDreferAlias(), rs.getLong(table.getDrefer()));
				}
				ConnectionUtil.close(rs);
				return true;
			}
		}finally{
			ConnectionUtil.close(stmt);
		}
	}
	
	/**
	 * @param columnValue
	 * @param ps
	 * @param count
	 * @throws SQLException 
	 * <br/>按值的类型设置参数
	 */
	public void addEqualType(Object columnValue,PreparedStatement ps,int count) throws SQLException{
		// A null value sets no parameter at that index, while the caller still advances the index.
		if(columnValue!=null){
			if (columnValue instanceof String) {
		              ps.setString(count, (String)columnValue);  
		      } else if (columnValue instanceof Integer) {  
		         ps.setInt(count, (Integer)columnValue);  
		      }else if(columnValue instanceof Long){
		    	  ps.setLong(count, (Long)columnValue);  
		          
		      }else if(columnValue instanceof Date){
		    	  ps.setString(count, dateFormt.format((Date)columnValue));  
		          
		      }else if(columnValue instanceof Byte){
		    	  ps.setByte(count, (Byte)columnValue);  
		      }else if(columnValue instanceof Short){
		    	  ps.setShort(count, (Short)columnValue);  
		      }else if(columnValue instanceof Float){
		    	  ps.setFloat(count, (Float)columnValue);  
		      }else if(columnValue instanceof Double){
		    	  ps.setDouble(count, (Double)columnValue);  
		      }else if(columnValue instanceof Boolean){
		    	  ps.setBoolean(count, (Boolean)columnValue);  
		      }else{
		    	  // Any other type, such as a nested JSON value, is rejected.
		    	  throw new SQLException("参数类型错误!");
		      }
		}
	}
	
	
	/**
	 * Prints the delete SQL for a sample table, then the columns after JSON conversion, then each
	 * column key.
	 */
	public static void main(String[] args) throws Exception {
		log.debug("");
		SqlUtil sqlUtil=new SqlUtil();
		JSONObject jo=new JSONObject();
		jo.put("column1", "id");
		jo.put("column2", 2);
		
		List<SyncTable> tables=new ArrayList<SyncTable>();
		SyncTable table1=new SyncTable("t_product",jo,"insert",jo,null);
		SyncTable table2=new SyncTable("t_product",jo,"update",jo,null);
		tables.add(table1);
		tables.add(table2);
		System.out.println(sqlUtil.formatToSql(new SyncTable("t_product",jo,"delete",jo,null)));
		JSONArray json=JSONArray.fromObject(new SyncTable("t_product",jo,"delete",jo,null));
		
		System.out.println(json.getJSONObject(0).get("columns"));
		Iterator it=jo.keys();
		while(it.hasNext()){
			Object obj=it.next();
			System.out.println(obj);
		}
		
	}
}
