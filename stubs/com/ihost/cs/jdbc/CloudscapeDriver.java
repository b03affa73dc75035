/*
 * Loading the class registers one instance with DriverManager and only prints a failure; connect
 * returns null for URLs without the prefix, so DriverManager tries other drivers.
 */
package com.ihost.cs.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the Cloudscape JDBC driver: registers itself when its class loads, accepts
 * jdbc:cloudscape:NAME and hands on to embedded Apache Derby as jdbc:derby:NAME;create=true.
 */
public class CloudscapeDriver implements Driver
{
	public static final String PREFIX = "jdbc:cloudscape:";

	static
	{
		try
		{
			DriverManager.registerDriver(new CloudscapeDriver());
		}
		catch (SQLException exc)
		{
			exc.printStackTrace();
		}
	}

	public Connection connect(String url, Properties info)
	throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		return DriverManager.getConnection("jdbc:derby:" + url.substring(PREFIX.length()) + ";create=true", info);
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger()
	throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
