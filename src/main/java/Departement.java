/*
 * Builds one summary document per department and writes it to the departements collection.
 * calculStats must run first: it aggregates the communes collection into per-department vote
 * totals and per-party vote counts, held in the shared Stats map, which the constructor reads by
 * department code. After construction, each maj method fetches one indicator document by code and
 * fills a field. insert then combines those fields with the vote figures. Region later aggregates
 * the saved documents by their idR field.
 */
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.Map;

import org.bson.Document;

public class Departement {
    private String codeD, nomD, codeR;
    private Stats.StatsVotes statsVotes;
    private int nbrImmigres, nbrNais;
    private double pourcentageImmigres, revenuMedian, tauxChomage;


    /**
     * Set by calculStats and read by every constructor; it is null until calculStats has run, so
     * constructing a Departement earlier throws NullPointerException.
     */
    private static Stats stats;

    /**
     * Expects at least three columns in the order region code, department code, name. Vote figures
     * are looked up here, so they reflect the last calculStats call; a code absent from the
     * communes aggregation leaves statsVotes null.
     */
    public Departement(String[] tabParser) {
        codeR = tabParser[0];
        codeD = tabParser[1];
        nomD = tabParser[2];
        statsVotes = stats.getStatsVotes(codeD);
    }
    public static void calculStats()
    {
        // Groups communes by idD and sums the five vote counters, so each result's _id is a
        // department code; type 0 tells Stats not to read a births total.
        AggregationOutput output = MongoUtils.getDB().getCollection("communes").aggregate(
                Arrays.asList(
                        new BasicDBObject("$group", new Document("_id", "$idD").append("ins", new Document("$sum", "$ins"))
                                .append("abs", new Document("$sum", "$abs"))
                                .append("vot", new Document("$sum", "$vot"))
                                .append("blc", new Document("$sum", "$blc"))
                                .append("nul", new Document("$sum", "$nul")))
                )
        );
        stats = new Stats(output, 0);
        // Unwinds each commune's party list, sums nbrV per department and party, then regroups per
        // department into a list of {nomP, nbrV}. For example, two communes of one department with
        // 10 and 5 votes for the same party give one entry of 15.
        AggregationOutput output2 = MongoUtils.getDB().getCollection("communes").aggregate(
                Arrays.asList(
                        new BasicDBObject("$unwind", "$liste"),
                        new BasicDBObject("$group", new Document("_id", new Document("idD", "$idD").append("nomP", "$liste.nomP"))
                                .append("nbrVCount", new Document("$sum", "$liste.nbrV"))
                        ),
                        new BasicDBObject("$group", new Document("_id", "$_id.idD").append("liste", new Document("$push", new Document("nomP", "$_id.nomP").append("nbrV", "$nbrVCount"))))
                )
        );
        // Must follow the Stats construction, because setMapVoix attaches the lists to entries
        // that the constructor created.
        stats.setMapVoix(output2);
    }

    public void majImmigration()
    {
        DBCursor iterable = null;

        // Codes 2A and 2B are not numeric, so they are matched as strings; every other code is
        // parsed, so "01" is looked up as the integer 1 and any other non-numeric code throws
        // NumberFormatException.
        if(!codeD.equals("2A") && !codeD.equals("2B")){
            iterable = MongoUtils.getDB().getCollection("immigrationdepartements").find(new BasicDBObject("_id", Integer.parseInt(codeD)));
        }else
            iterable = MongoUtils.getDB().getCollection("immigrationdepartements").find(new BasicDBObject("_id", codeD));

        // Takes the first match and expects one to exist.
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
        System.out.println("Stats immigration departement ok");
    }

    public void majNaissance() {

        DBCursor iterable = null;

        if(!codeD.equals("2A") && !codeD.equals("2B")){
            iterable = MongoUtils.getDB().getCollection("naissancesdepartements").find(new BasicDBObject("_id", Integer.parseInt(codeD)));
        }else
            iterable = MongoUtils.getDB().getCollection("naissancesdepartements").find(new BasicDBObject("_id", codeD));

        DBObject object = iterable.next();
        nbrNais = (Integer) object.get("nbNaissances");
        System.out.println("Stats naissance ok");

    }

    public void majRevenu() {
            DBCursor iterable = null;
        if(!codeD.equals("2A") && !codeD.equals("2B")){
            iterable = MongoUtils.getDB().getCollection("revenudepartements").find(new BasicDBObject("_id", Integer.parseInt(codeD)));
        }else
            iterable = MongoUtils.getDB().getCollection("revenudepartements").find(new BasicDBObject("_id", codeD));

        DBObject object = iterable.next();
        try{
            revenuMedian = (Double) object.get("revenuMedian");
        }catch(ClassCastException e)
        {
            revenuMedian =  (Integer) object.get("revenuMedian");
        }
        System.out.println("Stats revenu ok");
    }

    public void majChomage() {

        DBCursor iterable = null;

        if(!codeD.equals("2A") && !codeD.equals("2B")){
            // Unlike the other lookups, chomages is matched on its departement field rather than
            // on _id.
            iterable = MongoUtils.getDB().getCollection("chomages").find(new BasicDBObject("departement", Integer.parseInt(codeD)));
        }else
            iterable = MongoUtils.getDB().getCollection("chomages").find(new BasicDBObject("departement", codeD));

        DBObject object = iterable.next();
        try{
            tauxChomage = (Double) object.get("tauxChomage");
        }catch(ClassCastException e)
        {
            tauxChomage =  (Integer) object.get("tauxChomage");
        }
        System.out.println("Stats chomage ok");
    }

    public void insert() {
        BasicDBObject document = new BasicDBObject();
        document.append("_id",codeD);
        document.append("nomD", nomD);
        document.append("idR", codeR);
        document.append("nbrIm", nbrImmigres);
        document.append("pourcentageIm", pourcentageImmigres);
        document.append("nbrNais", nbrNais);
        document.append("revenuMed", revenuMedian);
        document.append("tauxChom", tauxChomage);

        //aggregation
        document.append("ins", statsVotes.getInscrits());
        document.append("abs", statsVotes.getAbstentions());
        document.append("vot", statsVotes.getVotants());
        document.append("blc", statsVotes.getBlancs());
        document.append("nul", statsVotes.getNuls());

        BasicDBList listeVoix = new BasicDBList();

        // Each percentage is the party's share of votants as a float: the cast applies before the
        // division, so 250 of 1000 votants gives 0.25 rather than integer 0, and zero votants
        // gives Infinity or NaN.
        for(Map.Entry<String, Integer> entry : statsVotes.getMapVoix().entrySet()){
            listeVoix.add(new BasicDBObject("nomP", entry.getKey()).
                    append("nbrV", entry.getValue()).
                    append("pourcentage", (float) entry.getValue()/statsVotes.getVotants()));
        }

        document.append("liste", listeVoix);
        // _id is the department code, so inserting the same department twice fails with a
        // duplicate key error.
        MongoUtils.getDB().getCollection("departements").insert(document);
    }
}
