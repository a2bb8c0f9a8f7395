/*
 * Starts the service once: loads a properties file overlaid by system properties, installs the
 * context providers and a fixed caller context, initializes the JPA unit dom with DomDefaults, the
 * metamodel helpers, MongoDB, the API agent and the DAPI directory, then starts Jersey's HTTP
 * server. Each incoming request passes through ContextFilter, which sets the configured context
 * again on the thread that serves it.
 */
package com.syvitra.framework.service.start;

import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.net.httpserver.HttpServer;
import com.syvitra.framework.runtime.meta.EntityManagerHelper;
import com.syvitra.framework.runtime.shared.defaults.Defaults;
import com.syvitra.framework.service.dapi.DAPILibrary;
import com.syvitra.framework.service.domx.proxy.MetamodelExtHelper;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.nosql.json.JSONCache;
import com.syvitra.framework.service.nosql.mongoDB.MongoDBToJSONConverter;
import com.syvitra.framework.service.nosql.mongoDB.MongoExecutor;
import com.syvitra.framework.service.rest.JSONObjectResource;
import com.syvitra.framework.service.rest.JSONResource;
import com.syvitra.framework.service.shared.context.ContextAccessor;
import com.syvitra.stubs.apiagent.FileApiAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the service: context providers, the JPA domain, the metamodel extensions, the SDM, the DAPI library, then
 * serves {@link JSONResource} and {@link JSONObjectResource} on localhost with Jersey's built-in HTTP server.
 */
public class ServiceMain {

    /**
     * Null until init loads it; it is also the flag that makes init run only once.
     */
    private static Properties settings;

    public static void main(String[] args) throws IOException {
        // With no argument the settings file is service.properties, resolved against the working
        // directory.
        HttpServer server = start(args.length > 0 ? args[0] : "service.properties");
        // Reads the bound port from the server, so the printed URL is correct even when the
        // settings ask for port 0.
        System.out.println("Serving http://localhost:" + server.getAddress().getPort() + JSONResource.ROOT);
    }

    /** Initializes the framework from the settings file, then serves on the port it names (0: any free port). */
    public static HttpServer start(String settingsPathName) throws IOException {
        init(settingsPathName);
        ResourceConfig config = new DefaultResourceConfig(JSONResource.class, JSONObjectResource.class);
        // The filter runs before every request, so each serving thread gets the context before a
        // resource runs.
        config.getContainerRequestFilters().add(new ContextFilter());
        HttpServer server = HttpServerFactory.create("http://localhost:" + settings.getProperty("port") + "/", config);
        server.start();
        return server;
    }

    /**
     * Synchronized with the null check, so concurrent callers wait; once settings is set, later
     * calls return at once and ignore their path.
     */
    public static synchronized void init(String settingsPathName) throws IOException {
        if (settings != null) {
            return;
        }
        Properties properties = new Properties();
        // If the file is missing, IOException is thrown before settings is assigned, so a later
        // call can try again.
        try (InputStream in = new FileInputStream(settingsPathName)) {
            properties.load(in);
        }
        // System properties override the file: -Dport=9090 wins over port=8080 in the file.
        properties.putAll(System.getProperties());
        // Assigned before the remaining steps, so if one of them fails, later init calls return
        // without repeating them.
        settings = properties;

        // Both providers are set before setContext and the helper inits that follow.
        System.setProperty("CONTEXT_PROVIDER", "com.syvitra.framework.runtime.shared.context.ThreadLocalContextProvider");
        System.setProperty("COBRAND_CONTEXT_PROVIDER", "com.syvitra.framework.runtime.shared.context.ContextStub");
        setContext();

        Map<String, Defaults> defaults = new HashMap<String, Defaults>();
        defaults.put("dom", new DomDefaults());
        // DomDefaults is registered under the same unit name dom that is passed to init.
        EntityManagerHelper.init(new String[] { "dom" }, true, defaults, null);
        MetamodelExtHelper.init();
        MetamodelExtHelper.initExtension();
        ServiceMetamodelHelper.init(settings.getProperty("sdm.dir"), false, null);
        ContextAccessor.init();
        initNoSql();

        File dapiDir = new File(settings.getProperty("dapi.dir"));
        // Creates the directory and any missing parents; an existing directory is left as it is.
        dapiDir.mkdirs();
        // The trailing slash lets file names be appended directly.
        DAPILibrary.PATH_NAME = dapiDir.getAbsolutePath() + "/";
    }

    /** Points MongoExecutor at the MongoDB units of the settings (the first is the one queries use), JSONCache at the API agent. */
    private static void initNoSql() {
        String mongoUnits = settings.getProperty("mongo.units", "");
        if (!mongoUnits.isEmpty()) {
            // Units are separated by ';' and the fields of each by ',': "a,x;b,y" gives
            // {{"a","x"},{"b","y"}}, and the converter uses "a".
            String[] units = mongoUnits.split(";");
            String[][] map = new String[units.length][];
            for (int i = 0; i < units.length; i++) {
                map[i] = units[i].split(",");
            }
            MongoExecutor.init(map);
            MongoDBToJSONConverter.persistentUnitName = map[0][0];
        }
        String apiDir = settings.getProperty("api.dir", "");
        if (!apiDir.isEmpty()) {
            // The method reference is bound to this one FileApiAgent, created here.
            JSONCache.AGENT = new FileApiAgent(apiDir)::getResource;
        }
    }

    /** Sets the caller's context on this thread; sign-in is not rebuilt, so the ids come from the settings. */
    public static void setContext() {
        // The ids are parsed as longs, so a missing or non-numeric cobrandId or memId throws
        // NumberFormatException; appId stays a string.
        ContextAccessor.setContext(Long.parseLong(settings.getProperty("context.cobrandId")),
                Long.parseLong(settings.getProperty("context.memId")), settings.getProperty("context.appId"));
    }

    private static class ContextFilter implements ContainerRequestFilter {

        @Override
        public ContainerRequest filter(ContainerRequest request) {
            // Returns the same request, so Jersey passes it on unchanged.
            setContext();
            return request;
        }
    }
}
