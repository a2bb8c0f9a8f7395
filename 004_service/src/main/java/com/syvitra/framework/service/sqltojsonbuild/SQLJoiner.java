/*
 * Rewrites a child query's SQL text and merges it with its parent's query into one SELECT. join
 * first normalizes the child: comma-separated tables become cross joins, cross joins become typed
 * joins whose ON condition is moved out of the WHERE section, and outer joins whose table is
 * filtered in WHERE become inner joins. When there is a parent, the child's aliases get an iType
 * suffix and both queries are split into SELECT, FROM, WHERE, GROUP BY and ORDER BY parts. merge
 * concatenates the parts, and the child's alias for the parent table is then replaced by the
 * parent's alias. All parsing is plain string searching, so it expects lowercase keywords
 * separated by single blanks.
 */
package com.syvitra.framework.service.sqltojsonbuild;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;

import java.util.Arrays;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Executes joins between the source SQL of a parent and the source SQL
 * of a child
 */
public final class SQLJoiner
{
	/**
	 * Read by merge on every call. When true, merge first tries composeParentChildJoin and falls
	 * back to the plain merge only if that returns null.
	 */
	public static boolean IS_ADVANCED_JOIN;

	private static final String FQCN = SQLJoiner.class.getName();
	
	/**
	 * Slot index into the five-element array returned by getSqlParts. SELECT and FROM are always
	 * set, while WHERE, GROUP and ORDER are null when their clause is absent.
	 */
	private static final int SELECT = 0;
	
	private static final int FROM   = 1;
	
	private static final int WHERE  = 2;
	
	private static final int GROUP  = 3;
	
	private static final int ORDER  = 4;
	
	/**
	 * Entry method
	 */
	public static SQLToJSONBuilder.SQLDetails join( SQLToJSONBuilder.SQLDetails parentSqlDetails,
                        String parentQualifier, String parentTableName,
			SQLToJSONBuilder.SQLDetails sqlDetails, int iType, String persistenceUnitName, 
			String tableName, String idColName)
	{
		// Must run before replaceCrossJoins, which only looks for the text 'cross join'.
		sqlDetails.sql = replaceCartesianWithCrossJoins( sqlDetails.sql);
		// The first pass only accepts a WHERE equality whose two operands both end with the joined
		// table's name plus _ID. If any cross join lacks such a condition, that pass returns its
		// input unchanged. The second pass then accepts any pair of _ID columns and throws if none
		// is found.
		sqlDetails.sql = replaceCrossJoins( sqlDetails.sql, persistenceUnitName,
                                                                                                true);
		sqlDetails.sql = replaceCrossJoins( sqlDetails.sql, persistenceUnitName,
                                                                                                false);
		// Right joins are examined before left joins. Each pass turns an outer join into an inner
		// one when its alias is filtered in WHERE.
		sqlDetails.sql = changeOuterToInnerBasedOnWhereConds( sqlDetails.sql,
                                                                                                        true);
		sqlDetails.sql = changeOuterToInnerBasedOnWhereConds( sqlDetails.sql,
                                                                                                        false);

		// With no parent, only the normalization above applies: aliases are not renamed and
		// nTypeCols is left untouched.
		if( parentSqlDetails == null)
		{
			return sqlDetails;
		}
	
		// Renaming happens before splitting, so every part below already carries the suffixed
		// aliases.
		sqlDetails.sql = renameTables( sqlDetails.sql, iType);
		
		String[] parentSqlParts = getSqlParts( parentSqlDetails.sql);
		
		String[] sqlParts = getSqlParts( sqlDetails.sql);
		
		// The parent's column count is recorded only the first time this parent is merged. It is
		// the number of comma-separated items in the parent SELECT after
		// SQLUnionizer.replaceNVLInnerCommas has processed it.
		if( parentSqlDetails.nTypeCols == null)
		{
			parentSqlDetails.nTypeCols = 
				ArrayUtil.appendElement( 
					Integer.class,
					null,
					SQLUnionizer.replaceNVLInnerCommas( 
								parentSqlParts[ SELECT])
										.split("\\,").length);
		}
		
		// merge builds the combined text from the parts. The outer join call then swaps the
		// child's alias of the parent table for the parent's own alias, so both FROM sections
		// refer to one table instance.
		sqlDetails.sql = join( 
				merge( parentSqlDetails, parentSqlParts, sqlParts, iType,
						parentTableName, tableName, idColName),
                parentSqlParts, sqlParts, parentQualifier, parentTableName);
		
		// ArrayUtil.appendElement gets the parent's counts and the child's SELECT count, in the
		// same order in which merge lays out the columns (parent columns first).
		sqlDetails.nTypeCols = 
			ArrayUtil.appendElement( 
                    Integer.class,
				    parentSqlDetails != null ? parentSqlDetails.nTypeCols : null,
						SQLUnionizer.replaceNVLInnerCommas( 
                                                                                    sqlParts[ SELECT]).split( "\\,").length);
		
		if( SQLToJSONBuilder.IS_LOG)
		{
			MessageController.log( FQCN, 1000L, "  JOINED: " + sqlDetails, 10);
		}
		
		return sqlDetails;
	}
	
	private static String changeOuterToInnerBasedOnWhereConds( 
                        final String sql, boolean isRight)
	{
		String actSql = sql;
		// The WHERE position is found once, on the text before any rewrite, and reused for every
		// outer join examined below.
		int iWhere = actSql.indexOf( " where ");
		
		//Nothing to do here...
		if( iWhere == -1)
		{
			return actSql;
		}
		
		final String token = isRight ? " right join " : " left join ";
		int iOuter = -1;
		
		while( ( iOuter = actSql.indexOf( token, iOuter + 1)) != -1)
		{
			// The alias is the word after the joined table name; for example, in ' left join B b_
			// on ...' the alias is b_.
			int iTableAliasStart = actSql.indexOf( " ", 
								iOuter + token.length()) + 1;
			String tableAlias = actSql.substring( iTableAliasStart, 
                                                                                actSql.indexOf( " ", iTableAliasStart));
			
			// Example: with ' where b_.STATUS=1' the join becomes ' inner join ', while with '
			// where b_.ID is null' it stays outer.
			if( isConditioned( actSql, tableAlias, iWhere))
			{
				actSql = actSql.substring( 0, iOuter) + " inner join " + 
                                                                        actSql.substring( iOuter + token.length());
			}
		}
		
		return actSql;
	}

	public static void setConstantCols( SQLToJSONBuilder.SQLDetails parentSqlDetails, 
                                        SQLToJSONBuilder.SQLDetails sqlDetails)
	{
		// Without a parent, the child's constants stay as they are. Otherwise
		// ArrayUtil.mergeArrays receives the parent's constants ahead of the child's.
		if(parentSqlDetails != null)
		{
			sqlDetails.constantCols = 
				ArrayUtil.mergeArrays(	SQLToJSONBuilder.ConstCol.class,
						parentSqlDetails.constantCols, sqlDetails.constantCols);
		}

	}

	/**
	 * Only the span from ' from ' to the first ' where ' is changed. Without a WHERE, the span
	 * ends at the earlier of ' order by ' and 'group by ', or runs to the end. Every comma in the
	 * span becomes ' cross join', so 'from A a_, B b_ where' becomes 'from A a_ cross join B b_
	 * where'. The SQL must contain ' from ', otherwise substring gets a negative index and throws.
	 */
	private static String replaceCartesianWithCrossJoins( String sql)
	{
		int iStart = sql.indexOf( " from ");
		
		int iEnd = sql.indexOf( " where ");
		
		if( iEnd == -1)
		{
			int iOrderBy = sql.indexOf( " order by ");
			
			int iGroupBy = sql.indexOf( "group by ");
			
			iEnd = ( iGroupBy == -1 || ( iOrderBy != -1 && iOrderBy < iGroupBy)) ?
                                iOrderBy : iGroupBy;
			
		}
		
		return sql.substring( 0, iStart) +
                        sql.substring( iStart, ( iEnd != -1 ? iEnd : sql.length()))
                                .replace( ",", " cross join") + ( iEnd != -1 ?
                                        sql.substring( iEnd) : "");
	}

	
	private static String replaceCrossJoins(String originalSql, 
                String persistenceUnitName, boolean isCheckTableId)
	{
		String sql = originalSql;

		int iCrossJoin = -1;

		// Each iteration renames the current 'cross', so searching from one past its position
		// reaches the next cross join. The table name is the word after 'cross join', and the
		// alias is the word after that.
		while( ( iCrossJoin = sql.indexOf( "cross join", iCrossJoin + 1)) != -1)
		{
			// Points at the first character of the table name, one past the blank that follows
			// 'cross join'.
			int iCrossJoinEnd = iCrossJoin + "cross join".length() + 1;
			
			int iTableAliasStart = sql.indexOf( " ", iCrossJoinEnd) + 1;
			
			int iTableAliasEnd = sql.indexOf( " ", iTableAliasStart);
			
			// An alias at the very end of the SQL has no trailing blank.
			if( iTableAliasEnd == -1)
			{
				iTableAliasEnd = sql.length();
			}
			
			String tableName = 
                                sql.substring( iCrossJoinEnd, sql.indexOf( " ", iCrossJoinEnd));
			
			String tableAlias = sql.substring( iTableAliasStart, iTableAliasEnd);
			
			//Must find a condition in the WHERE section that joins the cross joined table.
			int iCondStart = sql.indexOf( "where");
			
			int iCondEnd = iCondStart;
			
			String cond = null;
			String[] split = null;
			// Scans each occurrence of the alias after 'where'. A hit preceded by '=' is the right
			// operand of a compact condition such as a_.B_ID=b_.B_ID. In that case the start moves
			// back to the blank before the left operand, so the whole token becomes the candidate.
			while( ( iCondStart = sql.indexOf( tableAlias, iCondEnd + 1)) 
                                != -1)
			{
				//cond is a condition that uses the cross joined table
				//check if cond is a simple condition
				if( sql.charAt( iCondStart - 1) == '=')
				{
					//find begin of the left operand of this condition
					iCondStart = sql.lastIndexOf( " ", iCondStart) + 1;
				}
				
				iCondEnd = sql.indexOf( " ", iCondStart);
				
				if( iCondEnd == -1)
				{
					iCondEnd = sql.length();
				}
				
				cond = sql.substring( iCondStart, iCondEnd);
				
				if( cond.indexOf( "=") == -1)
				{
					iCondStart = sql.lastIndexOf( " ", iCondStart);

					int iLeftParenthesis = sql.lastIndexOf( " ", iCondStart);
					
					iCondStart = ( iCondStart > iLeftParenthesis ?
                                                                        iLeftParenthesis : iCondStart) + 1;
					
					cond = sql.substring( iCondStart, iCondEnd);
				}
				
				// Only a candidate with exactly one '=' is tested. The loop stops at the first
				// candidate whose two operands both end as isCheckTableId requires.
				split = cond.split( "=");

				if(split.length == 2)
				{
					if( isCheckTableId ? //either both operands are ids of the cross joined table
                                            //or both operands are any ids
                                split[ 0].toUpperCase().endsWith( tableName + "_ID") && 
                                split[1].toUpperCase().endsWith( tableName + "_ID") :
                                split[ 0].toUpperCase().endsWith( "_ID") && 
                                split[1].toUpperCase().endsWith( "_ID"))
					{
						break;
					}
				}
			}

			//no condition joins the cross joined table
			if( iCondStart == -1)
			{
				cond = null;
			}

			String otherTableAlias = null;
			
			//foreign key can be in either split[0] or split[1]
			boolean isOtherTableRight = false;
			
			if( cond == null)
			{
				otherTableAlias = null;
			}
			else
			{
				int iDot;
				// The other table is the first operand that does not contain the cross-joined
				// alias and has a qualifier. For a_.B_ID=b_.B_ID with cross-joined b_,
				// otherTableAlias is a_ and isOtherTableRight is false.
				for( int iCondPart = 0, nCondParts = split.length;
                                        iCondPart < nCondParts; iCondPart++)
				{
					String condPart = split[ iCondPart];
					if( !condPart.contains( tableAlias) && 
                                                ( iDot = condPart.indexOf( ".")) != -1)
					{
						isOtherTableRight = iCondPart == 1;
						otherTableAlias = condPart.substring( 0, iDot);
						break;
					}
				}
			}
			
			if( otherTableAlias == null)
			{
				// With the table-id check, the pass is abandoned and the SQL it was given is
				// returned, discarding rewrites already made in this pass. Without the check, a
				// missing condition is an error.
				if( isCheckTableId)
				{
					return originalSql;
				}
				else
				{
					throw new RuntimeException( "Joiner error");
				}
			}
			
			// The condition moves into the ON clause, so every copy of its text is replaced with
			// the tautology 1 = 1, which keeps the WHERE syntactically valid.
			sql = sql.replace( cond, "1 = 1");
			
			// When the replaced text lies after the alias, the saved alias end still marks the
			// blank after it. 'on <cond> ' is inserted there, giving 'cross join B b_ on
			// a_.B_ID=b_.B_ID ...'.
			iTableAliasEnd = sql.indexOf( " ", iTableAliasEnd);
			
			sql = new StringBuilder( sql.substring( 0, iTableAliasEnd + 1))
				.append( "on ").append( cond).append( " ")
					.append( sql.substring( iTableAliasEnd + 1)).toString();
			
			//Determine the join type from the association.	
			sql = replaceCrossJoin( sql, tableAlias, otherTableAlias, 
                                                        isOtherTableRight, persistenceUnitName);
		}
		
		return sql;
	}
	

	/**
	 * If the association is single-valued and not optional -> inner;
	 * else left, or right when the other table is on the right side.
	 * @param sql
	 * @param tableAlias
	 * @param otherTableAlias
	 * @param isOtherTableRight 
	 * @param persistenceUnitName 
	 * @return the sql with the first 'cross' replaced
	 */
	private static String replaceCrossJoin( String sql, String tableAlias, 
                String otherTableAlias, boolean isOtherTableRight, 
                        String persistenceUnitName)
	{
		// The association is looked up from the other table's entity towards this table's entity
		// class. getEntityType resolves both entities from their aliases.
		Attribute<?, ?> association = 
			MetamodelHelper.getAssociation(
				getEntityType( otherTableAlias, sql, persistenceUnitName), 
                                getEntityType( tableAlias, sql, 
                                        persistenceUnitName).getJavaType());

		// replaceFirst hits the current cross join because every earlier one has already been
		// renamed. The cast is reached only for a non-null attribute that is not a collection. So
		// 'inner' requires a mandatory single-valued association; a missing, collection or
		// optional association gives an outer join.
		return sql.replaceFirst( "cross", 
				association == null || association.isCollection() || 
                                        ( ( SingularAttribute<?, ?> ) 
                                                association).isOptional() ? (isOtherTableRight ? "right" : 
                                                "left") : "inner");
	}

	/**
	 * Cuts off ORDER BY and GROUP BY,
	 * then searches for the table alias in the WHERE section and
	 * ignores its usages enclosed in the NVL function.
	 * A usage followed by 'is null' makes the table unconditioned.
	 * @param sql
	 * @param tableAlias
	 * @param iWhere
	 * @return true if the table alias is used in the WHERE section
	 */
	private static boolean isConditioned( final String sql,
                String tableAlias, int iWhere)
	{
		String actSql = sql;
		int iGroupBy = actSql.indexOf( " group by ");
		
		// Only clauses that come after WHERE are cut, so an alias used only in GROUP BY or ORDER
		// BY does not count as a filter.
		if( iGroupBy > iWhere)
		{
			actSql = actSql.substring( 0, iGroupBy);
		}
		
		int iOrderBy = actSql.indexOf( " order by ");
		
		if( iOrderBy > iWhere)
		{
			actSql = actSql.substring( 0, iOrderBy);
		}
				
		int i = iWhere;
		
		int iNvl;
		
		int iBlank;
		
		boolean isConditioned = false;
		
		while( ( i = actSql.indexOf( tableAlias, i + 1)) != -1)
		{
			// A hit is skipped when the nearest ' nvl(' before it has its first ')' at or after
			// the hit, so 'nvl(b_.X,0)=1' does not count.
			if( ( ( iNvl = actSql.lastIndexOf( " nvl(", i)) != -1) && 
                                        ( actSql.indexOf( ")", iNvl) >= i))
			{
				continue;
			}
			
			// A single hit whose token is followed by ' is null' makes the result false at once,
			// even if earlier hits were counted.
			if( ( ( iBlank = actSql.indexOf( " ", i)) != -1) && 
                                        actSql.substring( iBlank).startsWith( " is null"))
			{
				return false;
			}
			
			// The result is true only if at least one hit outside NVL exists and no hit is
			// followed by 'is null'.
			isConditioned = true;
		}
		
		return isConditioned;
	}
	
	private static String join( String sql, String[] parentSqlParts, 
                String[] sqlParts, String parentQualifier, 
                        String parentTableName)
	{
		boolean isFirst = true;
		
		String left = null;
		
		String resultSql;
		
		// Splitting on ' join ' leaves the next join's type word at the end of each piece. 'A a_
		// left join B b_ on x inner join C c_ on y' gives 'A a_ left', 'B b_ on x inner' and 'C c_
		// on y', and the trailing type word is stripped below.
		for( String token : sqlParts[ FROM].split( " join "))
		{
			if( token.endsWith( " inner") || token.endsWith( " left") || 
                                        token.endsWith( " right"))
			{
				token = token.substring( 0, token.lastIndexOf( " "));
			}
			
			// The first piece is the leading table, which is not joined to anything, so only later
			// pieces are tried.
			if( isFirst)
			{
				isFirst = false;
			}
			else //joined
			{
				// The first piece whose table is the parent table decides the result. The
				// isManyToOne flag only decides whether the nearest preceding 'inner' becomes
				// 'left' or 'right'.
				if( ( resultSql = join( sql, parentSqlParts, left, 
                                        token, parentQualifier, parentTableName, false)) != null)
				{
					return resultSql;
				}
				else if( ( resultSql = join( sql, parentSqlParts, left, 
                        token, parentQualifier, parentTableName, true)) != null)
				{
					return resultSql;
				}
			}
			
			left = token;
		}
		
		// Reached when no joined table in the child FROM is the parent table, or the parent table
		// is not found in the parent FROM.
		throw new RuntimeException( "Failed to join");
	}
	
	private static String join( String sql, String[] parentSqlParts, 
                String left, String token, String parentQualifier, 
                        String parentTableName, boolean isManyToOne)
	{
		int iTableNameEnd = token.indexOf( " ");
		
		String tableName = token.substring( 0, iTableNameEnd);
		
		// The table name must equal the parent table name exactly. The second word of the piece is
		// the child's alias for that table.
		if( tableName.equals( parentTableName))
		{
			String joinParentSqlQualifier = 
                                token.substring( iTableNameEnd + 1, 
                                        token.indexOf( " ", iTableNameEnd + 1));
			
			//replace nearest previous 'inner' with 'outer'
			sql = replaceInner( sql, token, isManyToOne);
			
			String parentFrom = parentSqlParts[ FROM];
			
			int iParentTableNameStart = getParentTableNameStart( parentFrom, 
                                                                                        parentTableName);
			
			// Null lets the caller try the next piece, or fail when no piece remains.
			if(iParentTableNameStart == -1)
			{
				return null;
			}
			
			int iParentTableNameEnd = 
                                iParentTableNameStart + parentTableName.length();
			
			String parentSqlQualifier = 
				parentFrom.substring( iParentTableNameEnd + 1, 
                                        parentFrom.indexOf( " ", iParentTableNameEnd + 1));
			
			// Replaces every occurrence of the child's alias text in the merged SQL, so child
			// references to the parent table now use the parent's alias.
			return sql.replace( joinParentSqlQualifier, 
                                parentSqlQualifier);
		}
		
		return null;
	}

	/**
	 * Returns 0 when the FROM starts with the table, the index just past the blank when the table
	 * appears between blanks elsewhere, and -1 otherwise. The blanks keep P from matching inside
	 * P_X.
	 */
	private static int getParentTableNameStart( String parentFrom, 
                String parentTableName)
	{
		if(parentFrom.startsWith( parentTableName + " "))
		{
			return 0;
		}
		int iParentTableNameStart = 
			parentFrom.indexOf( " " + parentTableName + " ");
		
		return iParentTableNameStart != -1 ? iParentTableNameStart + 1 : -1;
	}

	private static String replaceInner( String sql, String token, 
                boolean isLeft)
	{
		// Searches backwards from the first occurrence of the piece for the text 'inner'. isLeft
		// true writes 'left' and false writes 'right'; SQL with no earlier 'inner' is returned
		// unchanged.
		int iInner = sql.lastIndexOf( "inner", sql.indexOf( token));
		
		return iInner != -1 ? sql.substring( 0, iInner) + (isLeft ? "left" : "right") + 
                        sql.substring( iInner + "inner".length()) : sql;
	}
	
	private static EntityType<?> getEntityType( String tableAlias, 
                String sql, String persistenceUnitName)
	{
		// The alias must appear between blanks. The word just before its first such occurrence is
		// taken as the table name, so ' B b_ ' yields B, which MetamodelHelper maps to an entity
		// type in the persistence unit.
		int iEnd = sql.indexOf( " " + tableAlias + " ");
		
		int iStart = sql.lastIndexOf( " ", iEnd - 1) + 1;
		
		return MetamodelHelper.getEntityTypeByTableName( sql.substring( iStart, iEnd),
                        persistenceUnitName).type;
	}
	
	/**
	 * Merges the parent SQL parts and the child SQL parts into one SQL.
	 * @param parentSqlDetails
	 * @param parentSqlParts
	 * @param sqlParts
	 * @param iType
	 * @param parentTableName 
	 * @param tableName 
	 * @param idColName 
	 * @return the merged sql
	 */
	private static String merge( SQLToJSONBuilder.SQLDetails parentSqlDetails, 
                String[] parentSqlParts, String[] sqlParts, int iType, 
                        String parentTableName, String tableName, 
                                String idColName)
	{
		// Parent columns come before child columns, which is the order nTypeCols records.
		StringBuilder sql = new StringBuilder( "select ")
			.append( parentSqlParts[ SELECT])
				.append(", ").append( sqlParts[ SELECT]).append( " from ");
		
		String parentChildJoin = 
                IS_ADVANCED_JOIN ? composeParentChildJoin( sqlParts, 
                        parentTableName, tableName, idColName) : null;
		
		if( parentChildJoin != null)
		{
			//FROM (parent) LEFT JOIN (child) on joinCond WHERE parent conditions
			parentSqlDetails.isAdvancedJoin = true;
			
			// Only the parent WHERE stays in the outer query here; appendWhereClause has already
			// folded the child's WHERE into the join condition.
			sql.append( "(").append( parentSqlParts[ FROM]).append( ")")
							.append( parentChildJoin);
			
			if( parentSqlParts[ WHERE] != null)
			{
				sql.append( " where ").append( parentSqlParts[ WHERE]);
			}
		}
		else
		{
			// The plain form starts with the whole child FROM, which contains the parent table. It
			// then adds the parent's joins, with the parent table itself cut out by trimFirstJoin.
			sql.append( sqlParts[ FROM])
							.append( trimFirstJoin( parentSqlParts[ FROM], 
                                                                                                        parentTableName)).append( " where ");
			
			// Each WHERE is parenthesized so that an OR inside one cannot bind with the other's
			// conditions.
			if( parentSqlParts[ WHERE] != null)
			{
				sql.append( "(").append( parentSqlParts[ WHERE]).append( ")");
			}
			
			if( sqlParts[ WHERE] != null)
			{
				if(parentSqlParts[ WHERE] != null)
				{
					sql.append( " and ");
				}
				
				sql.append( "(").append( sqlParts[ WHERE]).append( ")");
			}
		}
		
		// Parent grouping and ordering keys come first, and child keys follow after a comma.
		if( parentSqlParts[ GROUP] != null)
		{
			sql.append( " group by ").append( parentSqlParts[ GROUP]);
			
			if( sqlParts[ GROUP] != null)
			{
				sql.append( ", ").append( sqlParts[ GROUP]);
			}		
		}
		else if( sqlParts[ GROUP] != null)
		{
			sql.append( " group by ").append( sqlParts[ GROUP]);
		}
		
		if( parentSqlParts[ ORDER] != null)
		{
			sql.append( " order by ").append( parentSqlParts[ ORDER]);
			
			if( sqlParts[ ORDER] != null)
			{
				sql.append( ", ").append( sqlParts[ ORDER]);
			}
		}
		else if( sqlParts[ ORDER] != null)
		{
			sql.append( " order by ").append( sqlParts[ ORDER]);
		}
		
		return sql.toString();
	}
	
	/**
	 * Composes a left join of the child FROM section without the parent
	 * table, on the condition that joined the parent table.
	 * @param sqlParts
	 * @param parentTableName
	 * @param tableName
	 * @param idColName 
	 * @return the join clause, or null if it can't be composed
	 */
	private static String composeParentChildJoin( final String[] sqlParts, 
                String parentTableName, String tableName, String idColName)
	{
		String from = sqlParts[ FROM];
		
		int iStartOfParentJoin = getIStartOfJoin( from, parentTableName);
		
		// Null when the parent table is not a joined table in the child FROM, for example when it
		// is the leading table.
		if( iStartOfParentJoin == -1)
		{
			return  null;
		}
		
		// The clause start includes the join type word, and for joins such as 'left outer join'
		// also the word before it.
		int iStartOfParentJoinClause = ( iStartOfParentJoin == 0 ? iStartOfParentJoin :
			getIStartOfJoinClause( from, iStartOfParentJoin));
		
		int iEndOfParentJoinClause = getIEndOfJoinClause( from, iStartOfParentJoin);
		
		// Alias of the first text match of the parent table name. It is used later to find joins
		// that still need the parent table.
		String parentTableSqlName = getTableSqlName( from, parentTableName, 0);
		
		int iStart = 0;
		String tableSqlName;
		String joinCond;
		
		// Tries successive matches of the child table name until its alias appears in the parent
		// join's ON text, returning null when matches run out. iStart grows by one character per
		// try, so the same match may be read again before the search moves past it.
		for( ;;)
		{
			tableSqlName = getTableSqlName( from, tableName, iStart++);
			
			//Failed to compose parent-child join
			if( tableSqlName == null)
			{
				return null;
			}
			
			joinCond = getJoinCond( from, iStartOfParentJoinClause, 
                                                iEndOfParentJoinClause);
			
			if( joinCond.contains( tableSqlName))
			{
				break;
			}
		}
			
		// End of the second word of the child FROM, which covers the leading table and its alias.
		int iEndOfTableSqlName = from.indexOf( " ", from.indexOf( " ") + 1);
			
		// For 'C c_ inner join P p_ on X left join D d_ on Y', this builds ' left join (C c_ left
		// join D d_ on Y) on X'. That is, the leading table, the joins before and after the parent
		// join in parentheses, then the parent join's ON text.
		String result = 
			new StringBuilder( " left join (")
						//childTable
						.append( from.substring( 0, iEndOfTableSqlName))
						//(join)
						.append( from.substring( iEndOfTableSqlName, 
									iStartOfParentJoinClause))
						//join
						.append( ( iEndOfParentJoinClause != -1 ? 
									from.substring( iEndOfParentJoinClause) : "") + ")")
						//on - joinCond
						.append( joinCond).toString();
		
		//fail if any join in 'result' still refers to the parent table
		result = processOrphanJoins( result, parentTableSqlName, 0);
		
		// processOrphanJoins returns null when some join clause still names the parent alias;
		// merge then falls back to the plain form.
		if( result == null)
		{
			return null;
		}
		
		return appendWhereClause( from, tableName, idColName, sqlParts[ WHERE], 
                                                new StringBuilder( result));
	}

	
	/**
	 * Checks the join clauses starting at iJoin for usages of the given
	 * table.
	 * @param from
	 * @param tableSqlName
	 * @param iJoin
	 * @return from, or null if a join clause uses the table
	 */
	private static String processOrphanJoins( String from, 
                        String tableSqlName, int iJoin)
	{
		// With no parent alias there is nothing to check, and the text is returned as given.
		if( tableSqlName == null)
		{
			return from;
		}
		
		// Each ' join ' is visited once. A clause runs from its type word to the blank before the
		// next join's type word; the last clause runs to the end of the text.
		while( ( iJoin = from.indexOf( " join ", iJoin)) != -1)
		{
			int iStartOfJoinClause = 
				getIStartOfJoinClause( from, iJoin);
			
			int iEndOfJoinClause = 
				getIEndOfJoinClause( from, iJoin);

			String joinClause = 
				from.substring( iStartOfJoinClause, iEndOfJoinClause);
			
			// Only a reference preceded by a blank, as in ' on p_.ID=...', is matched.
			if( joinClause.contains( " " + tableSqlName + "."))
			{
				return null;
			}
			iJoin++;
		}
		
		return from;
	}
	
	
	private static String getOtherTableSqlName( 
                        String joinClause, String tableSqlName)
	{
		int iDot = 0;
		String s;	
		
		for (int i = 0; i < 2; i++)
		{
			iDot = joinClause.indexOf( ".", iDot);

			s = joinClause.substring( 
                                                        joinClause.lastIndexOf( 
                                                                        i == 0 ? " " : "=", iDot) + 1, iDot++);
			
			if( !s.equals( tableSqlName))
			{
				return s;
			}
		}
		
		return null;
	}

	

	/**
	 * Extends the ON condition with ' and (q.ID is null or (where))', where q is the alias after
	 * the first match of the table name and the inner part is 1 = 1 without a child WHERE. With
	 * qualifier c_, idColName ID and where c_.X=1, it appends ' and (c_.ID is null or (c_.X=1))'.
	 */
	private static String appendWhereClause( String from, 
                String tableName, String idColName, String where, 
                        StringBuilder b)
	{
		int iTableNameStart = from.indexOf( tableName);
		
		int iTableNameEnd = iTableNameStart + tableName.length();
		
		String sqlQualifier = 
                from.substring( iTableNameEnd + 1, from.indexOf( " ", iTableNameEnd + 1));
	
		b.append( " and (").append( sqlQualifier).append( ".")
										.append( idColName).append( " is null or ");
		
		b.append( "(").append( where != null ? where : "1 = 1").append( "))");

		return b.toString();
	}

	
	private static int getIStartOfJoin( String from, String tableName)
	{
		return from.indexOf( " join " + tableName + " ");
	}
	
	/**
	 * Returns the word after the first 'TABLE ' found at or after iStart, or null. For 'A a_ left
	 * join B b_ on' and table B, the result is b_.
	 */
	private static String getTableSqlName( String from, String tableName, 
                                                                        int iStart)
	{
		int iStartOfTable = from.indexOf( tableName + " ", iStart);
		
		if( iStartOfTable == -1)
		{
			return null;
		}
		
		int iStartOfTableSqlName = iStartOfTable + ( tableName + " ").length();
		
		return from.substring( iStartOfTableSqlName, 
                from.indexOf( " ", iStartOfTableSqlName));
	}

	/**
	 * Steps back from the blank before 'join' to the blank before the join type word. If the text
	 * before that still ends in left, right or full, as in 'left outer join', it steps back one
	 * more word. A clause at the very start yields 0 or -1.
	 */
	private static int getIStartOfJoinClause( String from, int iJoin)
	{
		int iStartOfJoinClause = from.lastIndexOf( " ", iJoin - 1);
		
		if( iStartOfJoinClause > 0)
		{	
			String s = from.substring( 0, iStartOfJoinClause);
						
			if( s.endsWith( " left") || s.endsWith( " right") || s.endsWith( " full"))
			{
				iStartOfJoinClause = from.lastIndexOf( " ", iStartOfJoinClause - 1);
			}
		}
		
		return iStartOfJoinClause;
	}

	/**
	 * Ends at the blank before the next join's type word, for example before 'left' in '... on Y
	 * left join D ...', or at the text length for the last join.
	 */
	private static int getIEndOfJoinClause( String from, int iStartOfJoin)
	{
		int iEndOfParentJoinClause = 
				from.indexOf( " join ", iStartOfJoin + " join ".length());
		
		if( iEndOfParentJoinClause != -1)
		{
			iEndOfParentJoinClause = 
				from.lastIndexOf( " ", iEndOfParentJoinClause - 1);
		}
		
		return iEndOfParentJoinClause != -1 ? 
                        iEndOfParentJoinClause : from.length();
	}
	
	private static String getJoinCond( String from, int iStartOfJoinClause, 
                                                                        int iEndOfJoinClause)
	{
		// The condition runs from the first ' on ' after the clause start, leading blank included,
		// to the clause end.
		return from.substring( from.indexOf( " on ", 
                        iStartOfJoinClause), iEndOfJoinClause);
	}
	
	private static String trimFirstJoin( String parentFrom, 
                                                                String parentTableName)
	{
		int iJoin = parentFrom.indexOf( " join ");
		
		// A parent FROM that has no join adds nothing to the merged FROM.
		if( iJoin == -1)
		{
			return "";
		}
		
		int iParentTableStart = getParentTableNameStart( 
                                                parentFrom, parentTableName);
		
		int iFirstTableEnd = parentFrom.lastIndexOf( " ", iJoin - 1);

		// When the parent table leads, only its name and alias are dropped, keeping ' left join X
		// x_ on ...'.
		if(iParentTableStart == 0)
		{
			return parentFrom.substring( iFirstTableEnd);
		}
		
		// Otherwise the parent table and the leading table trade places: 'F f_ left join P p_ on
		// c' becomes ' right join F f_ on c'. The direction is mirrored because F now stands on
		// the right side of the join.
		String firstTable = parentFrom.substring( 0, iFirstTableEnd);
		
		int iParentTableEnd = parentFrom.indexOf( " on ", iJoin);
		
		String parentTable = parentFrom.substring( iParentTableStart, 
                        iParentTableEnd);
		
		parentFrom = parentFrom.replace( parentTable, firstTable).substring( 
                                        iFirstTableEnd + 1);
		
		if( parentFrom.startsWith( "left "))
		{
			parentFrom = "right " + parentFrom.substring( "left ".length());
		}
		else if( parentFrom.startsWith( "right "))
		{
			parentFrom = "left " + parentFrom.substring( "right ".length());
		}
		
		return " " + parentFrom;
	}

	private static String renameTables( String sql, int iType)
	{
		for( String tableAlias : getTableAliases( sql))
		{
			// With iType 2, 'b_ ' becomes 'b_2_ ' and 'b_.' becomes 'b_2_.' everywhere in the SQL.
			sql = sql.replace( tableAlias + " ", tableAlias + iType + "_ ")
                                        .replace( tableAlias + ".", tableAlias + iType + "_.");
		}
		
		return sql;
	}
	
	private static String[] getTableAliases( String sql)
	{
		// The FROM body lies between the first ' from ' and the following ' where '. For 'A a_
		// left join B b_ on a_.B_ID=b_.B_ID', each word ending with '_' before a blank gives a_
		// and b_. The array stays null when no such word exists.
		String fromBody = sql.split( " from ")[ 1].split( " where ")[0];
		
		int iStart; 
		
		int iEnd = -1;
		
		String[] tableAliases = null;
		
		while( ( iEnd = fromBody.indexOf( "_ ", iEnd + 1)) != -1)
		{
			iStart = fromBody.lastIndexOf( " ", iEnd - 1);
			
			tableAliases = ArrayUtil.appendElement( String.class, tableAliases,
                                                fromBody.substring( iStart + 1, iEnd + 1));
		}
		
		if( SQLToJSONBuilder.IS_LOG)
		{
			MessageController.log( FQCN, 1001L, "  TABLE ALIASES: " + Arrays.toString( 
                    tableAliases), 10);
		}

		return tableAliases;
	}

	private static String[] getSqlParts( String sql)
	{
		String[] sqlParts = new String[ 5];
		
		String[] split = sql.split( " from ");
		
		// 'select a_.X from A a_ where a_.Y=1 order by a_.X' gives SELECT 'a_.X', FROM 'A a_',
		// WHERE 'a_.Y=1', GROUP null and ORDER 'a_.X'. Removing 'select distinct ' also drops
		// DISTINCT from the part.
		sqlParts[ SELECT] = split[ 0].replace( "select distinct ", "").replace( 
                                        "select ", "");
		
		split = split[ 1].split( " where ");
		
		sqlParts[ FROM] = split[ 0];
		
		boolean hasWhere = ( split.length == 2 ? true : false);
		
		// Without a WHERE, the GROUP BY and ORDER BY search runs on the FROM text, and the FROM
		// part is later cut before those clauses.
		String useSplit = hasWhere ? split[ 1] : split[ 0];
		
		int iGroupBy = useSplit.indexOf( " group by ");
		
		int iOrderBy = useSplit.indexOf( " order by ");
		
		boolean isGroupByFirst;
		
		// Splits at whichever of ' group by ' and ' order by ' comes first, then splits the
		// remainder at the other, so both clause orders are accepted.
		split = (isGroupByFirst = ( iGroupBy != -1 && ( iOrderBy == -1 || iGroupBy < iOrderBy))) ? 
                        (split = useSplit.split( " group by ")) : 
                                useSplit.split( " order by ");
		
		if( hasWhere)
		{
			sqlParts[ WHERE] = split[ 0];
		}
		else
		{
			sqlParts[ FROM] = split[ 0];
		}
		
		if( split.length == 2)
		{
			if( isGroupByFirst)
			{
				split = split[ 1].split( " order by ");
				
				sqlParts[ GROUP] = split[ 0];
				
				if( split.length == 2)
				{
					sqlParts[ ORDER] = split[ 1];
				}
			}
			else
			{
				split = split[ 1].split( " group by ");
				
				sqlParts[ ORDER] = split[ 0];
				
				if( split.length == 2)
				{
					sqlParts[ GROUP] = split[ 1];
				}
			}
		}
		
		return sqlParts;
	}
	
}
