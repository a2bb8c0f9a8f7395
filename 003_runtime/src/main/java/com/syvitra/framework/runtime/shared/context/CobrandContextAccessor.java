/*
 * Holds process-wide cobrand values in static fields shared by every caller in the JVM: a map from
 * string keys to lists of long ids, a flag for multiple metadata loading, and a cobrand id, each
 * read and written through plain static getters and setters with no copying or checks.
 */
package com.syvitra.framework.runtime.shared.context;

import java.util.List;
import java.util.Map;

/**
 * Static accessor for cobrand context.
 */
public class CobrandContextAccessor{

	/**
	 * Stays null until setConext is called, so readers must handle null.
	 */
	public static  Map<String, List<Long>> conext = null;
	
	public static boolean isMultipleMetaDataLoadingRequired = false;
	
		
    public static Map<String, List<Long>> getConext (){
    	return conext;
    }
	
	public static void setConext(Map<String, List<Long>> conext) {
		CobrandContextAccessor.conext = conext;
	}
	
	public static boolean isMultipleMetaDataLoadingRequired() {
		return isMultipleMetaDataLoadingRequired;
	}

	public static void setMultipleMetaDataLoadingRequired(
			boolean isMultipleMetaDataLoadingRequired) {
		CobrandContextAccessor.isMultipleMetaDataLoadingRequired = isMultipleMetaDataLoadingRequired;
	}

	public static Long cobrandId=null;

	public static Long getCobrandId() {
		return cobrandId;
	}

	public static void setCobrandId(Long cobrandId) {
		CobrandContextAccessor.cobrandId = cobrandId; 
	}
		
	
}
