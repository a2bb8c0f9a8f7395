/*
 * Vendors that IApiClient.callSOAP accepts as the target of a SOAP call.
 */
package com.syvitra.framework.service.shared.apiclient;

public enum ApiVendor {

  TransUnion,
  XIgnite,
  Slice;

}
