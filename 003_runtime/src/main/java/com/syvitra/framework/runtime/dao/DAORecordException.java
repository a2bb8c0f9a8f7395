/*
 * Unchecked exception with the four standard message and cause constructors, so it can be thrown
 * without being declared.
 */
package com.syvitra.framework.runtime.dao;

public class DAORecordException extends RuntimeException
{
   static final long serialVersionUID = 1L; // Do not change!!!

   public DAORecordException()
   {
      super();
   }

   public DAORecordException(String message)
   {
      super(message);
   }

   public DAORecordException(String string, Throwable e)
   {
      super(string, e);
   }

   public DAORecordException(Throwable e)
   {
      super(e);
   }

}
