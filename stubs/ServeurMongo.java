/*
 * Unlike a real MongoDB server, everything stored lives only in memory and is lost at shutdownNow.
 * The data is seeded only from the lines of the .json files, with blank lines skipped.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the MongoDB server, which these machines lack: it hands on to mongo-java-server
 * with its in-memory backend, bound to the host and port of "mongo.uri", and loads into that
 * database every NAME.json of the folder given, one document a line, NAME being the collection.
 */
public class ServeurMongo {

    public static MongoServer demarrer(String dossier) throws IOException
    {
        MongoClientURI uri = new MongoClientURI(System.getProperty("mongo.uri", "mongodb://localhost:27017/elections"));
        ServerAddress adresse = new ServerAddress(uri.getHosts().get(0));
        MongoServer serveur = new MongoServer(new MemoryBackend());
        serveur.bind(adresse.getHost(), adresse.getPort());

        MongoClient client = new MongoClient(uri);
        DB db = client.getDB(uri.getDatabase());
        for(File fichier : new File(dossier).listFiles((d, nom) -> nom.endsWith(".json")))
        {
            String nomCollection = fichier.getName().replace(".json", "");
            for(String ligne : Files.readAllLines(fichier.toPath(), StandardCharsets.UTF_8))
                if(!ligne.isBlank())
                    db.getCollection(nomCollection).insert(BasicDBObject.parse(ligne));
        }
        client.close();
        return serveur;
    }

    /**
     * args[0]: the folder to load. Serves until the process is stopped.
     */
    public static void main(String[] args) throws Exception
    {
        demarrer(args[0]);
        System.out.println("MongoDB stand-in ready");
        Thread.currentThread().join();
    }
}
