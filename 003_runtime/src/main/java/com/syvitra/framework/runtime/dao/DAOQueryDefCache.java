/*
 * Caches QueryDef objects by the attributes they filter on, so a query built for the same
 * attribute combination is reused. Each REGION constant owns four sorted CacheEntry arrays, one
 * per attribute count from 1 to 4, searched by binary search and extended by sorted insertion on a
 * miss. Because the arrays live on the enum constants, all instances share them, and access is
 * synchronized on the region's array.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.util.Arrays;

import javax.persistence.metamodel.Attribute;

public final class DAOQueryDefCache<E extends IEntity>
{
   private final Class<E> entityJavaType;

   public static enum REGION
   {
      VIA, // queries with via 
      VIA_RETURN, // queries with via and return
      RETURN, // queries only with return
      LINKED, // queries with linked attr
      DEFAULT; // queries without via and return

      /**
       * Indexed by attrs.length - 1, so lookups need 1 to 4 attributes; any other count indexes
       * outside this array.
       */
      private CacheEntry[][] cache = new CacheEntry[][] { new CacheEntry[0], new CacheEntry[0], new CacheEntry[0], new CacheEntry[0] };

      private CacheEntry[][] getCache()
      {
         return cache;
      }

   }

   public DAOQueryDefCache(Class<E> entityJavaType)
   {
      this.entityJavaType = entityJavaType;
   }

   public synchronized QueryDef getQueryDef(REGION region, Attribute<?, ?>... attrs)
   {
      CacheEntry[][] cache = region.getCache();
      synchronized (cache)
      {

      int iCache = attrs.length - 1;
      // binarySearch returns -(insertionPoint + 1) on a miss, so -3 means the entry belongs at
      // index 2.
      int iCacheEntry = Arrays.binarySearch(cache[iCache], attrs);
      return iCacheEntry > -1 ? cache[iCache][iCacheEntry].queryDef : null;
      }
   }
   
   public synchronized QueryDef getQueryDef(REGION region, GETRequest request, Attribute<?, ?>... attrs)
   {
      CacheEntry[][] cache = region.getCache();
      synchronized (cache)
      {

      int iCache = attrs.length - 1;
      int iCacheEntry = Arrays.binarySearch(cache[iCache], attrs);
      QueryDef queryDef = iCacheEntry > -1 ? cache[iCache][iCacheEntry].queryDef : null;
      
      // On a miss the request's query definition is built once and inserted at the recovered
      // insertion point, keeping the array sorted for later searches.
      if (queryDef == null)
      {
         queryDef = QueryDef.createQueryDef(request, null, false);
         cache[iCache] = ArrayUtil.insertElement(CacheEntry.class, cache[iCache], new CacheEntry(queryDef, attrs), -(iCacheEntry + 1));
      }
      
      return queryDef;
      }
   }

   /**
    * Lookup in the DEFAULT region; on a miss it builds a GETRequest with one positional parameter
    * per attribute, numbered from 1 in the given order.
    */
   public synchronized QueryDef ensureQueryDef(Attribute<?, ?>... attrs)
   {
      CacheEntry[][] cache = REGION.DEFAULT.getCache();
      synchronized (cache)
      {
      
      int iCache = attrs.length - 1;
      int iCacheEntry = Arrays.binarySearch(cache[iCache], attrs);
      QueryDef queryDef = iCacheEntry > -1 ? cache[iCache][iCacheEntry].queryDef : null;
      
      if (queryDef == null)
      {
         Criteria criteria = new GETRequest(entityJavaType);
         int n = attrs.length;
         for (int i = 0;  i < n; i++)
         {
            criteria = criteria.andParam(attrs[i], i + 1);         
         }
         queryDef = QueryDef.createQueryDef((GETRequest)criteria, null, false);
         cache[iCache] = ArrayUtil.insertElement(CacheEntry.class, cache[iCache], new CacheEntry(queryDef, attrs), -(iCacheEntry + 1));
      }         
      
      return queryDef;
      }
   }

   private static class CacheEntry implements Comparable<Attribute<?, ?>[]>
   {
      protected final Attribute<?, ?>[] attrs;

      protected final QueryDef queryDef;

      public CacheEntry(QueryDef queryDef, Attribute<?, ?>... attrs)
      {
         this.attrs = attrs;
         this.queryDef = queryDef;
      }

      /**
       * Orders entries by their attributes' hash codes, element by element over the searched
       * array's length; entries whose hash codes all match count as equal.
       */
      @Override
      public int compareTo(Attribute<?, ?>[] o)
      {
         int n = o.length;
         for (int i = 0; i < n; i++)
         {
            if (attrs[i].hashCode() < o[i].hashCode())
            {
               return -1;
            }
            else if (attrs[i].hashCode() > o[i].hashCode())
            {
               return 1;
            }
         }
         return 0;
      }

   }
}
