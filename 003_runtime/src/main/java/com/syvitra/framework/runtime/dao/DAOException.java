/*
 * Unchecked exception for data access failures, with an optional message and cause, so callers
 * need not declare it.
 */
package com.syvitra.framework.runtime.dao;

public class DAOException extends RuntimeException
{
   static final long serialVersionUID = 1L; // Do not change!!!

   public DAOException()
   {
      super();
   }

   public DAOException(String message)
   {
      super(message);
   }

   public DAOException(String string, Throwable e)
   {
      super(string, e);
   }

   public DAOException(Throwable e)
   {
      super(e);
   }

}
