package com.aldazo.mapper;

import java.sql.Connection;

/** 
 * Interface to be used as a callback in order to specifiy how to create the connection required for SQL stored procedures
 *
 */
public interface DBConnectionCallback
{
	public Connection createConnection (String sConnectionString);

}
