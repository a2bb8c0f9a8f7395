package com.syvitra.framework.service.sqltojsonbuild;

/**
 * Handles Column Functions 
 * - Transforms the source column by applying functions to transform the column.
 */
public abstract class SQLColumnFunction
{
	public static final String PLACEHOLDER = "#$&"; 
	
	public static enum ColumnFunction
	{
		CAST_TO_CHAR( "CAST("+ PLACEHOLDER + " AS CHAR)"),
		EPOCH_TO_DATE( "EPOCH_TO_DATE("+ PLACEHOLDER + ")"),
		DATE_TO_LOCAL_DATE( "TRUNC("+ PLACEHOLDER + ")", "localDate"),
		DATE_TO_WEEK( "TRUNC("+ PLACEHOLDER + ",'DAY')", "week"),
		DATE_TO_MONTH( "TRUNC("+ PLACEHOLDER + ",'MONTH')", "month")
		
		;
		
		String template;
		String alias;

		private ColumnFunction( String template)
		{
			this.template = template;
			// Without an explicit alias, the constant name doubles as the alias.
			this.alias = name();
		}

		private ColumnFunction( String template, String alias)
		{
			this( template);
			this.alias = alias;
		}
		
		public String getAlias()
		{
			return this.alias;
		}

		public String apply( String colName)
		{
			return template.replace( PLACEHOLDER, colName);
		}
		
		/**
		 * Matching ignores case and accepts either the constant name or its alias, so "MONTH" and
		 * "date_to_month" both select DATE_TO_MONTH.
		 */
		private boolean is( String colFunctionName)
		{
			return colFunctionName.equalsIgnoreCase( this.name()) ||
							colFunctionName.equalsIgnoreCase( this.alias);
		}
		
		/**
		 * Applies a chain of column functions to a column name.
		 * @param colName
		 * @param colFunctionNames Dot-separated function names or aliases,
		 * applied from last to first. Null leaves the column unchanged.
		 * @return the column expression with the functions applied
		 */
		public static String applyColumnFunctions( String colName, 
                                                                                        String colFunctionNames)
		{
			if( colFunctionNames == null)
			{
				return colName;
			}
			
			String[] colFuncNames =  colFunctionNames.split( "\\.");
			
			// Functions apply from the last name to the first, so "localDate.EPOCH_TO_DATE" on col
			// gives TRUNC(EPOCH_TO_DATE(col)). The last name wraps the column first.
			for( int i = colFuncNames.length - 1; i >= 0; i--)
			{
				colName = applyColumnFunction( colName, colFuncNames[ i]);
			}

			return colName;
		}
		
		public static String applyColumnFunction( String colName, 
                                                                                        String colFunctionName)
		{
			ColumnFunction[] colFuncs = values();
			
			for( ColumnFunction colFunc : colFuncs)
			{
				if( colFunc.is( colFunctionName))
				{
					return colFunc.apply( colName);
				}
			}
			
			// An unknown name fails the whole chain. This includes the empty segment from "a..b".
			throw new IllegalArgumentException( "Wrong function name [" + 
                                                                        colFunctionName + "]");
		}
		
	}
}
