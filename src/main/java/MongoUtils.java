/*
 * Keeps one client and database handle in static fields shared by the whole program, so connect
 * must run first; otherwise getDB gives null and close throws a NullPointerException.
 */
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

/**
 * The one MongoDB connection of the program, opened from the system property "mongo.uri", a
 * connection string whose path names the database.
 */
public class MongoUtils {
    private static MongoClient client;
    private static DB db;

    public static void connect()
    {
        MongoClientURI uri = new MongoClientURI(System.getProperty("mongo.uri", "mongodb://localhost:27017/elections"));
        client = new MongoClient(uri);
        db = client.getDB(uri.getDatabase());
    }

    public static DB getDB() {
        return db;
    }

    public static void close() {
        client.close();
    }
}
