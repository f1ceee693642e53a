/*
 * Exercises SyncService against the database named in jdbc.properties. Each test starts from
 * freshly rebuilt t_customer, t_order and icmaxnum tables. It runs SQL generation, sync, refer
 * lookups or queryForObject, then checks the returned map or the table contents read back with
 * plain JDBC. The jo, sync, refer, exec and rows helpers keep the tests short. rows returns only
 * the first column of each row as text, so concat folds several columns into one comparable
 * string.
 */
package com.weldeno.syncdb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

import com.weldeno.syncdb.entity.SyncTable;
import com.weldeno.syncdb.util.ConnectionUtil;
import com.weldeno.syncdb.util.SqlUtil;

public class SyncServiceTest {
	
	private SyncService syncService=new SyncService();
	
	@Before
	public void createTables() throws Exception{
		// Drops and recreates all three tables before every test so auto-increment restarts
		// whatever ran before: C1 gets fid 1, C2 gets fid 2, and the counters start at 5 and 9.
		exec("drop table if exists t_customer","drop table if exists t_order","drop table if exists icmaxnum",
				"create table t_customer(fid bigint auto_increment primary key,fcode varchar(20),fname varchar(50))",
				"create table t_order(fid bigint auto_increment primary key,fcustomerid bigint,fname varchar(50),fqty int)",
				"create table icmaxnum(ftablename varchar(50),fmaxnum int)",
				"insert into t_customer(fcode,fname) values('C1','Ann'),('C2','Bob')",
				"insert into icmaxnum values('t_order',5),('t_customer',9)");
	}
	
	@Test
	public void syncSqlForEachType(){
		// Each refer adds its target column after the table's own columns, so the insert gets
		// fname,fqty and then fcustomerid,fcode, four placeholders in all. The delete puts the
		// refer conditions ahead of fid.
		List<JSONObject> refers=Arrays.asList(syncService.parseToRefer("t_customer","fid","fcustomerid","fcode","C1"),
				syncService.parseToRefer("t_customer",(Object)"fcode"));
		List<SyncTable> tables=Arrays.asList(new SyncTable("t_order",jo("fname","x","fqty",1),"insert",null,refers),
				new SyncTable("t_order",jo("fname","x"),"update",jo("fid",1,"fqty",2),refers),
				new SyncTable("t_order",jo("fname","x"),"update"),
				new SyncTable("t_order",null,"delete",jo("fid",1),refers),
				new SyncTable("icmaxnum",null,"update",jo("ftablename","t_order")),
				new SyncTable("t_order",null,"merge"),
				new SyncTable("t_order",null,"delete",jo("fid",1)));
		// Seven tables are expected to give five statements. The update with no where yields an
		// empty string, and the icmaxnum update becomes fmaxnum+1 for the named table. The merge
		// and the final delete are expected to add no entry.
		assertEquals(Arrays.asList("insert into t_order (fname,fqty,fcustomerid,fcode) values(?,?,?,?)",
				"update t_order set fname=?,fcustomerid=?,fcode=? where fid=? and fqty=? ",
				"",
				"delete from t_order where fcustomerid=? and fcode=? and fid=? ",
				"update icmaxnum set fmaxnum=fmaxnum+1 where ftablename=?"),syncService.getSyncSql(tables));
	}
	
	@Test
	public void insertUpdateDelete() throws Exception{
		assertEquals(true,sync(new SyncTable("t_order",jo("fname","pen","fqty",3),"insert"),
				new SyncTable("t_order",jo("fname","ink","fqty",4),"insert")).get("result"));
		// The update matches by fname, so only the pen row changes and ink keeps 4.
		assertEquals(true,sync(new SyncTable("t_order",jo("fqty",7),"update",jo("fname","pen"))).get("result"));
		assertEquals(Arrays.asList("pen 7","ink 4"),rows("select concat(fname,' ',fqty) from t_order order by fid"));
		assertEquals(true,sync(new SyncTable("t_order",null,"delete",jo("fname","pen"))).get("result"));
		assertEquals(Arrays.asList("ink"),rows("select fname from t_order"));
	}
	
	@Test
	public void failureRollsBackWholeCall() throws Exception{
		// The insert succeeds but the delete matches nothing. A false result and the empty table
		// afterwards show the insert was undone too.
		assertEquals(false,sync(new SyncTable("t_order",jo("fname","pen"),"insert"),
				new SyncTable("t_order",null,"delete",jo("fname","none"))).get("result"));
		// Here the failure comes from a refer to customer C9, which does not exist.
		assertEquals(false,sync(new SyncTable("t_order",jo("fname","pen"),"insert"),
				new SyncTable("t_order",jo("fname","ink"),"insert",null,refer("fcustomerid","C9",null))).get("result"));
		assertEquals(Arrays.asList(),rows("select fname from t_order"));
	}
	
	@Test
	public void referLooksUpValue() throws Exception{
		// Passing otherParam fname=Bob narrows the lookup of C2, and the added refer copies C2's
		// fname into the order's fname.
		List<JSONObject> refers=new ArrayList<JSONObject>(refer("fcustomerid","C2",jo("fname","Bob")));
		refers.add(syncService.parseToRefer("t_customer","fname","fname","fcode","C2"));
		assertEquals(true,sync(new SyncTable("t_order",jo("fqty",1),"insert",null,refers)).get("result"));
		// C2's name is Bob, so a lookup requiring Ann finds nothing and the insert is refused,
		// leaving a single row.
		assertEquals(false,sync(new SyncTable("t_order",jo("fqty",2),"insert",null,refer("fcustomerid","C2",jo("fname","Ann")))).get("result"));
		assertEquals(Arrays.asList("2 Bob"),rows("select concat(fcustomerid,' ',fname) from t_order"));
	}
	
	@Test
	public void generatedKeyAndKeepOnce() throws Exception{
		// Running the same pair twice checks that the second customer insert finds the existing C3
		// through its where and reuses that key.
		for(int i=0;i<2;i++){
			SyncTable customer=new SyncTable("t_customer",jo("fcode","C3","fname","Cid"),"insert",jo("fcode","C3"),null,"fid",true);
			customer.setDreferAlias("customerId");
			SyncTable order=new SyncTable("t_order",jo("fqty",i),"insert",null,Arrays.asList(syncService.parseToRefer("fcustomerid","customerId")));
			assertEquals(true,sync(customer,order).get("result"));
		}
		// C3 is the third customer, so its fid is 3. A single row, with both orders pointing at 3,
		// confirms it was kept once.
		assertEquals(Arrays.asList("3"),rows("select fid from t_customer where fcode='C3'"));
		assertEquals(Arrays.asList("3","3"),rows("select fcustomerid from t_order"));
	}
	
	@Test
	public void icmaxnumCountsUp() throws Exception{
		assertEquals(true,sync(new SyncTable("icmaxnum",null,"update",jo("ftablename","t_order"))).get("result"));
		// Only the t_order counter moves, from 5 to 6.
		assertEquals(Arrays.asList("t_order 6","t_customer 9"),rows("select concat(ftablename,' ',fmaxnum) from icmaxnum"));
	}
	
	@Test
	public void conditionOnlyReferInDelete() throws Exception{
		List<JSONObject> refers=Arrays.asList(syncService.parseToRefer("t_customer",(Object)"fid"));
		// With no where, the fid refer alone decides which row goes, and only C1 is expected to be
		// deleted.
		assertEquals(true,sync(new SyncTable("t_customer",null,"delete",null,refers)).get("result"));
		assertEquals(Arrays.asList("C2"),rows("select fcode from t_customer"));
	}
	
	@Test
	public void queryForObject(){
		Map<String,Object> expected=new HashMap<String,Object>();
		expected.put("result",true);
		expected.put("data","Bob");
		assertEquals(expected,syncService.queryForObject(new SyncTable("t_customer",null,"select",jo("fcode","C2")),"fname"));
		// A null column name is expected to return fid, which comes back as a Long because the
		// column is bigint.
		expected.put("data",2L);
		assertEquals(expected,syncService.queryForObject(new SyncTable("t_customer",null,"select",jo("fcode","C2")),null));
		// When no row matches, the expected result is an empty map, with not even a result key.
		assertTrue(syncService.queryForObject(new SyncTable("t_customer",null,"select",jo("fcode","C9")),"fname").isEmpty());
	}
	
	@Test(expected=JSONException.class)
	public void jsonLibProbeThrows(){
		// SyncService.main is expected to raise JSONException.
		SyncService.main(new String[0]);
	}
	
	@Test
	public void sqlDemoPrintsDelete() throws Exception{
		PrintStream out=System.out;
		ByteArrayOutputStream buffer=new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer and restored in finally, so later tests print
		// normally even if main throws.
		System.setOut(new PrintStream(buffer,true,"UTF-8"));
		try{
			SqlUtil.main(new String[0]);
		}finally{
			System.setOut(out);
		}
		// Output must begin with the delete statement, followed by the parameter JSON and then
		// each column name, separated by newlines.
		assertTrue(buffer.toString("UTF-8").startsWith("delete from t_product where column1=? and column2=? \n{\"column1\":\"id\",\"column2\":2}\ncolumn1\ncolumn2"));
	}
	
	private List<JSONObject> refer(String distName,String code,JSONObject otherParam){
		// Every refer built here targets t_customer.fid matched on fcode. otherParam may be null.
		return Arrays.asList(syncService.parseToRefer("t_customer","fid",distName,"fcode",code,otherParam));
	}
	
	private Map<String,Object> sync(SyncTable... tables){
		return syncService.sync(Arrays.asList(tables));
	}
	
	/**
	 * Arguments alternate key and value, and an odd count runs past the end of the array.
	 */
	private static JSONObject jo(Object... keyValues){
		JSONObject jo=new JSONObject();
		for(int i=0;i<keyValues.length;i+=2)
			jo.put(keyValues[i],keyValues[i+1]);
		return jo;
	}
	
	private static void exec(String... sqls) throws Exception{
		Connection conn=ConnectionUtil.getConnection();
		Statement stmt=conn.createStatement();
		for(String sql:sqls)
			stmt.execute(sql);
		ConnectionUtil.close(conn);
	}
	
	private static List<String> rows(String sql) throws Exception{
		List<String> values=new ArrayList<String>();
		Connection conn=ConnectionUtil.getConnection();
		// Each value in column 1 is read as a string, so numbers come back as text such as 3.
		ResultSet rs=conn.createStatement().executeQuery(sql);
		while(rs.next())
			values.add(rs.getString(1));
		ConnectionUtil.close(conn);
		return values;
	}
}
