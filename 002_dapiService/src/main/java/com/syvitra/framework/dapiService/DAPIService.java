package com.syvitra.framework.dapiService;

import java.io.Serializable;
import java.util.List;

/**
 * The interface <code>DAPIService</code> defines the
 * methods to resolve the DAPI Names to DAPI SPs.
 */
public interface DAPIService {

	/**
	 * The method is used to build the DAPI object for the specified DAPI name.
	 * 
	 * @param apiName
	 * 		the DAPI name.
	 * @return
	 * 		the DAPI object.
	 */
	public abstract IDAPI build(String apiName);
	
	/**
	 * Executes the specified API with Parameters and Security Token.
	 * The API can accept only those API that return Resultset
	 * 
	 * @param dapi
	 * 		the DAPI object.
	 * @param args
	 * 		the IN OUT arguments.
	 * @param securityToken
	 * 		the Security Token.
	 * @return
	 * 		the <code>IResultSet</code> object.
	 */
	public abstract IResultSet resultSet(IDAPI dapi, Object[][] args, String securityToken);
	
	/**
	 * Executes the specified API with Parameters and Security Token and
	 * Returns output parameter value.
	 * 
	 * @param dapi
	 * 		the DAPI object.
	 * @param args
	 * 		the IN OUT arguments.
	 * @param securityToken
	 * 		the Security Token.
	 * @return
	 * 		the result object.
	 */
	public abstract String execute(IDAPI dapi, Object[][] args, String securityToken);

	/**
	 * The interface <code>IDAPI</code> is used to define instance of 
	 * an DAPI to be executed.
	 */
	public interface IDAPI extends Serializable { }
	
	/**
	 * The interface <code>IResultSet</code> is used to access the ResultSet returned
	 * by the called API.
	 */
	public interface IResultSet {
		
		/**
		 * Returns the list of results.
		 * 
		 * @return
		 * 			the list of results.
		 */
		public abstract List<IResult> get();
		
		/**
		 * Returns the value for the specified response parameter (INTEGER type)
		 * 
		 * @param rsAdapter
		 * 		the name of the response parameter.
		 * @return
		 * 		the value of the specified response parameter.
		 */
		public abstract Integer getIAttr(String rsAdapter);
	}
	
	/**
	 * The interface <code>IResult</code> is used to access the row information 
	 * of Result (row information).
	 */
	public interface IResult {
		
		/**
		 * Returns the value for the specified index.
		 * 
		 * @param rsIndex
		 * 			the index.
		 * @return
		 * 		the value with respect to specified index.
		 */
		public abstract Object getValue(int rsIndex);
	}
}
