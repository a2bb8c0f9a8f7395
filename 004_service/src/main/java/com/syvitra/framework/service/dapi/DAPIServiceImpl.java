/*
 * Adapts the DAPIService interface to DAPI. build parses query text into a DAPI, and execute runs
 * it through Processor.process and returns the output as a string. resultSet wraps the row list
 * from SQLToJSONProcessor together with the DAPI's attribute index map. Both execute and resultSet
 * cast the IDAPI they get to DAPI, so it must be one.
 */
package com.syvitra.framework.service.dapi;

import com.syvitra.framework.dapiService.DAPIService;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.sqltojson.SQLToJSONProcessor;

import java.util.List;
import java.util.Map;

public class DAPIServiceImpl implements DAPIService {

  public IDAPI build (String query) {
    return DAPI.getDapi(query, true);
  }
  
  public String execute(IDAPI dapi, Object[][] params, String json) {
    return (String) Processor.process((DAPI) dapi, null, null, null, params, null, false, false, false, true, false, true, true, 0, false); 
  }
  
  public IResultSet resultSet(DAPIService.IDAPI dapi, Object[][] params, String json) {
    return new ResultSet(((DAPI) dapi).getIAttrMap(), (List) SQLToJSONProcessor.getResultList((DAPI) dapi, null, params, true, false)); 
  }

  /**
   * An inner class with a private constructor, so only code in this class, such as resultSet,
   * creates instances.
   */
  public class ResultSet implements IResultSet {
    private final Map<String, Integer> iAttrsByName;
    private final List<IResult> results;
    private ResultSet(Map<String, Integer> iAttrsByName, List<IResult> results) {
      this.iAttrsByName = iAttrsByName;
      this.results = results;
    }
    public Integer getIAttr(String attrName) {
      return iAttrsByName.get(attrName);
    }
    public List<IResult> get() {
      return results;
    }
  }
                           
}
