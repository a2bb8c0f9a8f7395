/*
 * Stand-in for the maker's API agent (an IApiAgent of 004 shared/apiclient that calls outside data vendors, not
 * served by any registry): answers a provider's resource from the JSON file <dir>/<provider>/<resource>.json.
 */
package com.syvitra.stubs.apiagent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.json.JSONObject;

public class FileApiAgent {

    private final File dir;

    public FileApiAgent(String dirPathName) {
        this.dir = new File(dirPathName);
    }

    /** Has the shape of IApiAgent.getResource, which JSONCache calls with (provider, resource, memId); null if no file. */
    public JSONObject getResource(String providerName, String resourceName, long memId) {
        File file = new File(new File(dir, providerName), resourceName + ".json");
        if (!file.isFile()) {
            return null;
        }
        try {
            return JSONObject.fromObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
