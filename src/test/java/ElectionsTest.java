/*
 * Runs the import against an in-memory mongo-java-server. Each test points "mongo.uri" at a free
 * port, starts the server preloaded from stubs/data, runs the program's code through MongoUtils,
 * then reads the stored documents back over its own client. arreter shuts everything down and
 * resets the static data held by Stats and Region, so one test's totals don't carry into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program's jobs against the stand-in in stubs/, loaded with stubs/data on a free port.
 */
public class ElectionsTest {
    private static final String COMMUNES = "stubs/data/communes.csv";
    private static final String DEPARTEMENTS = "stubs/data/departements.csv";

    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    private MongoServer serveur;
    private MongoClient client;
    private DB db;

    @Before
    public void demarrer() throws Exception
    {
        int port;
        // Port 0 lets the system pick a free port, and the socket closes at once so the server can
        // bind that port.
        try(ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before ServeurMongo.demarrer and MongoUtils.connect, which both read this property
        // to find the server.
        System.setProperty("mongo.uri", "mongodb://localhost:" + port + "/elections");
        serveur = ServeurMongo.demarrer("stubs/data");
        client = new MongoClient(new MongoClientURI(System.getProperty("mongo.uri")));
        db = client.getDB("elections");
    }

    @After
    public void arreter()
    {
        client.close();
        serveur.shutdownNow();
        Stats.clearMapStatsVotes();
        Region.getRegions().clear();
    }

    private DBObject trouver(String collection, String champ, Object valeur)
    {
        return db.getCollection(collection).findOne(new BasicDBObject(champ, valeur));
    }

    /** The liste entry of that list name. */
    private DBObject voix(DBObject document, String nomP)
    {
        // A missing list fails the test through the AssertionError below, with the whole document
        // in its message.
        for(Object entree : (BasicDBList) document.get("liste"))
            if(nomP.equals(((DBObject) entree).get("nomP")))
                return (DBObject) entree;
        throw new AssertionError("no list " + nomP + " in " + document);
    }

    private void assertVotes(DBObject document, int ins, int abs, int vot, int blc, int nul)
    {
        // List.of boxes the expected ints as Integer, so a count stored as Long or Double fails
        // even when equal in value. Comparing whole lists reports all five counts at once.
        assertEquals(List.of(ins, abs, vot, blc, nul), List.of(document.get("ins"), document.get("abs"),
                document.get("vot"), document.get("blc"), document.get("nul")));
    }

    private void assertVoix(DBObject document, String nomP, int nbrV, int vot)
    {
        DBObject entree = voix(document, nomP);
        assertEquals(nbrV, entree.get("nbrV"));
        // The expected share is the float quotient widened to double, for example 730 / 1600 gives
        // 0.45625, compared within 1e-6.
        assertEquals((float) nbrV / vot, (Double) entree.get("pourcentage"), 1e-6);
    }

    @Test
    public void communes()
    {
        MongoUtils.connect();
        new ReadCSV().parseCommune(COMMUNES);
        MongoUtils.close();

        // The communes file has six data rows, one document each.
        assertEquals(6, db.getCollection("communes").count());
        DBObject ajaccio = trouver("communes", "nomC", "Ajaccio");
        assertEquals("2A", ajaccio.get("idD"));
        // Inscrits are abstentions plus votants here: 500 + 700 = 1200.
        assertVotes(ajaccio, 1200, 500, 700, 25, 15);
        assertEquals(3, ((BasicDBList) ajaccio.get("liste")).size());
        assertEquals(100, voix(ajaccio, "Liste Corse").get("nbrV"));
        assertEquals("01", trouver("communes", "nomC", "Oyonnax").get("idD"));
    }

    @Test
    public void departements()
    {
        MongoUtils.connect();
        ReadCSV lecteur = new ReadCSV();
        lecteur.parseCommune(COMMUNES);
        lecteur.parseDepartement(DEPARTEMENTS);
        MongoUtils.close();

        assertEquals(3, db.getCollection("departements").count());
        DBObject isere = trouver("departements", "_id", "38");
        assertEquals("Isère", isere.get("nomD"));
        assertEquals("84", isere.get("idR"));
        assertVotes(isere, 2800, 1200, 1600, 45, 25);
        assertVoix(isere, "Liste Bleue", 730, 1600);
        assertVoix(isere, "Liste Verte", 800, 1600);
        // Whole numbers in the reference collections, read through the Integer fallback.
        assertEquals(110000, isere.get("nbrIm"));
        assertEquals(8.0, isere.get("pourcentageIm"));
        assertEquals(14000, isere.get("nbrNais"));
        assertEquals(22000.0, isere.get("revenuMed"));
        assertEquals(7.0, isere.get("tauxChom"));

        DBObject corse = trouver("departements", "_id", "2A");
        assertVotes(corse, 1600, 650, 950, 30, 20);
        // 340 of 950 votants is about 0.3579.
        assertVoix(corse, "Liste Corse", 340, 950);
        assertEquals(15000, corse.get("nbrIm"));
        assertEquals(9.8, corse.get("pourcentageIm"));
        assertEquals(1400, corse.get("nbrNais"));
        assertEquals(20500.5, corse.get("revenuMed"));
        assertEquals(8.9, corse.get("tauxChom"));
        assertEquals(6.1, trouver("departements", "_id", "01").get("tauxChom"));
    }

    @Test
    public void regions()
    {
        // The whole program runs through Main.main, with the two files as its arguments.
        Main.main(new String[] {COMMUNES, DEPARTEMENTS});

        assertEquals(2, db.getCollection("regions").count());
        DBObject ara = trouver("regions", "_id", "84");
        assertEquals("Auvergne-Rhône-Alpes", ara.get("nomR"));
        assertVotes(ara, 4300, 1800, 2500, 75, 40);
        assertEquals(21000, ara.get("nbrNais"));
        assertVoix(ara, "Liste Bleue", 1180, 2500);
        assertVoix(ara, "Liste Verte", 1205, 2500);
        // deps must hold exactly these two entries, in this order.
        assertEquals(BasicDBObject.parse("{deps: [{dep: '01'}, {dep: '38'}]}").get("deps"), ara.get("deps"));
        assertEquals(700000, ara.get("nbrIm"));
        assertEquals(8.7, ara.get("pourcentageIm"));
        assertEquals(22400.0, ara.get("revenuMed"));

        DBObject corse = trouver("regions", "_id", "94");
        // Only 2A of the departements file lies in region 94, so its vote counts equal 2A's.
        // pourcentageIm and revenuMed differ from the 9.8 and 20500.5 stored for 2A.
        assertVotes(corse, 1600, 650, 950, 30, 20);
        assertEquals(10.0, corse.get("pourcentageIm"));
        assertEquals(21000.5, corse.get("revenuMed"));
    }

    @Test
    public void departementSansReference() throws Exception
    {
        File inconnu = dossier.newFile("departements.csv");
        // The file holds a single departement, 2B of region 94, and the test expects
        // parseDepartement to reject it with NoSuchElementException once the communes are loaded.
        Files.writeString(inconnu.toPath(), "codeRegion;codeDepartement;nomDepartement\n94;2B;Haute-Corse\n");
        MongoUtils.connect();
        ReadCSV lecteur = new ReadCSV();
        lecteur.parseCommune(COMMUNES);

        assertThrows(NoSuchElementException.class, () -> lecteur.parseDepartement(inconnu.getPath()));
        MongoUtils.close();
    }
}
