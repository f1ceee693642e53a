/*
 * Creates the two demo tables if missing, then in one sync call inserts customer C001 unless a row
 * with that code exists, inserts an order whose fcustomerid takes that customer's key, and prints
 * the sync result and the customer's name.
 */
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import com.weldeno.syncdb.entity.SyncTable;
import com.weldeno.syncdb.service.SyncService;
import com.weldeno.syncdb.util.ConnectionUtil;

/**
 * 示例:客户只保留一条,订单取客户的主键
 */
public class SyncExample {
	
	public static void main(String[] args) throws Exception {
		Connection conn=ConnectionUtil.getConnection();
		Statement stmt=conn.createStatement();
		// Using create if not exists keeps rows from earlier runs instead of rebuilding the
		// tables.
		stmt.execute("create table if not exists t_customer(fid bigint auto_increment primary key,fcode varchar(20),fname varchar(50))");
		stmt.execute("create table if not exists t_order(fid bigint auto_increment primary key,fcustomerid bigint,fqty int)");
		ConnectionUtil.close(stmt);
		ConnectionUtil.close(conn);
		
		SyncService syncService=new SyncService();
		JSONObject customerColumns=new JSONObject();
		customerColumns.put("fcode", "C001");
		customerColumns.put("fname", "Alice");
		JSONObject customerWheres=new JSONObject();
		customerWheres.put("fcode", "C001");
		SyncTable customer=new SyncTable("t_customer",customerColumns,"insert",customerWheres,null,"fid",true);
		// The order's refer names this alias to read the customer's fid.
		customer.setDreferAlias("customerId");
		
		JSONObject orderColumns=new JSONObject();
		orderColumns.put("fqty", 3);
		List<JSONObject> refers=Arrays.asList(syncService.parseToRefer("fcustomerid", "customerId"));
		SyncTable order=new SyncTable("t_order",orderColumns,"insert",null,refers);
		
		System.out.println(syncService.sync(Arrays.asList(customer,order)));
		// Looks up fname of the row whose fcode is C001 and prints the returned map.
		System.out.println(syncService.queryForObject(new SyncTable("t_customer",null,"select",customerWheres),"fname"));
	}
}
