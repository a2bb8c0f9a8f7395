/*
 * Runs bound MongoDB aggregations and updates. getResult picks a database, first through the
 * per-cobrand maps and otherwise through the persistence unit registered by init and opened lazily
 * by getMongoDB. It then runs either getResultJSON, which builds a $match and $project pipeline
 * and collects the documents into a JSONArray, or update, which applies binding.update with
 * updateMany. Both paths substitute the $memId and $cobrandId placeholders from the context before
 * parsing.
 */
package com.syvitra.framework.service.nosql.mongoDB;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.UpdateResult;
import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.service.nosql.NoSQLBinding;
import com.syvitra.framework.service.process.Processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSON;
import net.sf.json.JSONArray;

import org.bson.Document;

public final class MongoExecutor
{
	public static final String  MONGODB ="MONGODB";
	 public static final String  MONGODB_CACHE ="MONGODB_CACHE";
	 
	 /**
	  * Last link of the cobrand lookup chain: cobrandIdDbTypeMap gives a type key, dbTypeDbNameMap
	  * gives a database name, and this map gives the open database.
	  */
	 public static Map<String,MongoDatabase> dbNameDbConnectionMap = new HashMap<String, MongoDatabase>();
	 /**
	  * Same chain as above, but ending in a DB handle that getGridMongoConnectionByCobrandId
	  * returns.
	  */
	 public static  Map<String,DB> gridDBDbConnectionMap = new HashMap<String, DB>();
	 public static Map<Long,String>  cobrandIdDbTypeMap = new HashMap<Long, String>();
	 public static Map<String,Set<Long>>  dbTypeCobrandIdMap = new HashMap<String, Set<Long>>();
	 public static Map<String,String>  dbTypeDbNameMap = new HashMap<String, String>();
	 
	 /**
	  * Turns on logging of the aggregation pipeline stages.
	  */
	 public static boolean IS_LOG;
    private static Map<String, MongoRef> mongoRefMap = new HashMap(); /* Mapping persistence unit name onto the corresponding mongo reference. */
    private static Map<String, MongoDatabase> persistenceUnitDbMap = new HashMap<String, MongoDatabase>(); /* Databases opened per persistence unit name. */
    private static final String FQCN= MongoExecutor.class.getName();
    
    /**
     * Synchronized with getMongoDB, so a unit is not redefined while it is being opened. Each row
     * is name, host, optional database name, then optional user and password. Rows shorter than 2
     * or longer than 5 elements throw.
     */
    public static synchronized void init(String[][] map)
    {
        for (String[] entry : map)
        {
            if (entry.length < 2 || entry.length > 5)
                throw new RuntimeException("Wrong mongo config " + Arrays.toString(entry));
            
            // Removing the cached database makes the next getMongoDB call connect with the new
            // reference.
            persistenceUnitDbMap.remove(entry[0]); /* A redefined unit connects anew. */
            if (entry.length == 3) /* The name, host and database name are specified. */
                mongoRefMap.put(entry[0], new MongoRef(entry[0], entry[1], entry[2]));
            if (entry.length == 5) /* The name, host, database name, uname and password are specified. */
                mongoRefMap.put(entry[0], new MongoRef(entry[0], entry[1], entry[2], entry[3], entry[4]));
            // Example: {"main","db1:27017"} is extended to {"main","db1:27017","main"}, naming
            // database "main". This check follows the length-3 check, so the extended row is
            // registered once.
            if (entry.length == 2) /* If only the name and host are specified, the name is also used as the database name. */
            {
                entry = ArrayUtil.appendElement(String.class, entry, entry[0]);
                mongoRefMap.put(entry[0], new MongoRef(entry[0], entry[1], entry.length > 2 ? entry[2] : entry[0]));
            }
            // A four-element row is extended to five only after the length-5 check has run. Its
            // user and password at positions 2 and 3 are used, with the name as database.
            if (entry.length == 4) /* If the name, host, uname and password are specified, the name is also used as the database name. */
            {
                entry = ArrayUtil.appendElement(String.class, entry, entry[0]);
                mongoRefMap.put(entry[0], new MongoRef(entry[0], entry[1], entry[0], entry[2], entry[3]));
            }
        }
    }

    public static Object getResult(NoSQLBinding binding, String persistenceUnitName , Map<String, List<String>> externalParams)
    {
    	MongoDetails mongoDetails = null;
    	 
        try
        {
        	long t = System.currentTimeMillis();
        	String key = "cobrandId";
        	// The cobrand id is read as text and parsed. A missing value becomes "null", so
        	// parseLong fails and surfaces as the wrapped RuntimeException below.
        	String cobId = ContextAccessorUtil.getContextAccessor().getValue(key)+"";
        	 MongoDatabase mongoDB = getMongoConnectionByCobrandId(Long.parseLong(cobId));
        	// When there is no cobrand-specific database, the persistence unit's cached connection
        	// is used.
        	if(mongoDB==null) {
        		mongoDB = getMongoDB(persistenceUnitName);
        	}

            if (Processor.IS_LOG && Processor.IS_LOG_TIME)
                MessageController.log(FQCN, 1000L, "Connect time = " + (System.currentTimeMillis() - t), 10);
            
            // A binding with an update builder is written with updateMany and returns the
            // UpdateResult. Otherwise the aggregation result is returned.
            return binding.update == null ? getResultJSON(binding, mongoDB, externalParams) : update(binding, new MongoDetails(null, null, mongoDB), externalParams);
        }
        catch (Throwable e)
        {
            // Every failure, checked or not, reaches the caller as a RuntimeException wrapping the
            // cause.
            throw new RuntimeException(e);
        }
        finally
        {
            if (mongoDetails != null)
                mongoDetails.mongoClient.close();
        }
    }

    private static JSON getResultJSON(NoSQLBinding binding, MongoDatabase mongoDB, Map<String, List<String>> externalParams)
    {
    	long t = System.currentTimeMillis();
    	
    	 // The $match wrapper is inserted into the binding's own builder. The startsWith check
    	 // stops a repeated call from wrapping it twice.
    	 StringBuilder crString = (binding.criteria == null || binding.criteria.length() == 0 ? null :
             binding.criteria.toString().startsWith("{\"$match\":") 
             ? binding.criteria :
                 binding.criteria.insert(0, "{\"$match\":").append("}"))
                 ;
          
        // Placeholders are substituted in a copy, so binding.criteria keeps "$memId" and
        // "$cobrandId" for a later call under another context.
        StringBuilder criteriaString = crString == null ? null : new StringBuilder(crString);
        
        if (criteriaString != null)
            setDefaultParams(criteriaString);
        Document criteria = criteriaString == null || criteriaString.length() == 0 ? null : Document.parse(criteriaString.toString().startsWith("{\"$match\":") 
                ? criteriaString.toString() : criteriaString.insert(0, "{\"$match\":").append("}").toString());
        
        // Like the criteria, binding.projection is wrapped in "$project" in place, once, and then
        // parsed.
        Document projection  = (binding.projection == null) ? null : Document.parse(binding.projection.toString().startsWith("{\"$project\":") 
            ? binding.projection.toString() : binding.projection.insert(0, "{\"$project\":").append("}").toString());
       
        MongoCollection<Document> collection = mongoDB.getCollection(binding.collectionName);
        if (collection == null)
            throw new RuntimeException("Collection [" + binding.collectionName + "] not found in " + mongoDB);
        
        
        // The pipeline is the $match stage, when present, followed by the $project stage. With
        // neither, the aggregation has no stages.
        List<Document>  query= new ArrayList<Document>();
        if (IS_LOG) MessageController.log(FQCN, 1001L, "AGGREGATION", 10);
        if (criteria != null)
        {
            if (IS_LOG) MessageController.log(FQCN, 1001L, "  " + criteria, 10);
            query.add(criteria); // TODO Build externalParams into criteria. Use BSONObject.append(key, val) instead of where?
        }
        if (projection != null)
        {
            if (IS_LOG) MessageController.log(FQCN, 1001L, "  " + projection, 10);
            query.add(projection); // TODO Build externalParams into projection. Use BSONObject.append(key, val) instead of where?
        }
         // The aggregation is lazy; the query is sent when the cursor below is opened.
         AggregateIterable<Document>  result = collection.aggregate(query);
      
        JSONArray json =  new JSONArray();

        
        // Each result Document is added to the JSONArray as it streams from the cursor.
        MongoCursor cursor=  result.iterator();
        while (cursor.hasNext()) {
        json.add(cursor.next());
        }
        
        if (Processor.IS_LOG && Processor.IS_LOG_TIME)
            MessageController.log(FQCN, 1001L, "Execute time = " + (System.currentTimeMillis() - t), 10);

        return json;
    }
    
    /* Replaces the $memId and $cobrandId placeholders with the values from the context. */
    private static void setDefaultParams(StringBuilder sb){
    	 
    	// Context values are turned into text, so a missing one is written as "null". Only the
    	// first occurrence of each placeholder is replaced. The lengths 6 and 10 are those of
    	// "$memId" and "$cobrandId".
    	String cobId = ContextAccessorUtil.getContextAccessor().getValue("cobrandId")+"";
    	String memId = ContextAccessorUtil.getContextAccessor().getValue("memId")+"";
    	
    	int start = sb.indexOf("$memId");
    	sb.indexOf("");
    	if (start >= 0)
    		sb.replace(start, start+6, memId);
    	
    	start = sb.indexOf("$cobrandId");
    	if (start >= 0)
    		sb.replace(start, start+10, cobId);
    	System.out.println(sb);
    }

    private static UpdateResult update(NoSQLBinding binding,  MongoDetails mongoDetails, Map<String, List<String>> externalParams)
    {
    	long t = System.currentTimeMillis();
        MongoCollection<Document> collection = mongoDetails.mongoDB.getCollection(binding.collectionName);
        if (collection == null)
        {
            mongoDetails.mongoDB.createCollection(binding.collectionName);
            collection= mongoDetails.mongoDB.getCollection(binding.collectionName);
        }
        
        // Empty or missing criteria become "{}", which matches every document, so updateMany then
        // changes the whole collection. Copying keeps the placeholders in binding.criteria.
        StringBuilder updateCriteria = binding.criteria == null || binding.criteria.length() == 0 ? new StringBuilder("{}") : new StringBuilder(binding.criteria);
        setDefaultParams(updateCriteria);
        UpdateResult result = collection.updateMany(Document.parse(updateCriteria.toString()), Document.parse(binding.update.toString()));
        if (Processor.IS_LOG && Processor.IS_LOG_TIME)
            MessageController.log(FQCN, 1001L, "Execute time = " + (System.currentTimeMillis() - t), 10);
       
       return result; 
    }
    
    /**
     * Unlike getMongoDB, this opens a new client on every call without caching it. It returns the
     * client together with its reference, so a caller can close it.
     */
    private static MongoDetails getMongoDetails(String persistenceUnitName)
    {
        MongoRef mongoRef = mongoRefMap.get(persistenceUnitName);
        if (mongoRef == null)
            throw new RuntimeException("Mongo reference not found for persistence unit [" + persistenceUnitName + "]");
        List<ServerAddress> seeds = new ArrayList<ServerAddress>();
         
        seeds.add(new ServerAddress(mongoRef.hostAddress));
        
        List<MongoCredential> credentials = new ArrayList<MongoCredential>();
        credentials.add(MongoCredential.createMongoCRCredential("read",mongoRef.dbName, "PASSWORD_PLACEHOLDER".toCharArray()));
        
        MongoClient mongoClient = new MongoClient(seeds, credentials);
        MongoDatabase mongoDB = mongoClient.getDatabase(mongoRef.dbName);
        if (mongoDB == null)
            throw new RuntimeException("Mongo database " + mongoRef.hostAddress + " " + mongoRef.dbName + " not found for persistence unit [" + persistenceUnitName + "]");
        return new MongoDetails(mongoRef, mongoClient, mongoDB);
    }
    
    /**
     * Opens at most one database per persistence unit and caches it. It is synchronized, so
     * concurrent first calls do not open two clients. An unknown unit throws.
     */
    private static synchronized MongoDatabase getMongoDB(String persistenceUnitName)
    {
        MongoDatabase cachedDB = persistenceUnitDbMap.get(persistenceUnitName);
        if (cachedDB != null)
            return cachedDB;
        MongoRef mongoRef = mongoRefMap.get(persistenceUnitName);
        if (mongoRef == null)
            throw new RuntimeException("Mongo reference not found for persistence unit [" + persistenceUnitName + "]");
        List<ServerAddress> seeds = new ArrayList<ServerAddress>();
         
        seeds.add(new ServerAddress(mongoRef.hostAddress));
        
        List<MongoCredential> credentials = new ArrayList<MongoCredential>();
        // Credentials are sent only for references built with a user name. The three-argument
        // MongoRef leaves uname null, so such units connect without authentication.
        if (mongoRef.uname != null)
          credentials.add(MongoCredential.createMongoCRCredential(mongoRef.uname, mongoRef.dbName, mongoRef.pswd.toCharArray()));
        
        MongoClient mongoClient = new MongoClient(seeds, credentials);
        MongoDatabase mongoDB = mongoClient.getDatabase(mongoRef.dbName);
        if (mongoDB == null)
            throw new RuntimeException("Mongo database " + mongoRef.hostAddress + " " + mongoRef.dbName + " not found for persistence unit [" + persistenceUnitName + "]");
        persistenceUnitDbMap.put(persistenceUnitName, mongoDB);
        return mongoDB;
    }
    
    /**
     * Bundles a reference, its client and the opened database. getResult builds one holding only
     * the database for update.
     */
    private static class MongoDetails // TODO Do we actually need to hold on to all these?
    {
        private final MongoRef mongoRef;
        private final MongoClient mongoClient; 
        private final MongoDatabase mongoDB;
        
        private MongoDetails(MongoRef mongoRef, MongoClient mongoClient, MongoDatabase mongoDB)
        {
            this.mongoRef = mongoRef;
            this.mongoClient = mongoClient;
            this.mongoDB = mongoDB;
        }
        
        @Override public String toString()
        {
            return mongoRef.toString();
        }
    }
    
    /**
     * Holds a MongoDB reference, which has the following attributes:
     * <ul>
     * <li>An arbitrary <i>persistence unit name</i> that can be set freely without having to change any bindings.
     * <li>The <i>host address</i> specifying the host and port corresponding to the MongoDB instance.
     * <li>The <i>database name</i> specifying the MongoDB database to query data from.
     * </ul>
     */
	public static class MongoRef
    {
        /** Arbitrary name used by the bindings for looking up the MongoDB reference. */
        public String persistenceUnitName;
        
        /** <host> or <host>:<port>. */
        public String hostAddress; // Can point to a Master or a replica.
        
        /** Name of the MongoDB database. */
        public String dbName;
        
        public String uname; // TODO Get from context.
        public String pswd;
        
        public MongoRef(String persistenceUnitName, String hostAddress, String dbName)
        {
            this.persistenceUnitName = persistenceUnitName;
            this.hostAddress = hostAddress;
            this.dbName = dbName; 
        }
        
        public MongoRef(String persistenceUnitName, String hostAddress, String dbName, String uname, String pswd)
        {
            this.persistenceUnitName = persistenceUnitName;
            this.hostAddress = hostAddress;
            this.dbName = dbName; 
            this.uname = uname;
            this.pswd = pswd;
        }
        
        @Override public String toString()
        {
            return persistenceUnitName + " " + hostAddress + " " + dbName;
        }
    }
    /**
     * Follows the cobrand id to a type key, then to a database name, then to the open database. It
     * returns null when no database name is mapped, which lets getResult fall back to the
     * persistence unit.
     */
    public static MongoDatabase getMongoConnectionByCobrandId(long cobrandId) {
    	String dbTyeKey = cobrandIdDbTypeMap.get(cobrandId);
    	String dbName =  dbTypeDbNameMap.get(dbTyeKey);
    	if(dbName==null)
    		return null;
    	return dbNameDbConnectionMap.get(dbName);
    }
    
    public static DB getGridMongoConnectionByCobrandId(long cobrandId) {
      String dbTyeKey = cobrandIdDbTypeMap.get(cobrandId);
      String dbName =  dbTypeDbNameMap.get(dbTyeKey);
      if(dbName==null)
        return null;
      return gridDBDbConnectionMap.get(dbName);
  }
}
