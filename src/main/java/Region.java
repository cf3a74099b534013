/*
 * Builds one summary document per region from the department documents already saved, and writes
 * it to the regions collection. createRegions first runs calculStats, which aggregates
 * departements by idR into the shared Stats map. It then reads the region-to-department listing
 * from MongoDB and creates one Region per entry, each taking its vote figures from that map.
 * Callers then run majImmigration and majRevenu on each region from getRegions before calling
 * insert. The departements collection must be filled first, since every region total is a sum over
 * it.
 */
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.bson.Document;

public class Region {
    private String codeR, nomR;
    private ArrayList<String> departements;
    private Stats.StatsVotes statsVotes;
    private int nbrImmigres;
    private double pourcentageImmigres, revenuMedian, tauxChomage;
    private int nbrNais;

    private static Stats stats;
    /**
     * Filled by createRegions and returned as is by getRegions; it is never cleared, so a second
     * createRegions call appends duplicate regions.
     */
    private static ArrayList<Region> regions = new ArrayList<Region>();

    public static void createRegions()
    {
        // Must run before any Region is built, because the constructor reads the static stats.
        calculStats();

        DBCursor iterable = MongoUtils.getDB().getCollection("regionsavecdepartements").find();

        // Only the first document is read; it must hold the whole list under
        // regionsAvecDepartements.
        DBObject object = iterable.next();
        BasicDBList regionsMongo = (BasicDBList) object.get("regionsAvecDepartements");

        for(Object obj : regionsMongo)
        {
            BasicDBObject basicObj = (BasicDBObject)obj;
            String id = basicObj.getString("_id");
            String nomR = basicObj.getString("nomRegion");

            BasicDBList departementsMongo =  (BasicDBList) basicObj.get("departements");

            Region r = new Region(id, nomR);

            // Department codes must be stored as strings, otherwise the cast throws
            // ClassCastException.
            for(Object dep : departementsMongo)
                r.addDep((String)dep);

            regions.add(r);
        }
    }

    public static void calculStats() {
        // Uses the same grouping as the department pass but by idR, and also sums nbrNais; type 1
        // makes Stats read that extra total.
        AggregationOutput output = MongoUtils.getDB().getCollection("departements").aggregate(
                Arrays.asList(
                        new BasicDBObject("$group", new Document("_id", "$idR").append("ins", new Document("$sum", "$ins"))
                                .append("abs", new Document("$sum", "$abs"))
                                .append("vot", new Document("$sum", "$vot"))
                                .append("blc", new Document("$sum", "$blc"))
                                .append("nul", new Document("$sum", "$nul"))
                                .append("nbrNais", new Document("$sum", "$nbrNais")))
                )
        );
        stats = new Stats(output, 1);
        AggregationOutput output2 = MongoUtils.getDB().getCollection("departements").aggregate(
                Arrays.asList(
                        new BasicDBObject("$unwind", "$liste"),
                        new BasicDBObject("$group", new Document("_id", new Document("idR", "$idR").append("nomP", "$liste.nomP"))
                                .append("nbrVCount", new Document("$sum", "$liste.nbrV"))
                        ),
                        new BasicDBObject("$group", new Document("_id", "$_id.idR").append("liste", new Document("$push", new Document("nomP", "$_id.nomP").append("nbrV", "$nbrVCount"))))
                )
        );
        stats.setMapVoix(output2);
    }

    public void addDep(String dep)
    {
        departements.add(dep);
    }

    public Region(String id, String nomR)
    {
        departements = new ArrayList<String>();
        codeR = id;
        this.nomR = nomR;
        // This is null if no department carried this region code, in which case insert throws
        // NullPointerException.
        statsVotes = stats.getStatsVotes(codeR);
    }

    public void majImmigration()
    {
        DBCursor iterable = null;

        // Region codes are always parsed as integers, so a non-numeric code throws
        // NumberFormatException.
        iterable = MongoUtils.getDB().getCollection("immigrationregions").find(new BasicDBObject("_id", Integer.parseInt(codeR)));

        DBObject object = iterable.next();
        nbrImmigres = (Integer) object.get("nbImmigres");
        // The stored value may be a double or an integer; a failed Double cast falls back to
        // reading it as an Integer.
        try{
            pourcentageImmigres = (Double) object.get("poucentageImmigres");
        }catch(ClassCastException e)
        {
            pourcentageImmigres =  (Integer) object.get("poucentageImmigres");
        }
        System.out.println("Stats immigration region ok");
    }

    public void majRevenu() {
        DBCursor iterable = null;

        iterable = MongoUtils.getDB().getCollection("revenuregions").find(new BasicDBObject("_id", Integer.parseInt(codeR)));

        DBObject object = iterable.next();
        try{
            revenuMedian = (Double) object.get("revenuMedian");
        }catch(ClassCastException e)
        {
            revenuMedian =  (Integer) object.get("revenuMedian");
        }
        System.out.println("Stats revenu ok");
    }

    public void insert() {
        BasicDBObject document = new BasicDBObject();
        document.append("_id",codeR);
        document.append("nomR", nomR);
        document.append("nbrIm", nbrImmigres);
        document.append("pourcentageIm", pourcentageImmigres);
        document.append("revenuMed", revenuMedian);

        // Births come from the summed department figures held in statsVotes, not from a
        // region-level lookup.
        document.append("nbrNais", statsVotes.getNbrNais());

        //aggregation
        document.append("ins", statsVotes.getInscrits());
        document.append("abs", statsVotes.getAbstentions());
        document.append("vot", statsVotes.getVotants());
        document.append("blc", statsVotes.getBlancs());
        document.append("nul", statsVotes.getNuls());

        BasicDBList listeDep = new BasicDBList();
        // Department codes are stored as {dep: code} objects in the order they were added.
        for(String dep : departements)
            listeDep.add(new BasicDBObject("dep", dep));
        document.append("deps", listeDep);

        BasicDBList listeVoix = new BasicDBList();

        // Uses the same float share as for departments: 250 of 1000 votants gives 0.25.
        for(Map.Entry<String, Integer> entry : statsVotes.getMapVoix().entrySet()){
            listeVoix.add(new BasicDBObject("nomP", entry.getKey()).
                    append("nbrV", entry.getValue()).
                    append("pourcentage", (float) entry.getValue()/statsVotes.getVotants()));
        }

        document.append("liste", listeVoix);
        // _id is the region code, so inserting the same region twice fails with a duplicate key
        // error.
        MongoUtils.getDB().getCollection("regions").insert(document);
    }
    public static ArrayList<Region> getRegions() {
        return regions;
    }
}
