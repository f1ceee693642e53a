/*
 * Mutable description of one row operation on one table, read by the SQL builder and the sync
 * loop. The ddl type selects insert, update or delete. Column values become set or values
 * parameters, where values become equality conditions, and refers add columns filled from lookups
 * or from keys produced earlier in the same sync. When drefer is set, the row's generated or
 * existing key is stored under dreferAlias for later tables.
 */
package com.weldeno.syncdb.entity;

import java.util.List;

import net.sf.json.JSONObject;

public class SyncTable {
	
	private String tableName;
	/**
	 * Column name to value; key iteration order decides both placeholder order and binding order.
	 */
	private JSONObject columns;
	private String ddlType;
	private JSONObject wheres;
	/**
	 * Lookup or inner-key descriptors, built by SyncService.parseToRefer.
	 */
	private List<JSONObject> refers;
	/**
	 * Column read back as the key; a non-null value makes sync request generated keys for this
	 * table.
	 */
	private String drefer;
	private String dreferAlias;
	/**
	 * When true, an existing matching row makes the sync skip this table.
	 */
	private boolean duplicate=false;
	
	public SyncTable(){
		
	}
	/**
	 * None of the constructors sets dreferAlias; it must be set through its setter.
	 */
	public SyncTable(String tableName, JSONObject columns, String ddlType,
			JSONObject wheres, List<JSONObject> refers, String drefer,boolean duplicate) {
		super();
		this.tableName = tableName;
		this.columns = columns;
		this.ddlType = ddlType;
		this.wheres = wheres;
		this.refers = refers;
		this.drefer = drefer;
		this.duplicate=duplicate;
	}
	public SyncTable(String tableName, JSONObject columns, String ddlType,
			JSONObject wheres, List<JSONObject> refers, String drefer) {
		super();
		this.tableName = tableName;
		this.columns = columns;
		this.ddlType = ddlType;
		this.wheres = wheres;
		this.refers = refers;
		this.drefer = drefer;
	}
	public SyncTable(String tableName, JSONObject columns, String ddlType,
			JSONObject wheres, List<JSONObject> refers) {
		super();
		this.tableName = tableName;
		this.columns = columns;
		this.ddlType = ddlType;
		this.wheres = wheres;
		this.refers = refers;
	}
	public SyncTable(String tableName, JSONObject columns, String ddlType,
			JSONObject wheres) {
		super();
		this.tableName = tableName;
		this.columns = columns;
		this.ddlType = ddlType;
		this.wheres = wheres;
	}
	public SyncTable(String tableName, JSONObject columns, String ddlType) {
		super();
		this.tableName = tableName;
		this.columns = columns;
		this.ddlType = ddlType;
	}
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public JSONObject getColumns() {
		return columns;
	}
	public void setColumns(JSONObject columns) {
		this.columns = columns;
	}
	public String getDdlType() {
		return ddlType;
	}
	public void setDdlType(String ddlType) {
		this.ddlType = ddlType;
	}
	public JSONObject getWheres() {
		return wheres;
	}
	public void setWheres(JSONObject wheres) {
		this.wheres = wheres;
	}
	public List<JSONObject> getRefers() {
		return refers;
	}
	public void setRefers(List<JSONObject> refers) {
		this.refers = refers;
	}
	public String getDrefer() {
		return drefer;
	}
	public void setDrefer(String drefer) {
		this.drefer = drefer;
	}
	public boolean isDuplicate() {
		return duplicate;
	}
	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}
	public String getDreferAlias() {
		return dreferAlias;
	}
	public void setDreferAlias(String dreferAlias) {
		this.dreferAlias = dreferAlias;
	}
	
	
	
	
}
