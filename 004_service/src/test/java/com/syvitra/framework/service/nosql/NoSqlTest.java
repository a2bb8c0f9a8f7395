package com.syvitra.framework.service.nosql;

import static org.junit.Assert.assertEquals;

import com.mongodb.MongoClient;
import com.syvitra.framework.service.nosql.mongoDB.MongoExecutor;
import com.syvitra.framework.service.start.ServiceTestBase;
import com.syvitra.stubs.mongo.MongoServerMain;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SDM types mapped to a MongoDB collection (sdm/entities/nosql.csv: Note) and to an API provider's resource (Quote). */
public class NoSqlTest extends ServiceTestBase {

    private static MongoServer mongo;

    /** The in-process MongoDB on a free port; the settings' unit is pointed at it as the start does (MongoExecutor.init). */
    @BeforeClass
    public static void startMongo() {
        // Port 0 lets the OS pick a free port; the real one is read back from the bound address on
        // the next line.
        mongo = MongoServerMain.start(0);
        String host = "localhost:" + mongo.getLocalAddress().getPort();
        // The unit is registered before any query reaches the service; the update below names the
        // same "json" unit.
        MongoExecutor.init(new String[][] { { "json", host, "syvitra" } });
        MongoClient client = new MongoClient(host);
        client.getDatabase("syvitra").getCollection("notes").insertMany(Arrays.asList(
                Document.parse("{memId: 1, cobrandId: 1, isDeleted: 0, title: 'todo', text: 'call bob'}"),
                Document.parse("{memId: 1, cobrandId: 1, isDeleted: 1, title: 'old', text: 'deleted'}"),
                Document.parse("{memId: 3, cobrandId: 2, isDeleted: 0, title: 'carol', text: 'not yours'}")));
        client.close();
    }

    @AfterClass
    public static void stopMongo() {
        // The backend lives in memory, so the seeded notes go with it.
        mongo.shutdownNow();
    }

    /** The caller's documents that are not deleted, filtered by the query; an update goes to the same database. */
    @Test
    public void collectionType() throws IOException {
        assertEquals("{\"note\":[{\"title\":\"todo\",\"text\":\"call bob\"}]}", get("/root?query=" + encode("note title text")));
        // The "old" note exists but is deleted, so the caller gets an empty list.
        assertEquals("{\"note\":[]}", get("/root?query=" + encode("note text where title='old'")));

        NoSQLBinding update = new NoSQLBinding();
        update.collectionName = "notes";
        update.criteria = new StringBuilder("{\"title\": \"todo\"}");
        update.update = new StringBuilder("{\"$set\": {\"text\": \"call alice\"}}");
        // This goes straight to the executor, not through HTTP; the next query over HTTP must
        // still see the change.
        MongoExecutor.getResult(update, "json", null);
        assertEquals("{\"note\":[{\"text\":\"call alice\"}]}", get("/root?query=" + encode("note text")));
    }

    /** A negated condition selects the other documents; a parenthesized group keeps the caller's filter. */
    @Test
    public void conditions() throws IOException {
        // Every other note is deleted or someone else's, so the negation leaves nothing.
        assertEquals("{\"note\":[]}", get("/root?query=" + encode("note title where not title='todo'")));
        // The group alone would match "old" or "carol", but the caller's filter still drops them.
        assertEquals("{\"note\":[]}", get("/root?query=" + encode("note title where title='todo' and (title='old' or title='carol')")));
    }

    /** The resource that the API agent answers from api/market/quotes.json, queried and as a stored DAPI. */
    @Test
    public void providerType() throws IOException {
        String quote = "{\"quote\":{\"symbol\":\"ACME\",\"price\":12.5}}";
        assertEquals(quote, get("/root?query=" + encode("quote symbol price")));

        // The PUT stores the DAPI under dapi.dir (target/dapi); this creates its nosql folder
        // first.
        new File("target/dapi/nosql").mkdirs();
        send("PUT", "/root/nosql/quote?query=" + encode("quote symbol price"), 200);
        assertEquals(quote, get("/root/quote?use=nosql"));
    }
}
