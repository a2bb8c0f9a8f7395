/*
 * Three sort-order choices, with NONE standing for no ordering.
 */
package com.syvitra.framework.service.shared;

public enum Order {

  ASCENDING,
  DESCENDING,
  NONE;

}
