/*
 * Stands in for the host platform: runs bound SQL on one JDBC connection. A query gives a List of
 * rows, each a Map from upper-case column name to the value as a String.
 */
package com.hisun.database;

import com.hisun.exception.HiException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiDataBaseUtil {
	private final Connection con;

	public HiDataBaseUtil(Connection con) {
		this.con = con;
	}

	public List<Map<String, String>> execQueryBind(String sql, String[] args) throws HiException {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			List<Map<String, String>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, String> row = new HashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new HiException(e.getSQLState(), e.getMessage());
		}
	}

	public int execUpdateBind(String sql, String[] args) throws HiException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new HiException(e.getSQLState(), e.getMessage());
		}
	}

	private PreparedStatement prepare(String sql, String[] args) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setString(i + 1, args[i]);
		}
		return ps;
	}
}
